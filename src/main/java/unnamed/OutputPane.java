/*
 * The viewport override wraps its layout and resize calls in lock and unlock. The scroll-bar
 * listener updates atBottom only while lockCount is 0, so scroll changes caused by layout never
 * count as user scrolling. The viewport's scrollRectToVisible acts only while atBottom is set, so
 * scroll requests from the text pane move the view only when the user is already at the bottom.
 * appendStyled adds text with an index into styles and, when entries are limited, records a
 * Position at each entry's start so the oldest entry's text can be deleted.
 */
package unnamed;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.util.LinkedList;
import java.util.StringTokenizer;

import javax.swing.BoundedRangeModel;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Position;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

/**
 * Scrolling text output that follows new text only while the view is at the bottom. If maxEntries
 * is non-zero, it keeps at most that many appended entries.
 */
public class OutputPane extends JScrollPane
{

  public final DefaultStyledDocument     document;
  public final LinkTextPane              textPane = new LinkTextPane();
  /**
   * Start offsets of tracked entries, oldest first, as Positions that move with document edits.
   */
  private final LinkedList               entryPositions;
  private final int                      maxEntries;
  private boolean                        atBottom = true;
  /**
   * Depth of nested viewport calls; while it is above zero, scroll-bar changes come from layout
   * rather than the user.
   */
  private int                            lockCount = 0;
  private final SimpleAttributeSet[]     styles;

  public OutputPane(SimpleAttributeSet[] styles, int maxEntries)
  {
    super(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    // With no styles given, only style index 0 is valid.
    if (styles == null)
    {
      styles = new SimpleAttributeSet[] { createStyle(false) };
    }
    this.styles = styles;
    this.maxEntries = maxEntries;
    // Only auto-scroll while at the bottom; scroll changes caused by layout are ignored
    setViewport(new JViewport()
        {

          public final void scrollRectToVisible(Rectangle r)
          {
            // When the user has scrolled up, the request is dropped, so new text does not pull the
            // view away.
            if (isAtBottom(OutputPane.this))
            {
              lock(OutputPane.this);
              try
              {
                super.scrollRectToVisible(r);
              }
              finally
              {
                unlock(OutputPane.this);
              }
            }
          }

          // This override and the size and bounds overrides below only wrap the superclass call in
          // lock and unlock, so resizing never changes atBottom.
          public final void setViewSize(Dimension d)
          {
            lock(OutputPane.this);
            try
            {
              super.setViewSize(d);
            }
            finally 
            {
              unlock(OutputPane.this);
            }
          }

          public final void doLayout()
          {
            lock(OutputPane.this);
            try
            {
              super.doLayout();
            }
            finally 
            {
              unlock(OutputPane.this);
            }
          }

          public final void resize(int w, int h)
          {
            lock(OutputPane.this);
            try
            {
              super.resize(w, h);
            }
            finally 
            {
              unlock(OutputPane.this);
            }
          }

          public final void resize(Dimension d)
          {
            lock(OutputPane.this);
            try
            {
              super.resize(d);
            }
            finally 
            {
              unlock(OutputPane.this);
            }
          }

          public final void setSize(Dimension d)
          {
            lock(OutputPane.this);
            try
            {
              super.setSize(d);
            }
            finally 
            {
              unlock(OutputPane.this);
            }
          }

          public final void setSize(int x, int y)
          {
            lock(OutputPane.this);
            try
            {
              super.setSize(x, y);
            }
            finally 
            {
              unlock(OutputPane.this);
            }
          }

          public final void setBounds(int x, int y, int w, int h)
          {
            lock(OutputPane.this);
            try
            {
              super.setBounds(x, y, w, h);
            }
            finally 
            {
              unlock(OutputPane.this);
            }
          }

          public final void setBounds(Rectangle r)
          {
            lock(OutputPane.this);
            try
            {
              super.setBounds(r);
            }
            finally 
            {
              unlock(OutputPane.this);
            }
          }

          public final void reshape(int x, int y, int w, int h)
          {
            lock(OutputPane.this);
            try
            {
              super.reshape(x, y, w, h);
            }
            finally 
            {
              unlock(OutputPane.this);
            }
          }

        });
    setViewportView(textPane);
    textPane.setEditable(false);
    textPane.setBackground(UIManager.getColor("org.igoweb.outputBg"));
    textPane.setParagraphAttributes(styles[0], true);
    int fontH = UIManager.getInt("org.igoweb.fontH");
    // Preferred size is five font heights wide by two tall, for example 80x32 when fontH is 16.
    setPreferredSize(new Dimension(fontH * 5, fontH * 2));
    document = (DefaultStyledDocument) textPane.getDocument();
    // maxEntries of 0 means no limit and no tracking.
    entryPositions = (maxEntries == 0 ? null : new LinkedList());
    getVerticalScrollBar().setUnitIncrement(fontH);
    getVerticalScrollBar().getModel().addChangeListener(new ChangeListener()
        {

          public final void stateChanged(ChangeEvent e)
          {
            if (getLockCount(OutputPane.this) == 0)
            {
              BoundedRangeModel model = getVerticalScrollBar().getModel();
              // The view is at the bottom when value plus extent reaches the maximum. With maximum
              // 1000 and extent 200, a value of 800 gives true and 799 gives false.
              setAtBottom(OutputPane.this, model.getValue() >= model.getMaximum() - model.getExtent());
            }
          }

        });
  }

  public void clear()
  {
    try
    {
      document.remove(0, document.getLength());
    }
    catch (BadLocationException e)
    {
      throw new RuntimeException(e.toString());
    }
    if (entryPositions != null)
    {
      // Positions for deleted text are dropped so that trimming restarts from an empty list.
      entryPositions.clear();
    }
  }

  public final void appendLine(String s)
  {
    appendStyled(s, 0, true);
  }

  public final void appendStyled(String s, int style, boolean firstOnLine)
  {
    try
    {
      if (entryPositions != null && entryPositions.size() >= maxEntries)
      {
        // Drops the oldest tracked entry and deletes all text before the next one. The remaining
        // Positions move with the edit, so they stay valid.
        entryPositions.removeFirst();
        // For example, with maxEntries 3 and entries at 0, 10 and 25, the first is dropped and
        // text 0..10 is removed, leaving entries at 0 and 15. With maxEntries 1 the list empties
        // and the whole document is removed.
        int end = entryPositions.isEmpty() ? document.getLength()
            : ((Position) entryPositions.getFirst()).getOffset();
        if (end > 0)
        {
          document.remove(0, end);
        }
      }
      int len = document.getLength();
      // A separating newline is added only when the text does not already end with one. It goes
      // before the new entry's Position, so it is removed together with the previous entry.
      if (firstOnLine && len > 0 && !document.getText(len - 1, 1).equals("\n"))
      {
        document.insertString(len, "\n", styles[0]);
        len = document.getLength();
      }
      // The caret is moved to the end so that it follows the inserted text; any scroll this causes
      // goes through the viewport's at-bottom check.
      textPane.getCaret().setDot(document.getLength());
      document.insertString(len, s, styles[style]);
      if (entryPositions != null)
      {
        // Each appended entry counts toward maxEntries, whether or not it started a line.
        entryPositions.addLast(document.createPosition(len));
      }
    }
    catch (BadLocationException e)
    {
      throw new RuntimeException(e.toString());
    }
  }

  public void addNotify()
  {
    super.addNotify();
    // Runs later on the event thread, after pending layout, so the maximum reflects the content
    // when the view jumps to the end.
    SwingUtilities.invokeLater(new Runnable()
        {

          public final void run()
          {
            getVerticalScrollBar().setValue(getVerticalScrollBar().getMaximum());
          }

        });
  }

  public static final SimpleAttributeSet createStyle(boolean canIndent)
  {
    SimpleAttributeSet result = new SimpleAttributeSet();
    StyleConstants.setFontFamily(result, "SansSerif");
    StyleConstants.setFontSize(result, UIManager.getFont("Label.font").getSize());
    if (canIndent)
    {
      // Hanging indent only on Java versions after 1.4.0
      try
      {
        // The third dot-separated part decides between 1.4 releases. "1.4.2_05" fails parseInt, so
        // its first digit 2 is used and the indent is applied. "1.4.0" gives 0 and gets no indent.
        // A version with fewer than three parts throws, is caught, and gets no indent.
        StringTokenizer tokens = new StringTokenizer(System.getProperty("java.version"), ".");
        int major = Integer.parseInt(tokens.nextToken());
        int minor = Integer.parseInt(tokens.nextToken());
        String c = tokens.nextToken();
        int upd;
        try
        {
          upd = Integer.parseInt(c);
        }
        catch (Exception e)
        {
          upd = c.charAt(0) - '0';
          // A non-digit first character larger than '9' becomes -1, so it never qualifies.
          if (upd > 9)
          {
            upd = -1;
          }
        }
        if (major > 1 || major == 1 && (minor > 4 || minor == 4 && upd > 0))
        {
          int indent = UIManager.getInt("org.igoweb.fontH");
          // This gives a hanging indent: the first line starts at the margin and wrapped lines are
          // indented by one font height.
          StyleConstants.setLeftIndent(result, indent);
          StyleConstants.setFirstLineIndent(result, -indent);
        }
      }
      catch (Exception e)
      {
      }
    }
    return result;
  }

  public static final int getLockCount(OutputPane op)
  {
    return op.lockCount;
  }

  public static final boolean setAtBottom(OutputPane op, boolean v)
  {
    return op.atBottom = v;
  }

  public static final boolean isAtBottom(OutputPane op)
  {
    return op.atBottom;
  }

  /**
   * lock and unlock must pair; the viewport calls them in try/finally so that an exception cannot
   * leave the count raised.
   */
  public static final int lock(OutputPane op)
  {
    return ++op.lockCount;
  }

  public static final int unlock(OutputPane op)
  {
    return --op.lockCount;
  }

}
