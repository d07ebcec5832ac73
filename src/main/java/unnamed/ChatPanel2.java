package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.Position;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

/**
 * A panel that displays chat messages and allows you to submit them.
 * It also serves as a buffer for input.
 */
public final class ChatPanel2 extends BaseWriter
{
	/**
	 * Panels are shared per game through instances, so this game is also the key that
	 * detachFromGame removes.
	 */
	private final Game game;

	/** Styles used for text in text areas. */
	private static final SimpleAttributeSet selectionStyle = new SimpleAttributeSet();

	private static final SimpleAttributeSet outputStyle    = new SimpleAttributeSet();

	/**
	 * Copy of outputStyle with a darker foreground. onTextClick compares foregrounds against this
	 * style to recognise text that was already submitted.
	 */
	private static final SimpleAttributeSet highlightStyle ;
	static {
		StyleConstants.setBackground   (selectionStyle,
						UIManager.getColor("org.igoweb.selTextBg"));
		StyleConstants.setBackground   (outputStyle,
						UIManager.getColor("org.igoweb.outputBg"));
		highlightStyle = new SimpleAttributeSet(outputStyle);
		StyleConstants.setForeground(highlightStyle,
						UIManager.getColor("org.igoweb.stdBg").darker());
	}

	private JTabbedPane tabs;

	/**
	 * One panel per game. createPane reuses an entry until detachFromGame removes it.
	 */
	private final static HashMap instances = new HashMap();

	/** Queue of input held back while the defer box is checked. */
	private final LinkedList deferredInput = new LinkedList();

	/** Listen for game input messages. */
	private final Listener messageListener = new Listener() {
		public final void onEvent(final CacheKey event)
		{
			if (event.index == 32) {		// text input
				forwardInput((String)event.extra);
			} else if (event.index == 9) {
				// After this the panel stops receiving input, and the next createPane for the
				// game builds a new panel.
				detachFromGame();
			}
		}
	};

	private final JCheckBox deferBox = new JCheckBox(
		Messages.getString(613));
	private final JButton sendButton = new
		JButton(Messages.getString(567));

	/** Start of the selected text.
	 * Null if no text currently selected. */
	private Position selectionStart;

	/** Location just past the end of the text selection.
	 * Null if no text currently selected. */
	private Position selectionEnd;

	/** Whether output has been written since the last separating space. */
	private boolean pendingSpace = false;

	/** Create the panel.
	 * @param game The game to connect to. */
	public ChatPanel2(final Game game)
	{
		super(null, 100);
		this.game = game;

		sendButton.addActionListener(new ActionListener() {
			public final void	actionPerformed(final ActionEvent event)
			{
				submitSelection();
			}
		});
		// Stays disabled until a click in onTextClick selects a paragraph.
		sendButton.setEnabled(false);

		deferBox.setSelected(false);
		// Toggling either way lands here, but flushPending only acts when the box has just been
		// unchecked.
		deferBox.addActionListener(new ActionListener() {
			public final void	actionPerformed(final ActionEvent e)
			{
				flushPending();
			}
		});

		game.addListener(messageListener);

		textPane.addMouseListener(new MouseAdapter() {
			public final void	mouseClicked(final MouseEvent event)
			{
				onTextClick(event);
			}
		});
	}

	/** Add the tab listener. */
	private void addTabListener(final JTabbedPane tabs)
	{
		this.tabs = tabs;
		tabs.addChangeListener(new ChangeListener() {
			public final void	stateChanged(final ChangeEvent event)
			{
				int index;
				// Clears the tint that forwardInput puts on the chat tab when input arrives while
				// that tab is hidden.
				if ((index = ChatPanel2.this.tabs.getSelectedIndex()) >= 0)
					ChatPanel2.this.tabs.setBackgroundAt(index,
									     null);
			}
		});
	}

	/** Create a chat pane.
	 * @param boardPane The board panel to display.
	 * @param game The game to connect to.
	 * @return Tabs holding the board panel and the chat pane. */
	public static final JComponent createPane(final JComponent boardPane,
					    final Game game)
	{
		JPanel panel;
		JTabbedPane tabs = new JTabbedPane();
		tabs.add(Messages.getString(611), boardPane);

		ChatPanel2 pane = (ChatPanel2)instances.get(game);
		if (pane == null) {
			pane = new ChatPanel2(game);
			pane.addTabListener(tabs);
			instances.put(game, pane);
		} else {
			// Reused panel: finishPending adds a separating space between the earlier output and
			// what follows.
			pane.addTabListener(tabs);
			pane.finishPending();
		}

		panel = new JPanel(new CellGridLayout());
		panel.add("xSpan=2,xGrow=t,yGrow=t", pane);
		panel.add("x=0,xSpan=1,yGrow=f", pane.deferBox);
		panel.add("xGrow=f", pane.sendButton);
		tabs.add(Messages.getString(612), panel);

		return tabs;
	}

	/** Accept and forward input. */
	private void forwardInput(final String text)
	{
		// getParent() is the panel holding this pane inside the tabs. Its tab is tinted only if it
		// exists and is not the selected one.
		if (tabs != null && tabs.getSelectedComponent()!=getParent()) {
			int i = tabs.indexOfComponent(getParent());
			if (i >= 0)
				tabs.setBackgroundAt(i,
						UIManager.getColor("org.igoweb.selTextBg"));
		}
		if (deferBox.isSelected()) {	// Pend input until we're done
			// Bold text on the defer box signals that the queue is no longer empty.
			if (deferredInput.isEmpty())
				deferBox.setFont(deferBox.getFont().deriveFont(
							 java.awt.Font.BOLD));
			deferredInput.add(text);

			// Limit pending input queue to reasonable size
			if (deferredInput.size() > 100)
				deferredInput.removeFirst();
		} else {
			// -1 means no selection. It is compared after write so the selection can keep its
			// length.
			int selectionLen = -1;
			// Output has happened, so finishPending will write a space before later output.
			pendingSpace = true;

			// Get size of the selection
			if (selectionStart != null)
				selectionLen = selectionEnd.getOffset()-
					       selectionStart.getOffset();

			// Try to keep the selection valid
			appendLine(text);
			// If write changed the selection length, the end is rebuilt at start plus the old
			// length. For example, start 10 and end 15 give length 5; if the end moved to 22 it is
			// reset to 15.
			if (selectionLen >= 0 &&
			    selectionLen != selectionEnd.getOffset()-
			    selectionStart.getOffset()) {
				try {
					selectionEnd = document.createPosition(
						selectionStart.getOffset()+
						selectionLen);
				} catch (final BadLocationException e) {
					throw new RuntimeException(e.toString());
				}
			}

			// If for some reason the selection has become empty.
			if (selectionStart!=null && selectionStart.getOffset()==
					selectionEnd.getOffset()) {
				selectionStart = null;
				selectionEnd   = null;
				sendButton.setEnabled(false);
			}
		}
	}

	/** Submit the selected text. */
	private void submitSelection()
	{
		// Does nothing when no paragraph is selected.
		if (selectionStart != null) {
			int start  = selectionStart.getOffset(),
			    length = selectionEnd.getOffset() - start;
			selectionStart = null;
			selectionEnd   = null;

			try {
				String text;
				// Only text of 3 or more characters is sent, but shorter text is still marked as
				// submitted below.
				if ((text = document.getText(start, length)).
							length() >= 3)
					game.sendNote(text);
			} catch (final BadLocationException e) {
				throw new RuntimeException(e.toString());
			}
			// The highlight foreground marks the text as submitted, and onTextClick then refuses
			// to select it again.
			document.setCharacterAttributes(start, length,
							highlightStyle,
							false);
			sendButton.setEnabled(false);
		}
	}

	/** Flush any earlier deferred input. This is invoked when
	 * the defer checkbox is toggled. */
	private void flushPending()
	{
		// Only runs on uncheck. Checking the box leaves the queue as it is.
		if (!deferBox.isSelected()) {
			deferBox.setFont(deferBox.getFont().deriveFont(
						 java.awt.Font.PLAIN));

			// Flush the pending queue
			for (Iterator iter=deferredInput.iterator();iter.hasNext();)
				forwardInput((String)iter.next());
			deferredInput.clear();
		}
	}

	/** Handle a click to the text pane. */
	private void onTextClick(MouseEvent e)
	{
		int offset, pos = textPane.viewToModel(e.getPoint());
		Element elt = document.getParagraphElement(pos);

		// Clicking a different paragraph puts the old selection back to the normal output style.
		// Clicking the same paragraph keeps it.
		if (selectionStart != null &&
		    (offset = selectionStart.getOffset()) !=
		    elt.getStartOffset()) {
			document.setCharacterAttributes(offset,
							selectionEnd.getOffset()-offset,
							outputStyle, false);
			selectionStart = null;
			selectionEnd = null;
		}

		if (StyleConstants.getForeground(highlightStyle).equals(
				StyleConstants.getForeground(document.
						getCharacterElement(pos).
						getAttributes()))) {

			sendButton.setEnabled(false);
			return;	// Text already submitted cannot be selected again
		}

		if (selectionStart == null) {
			int selectionLen;
			// The selection covers the whole paragraph element under the click.
			int pos1 = elt.getStartOffset(), pos2 = elt.getEndOffset();
			try {
				selectionStart = document.createPosition(pos1);
				selectionEnd = document.createPosition(pos2);
			} catch (BadLocationException ex) {
				throw new RuntimeException(ex.toString());
			}

			selectionLen = pos2 - pos1;

			document.setCharacterAttributes(pos1, selectionLen,
							selectionStyle,
							false);
		}

		sendButton.setEnabled(true);

		// A double click selects and submits in one step.
		if (e.getClickCount() == 2) {
			submitSelection();
		}
	}

	/** Detach this panel from its game. */
	private void detachFromGame()
	{
		game.removeListener(messageListener);
		instances.remove(game);
	}

	/** Append a separating space to the output and to the pending queue. */
	private void finishPending()
	{
		if (pendingSpace)
			appendLine(" ");

		if (!deferredInput.isEmpty()) {
			// Avoids queueing two separating spaces in a row.
			if (!deferredInput.getLast().equals(" "))
				forwardInput(" ");
		}
		// Reset after forwardInput, which sets the flag again in its non-deferred branch.
		pendingSpace = false;
	}
}
