/*
 * Shows one help window at a time: a page loaded from the URL formed by Messages.getString(15)
 * followed by pageName, shown in a read-only HTML pane. Activated links that start with that base
 * load in the same pane; any other link opens a warning dialog instead. If the first load fails
 * with an IOException, a wrapped text area with a formatted error replaces the pane. A static
 * reference tracks the open window: the constructor disposes the previous one, and dispose clears
 * the reference only when it still points to this window.
 */
package unnamed;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.URL;
import java.net.UnknownHostException;

import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.AbstractDocument;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;
import javax.swing.text.html.HTMLEditorKit;

public final class HelpDialog extends FramePanel
{

  private static HelpDialog instance = null;

  public HelpDialog(String pageName)
  {
    super("CGoban: Help");
    // The old window is disposed before instance is set; its dispose then clears the reference,
    // and the next line points it at this window.
    if (instance != null)
    {
      instance.dispose();
    }
    instance = this;
    URL url;
    try
    {
      url = new URL(Messages.getString(15) + pageName);
    }
    catch (MalformedURLException e)
    {
      // A malformed page name surfaces as an unchecked exception rather than an error view.
      throw new RuntimeException(e.toString());
    }
    JTextComponent view;
    final String base = Messages.getString(15);
    try
    {
      final JEditorPane pane = new JEditorPane();
      // The page is read at once: read in the background, it races the window's layout.
      pane.setEditorKitForContentType("text/html", new HTMLEditorKit()
          {

            public final Document createDefaultDocument()
            {
              AbstractDocument doc = (AbstractDocument) super.createDefaultDocument();
              doc.setAsynchronousLoadPriority(-1);
              return doc;
            }
          });
      pane.setPage(url);
      pane.addHyperlinkListener(new HyperlinkListener()
          {

            public final void hyperlinkUpdate(HyperlinkEvent evt)
            {
              if (evt.getEventType() == HyperlinkEvent.EventType.ACTIVATED)
              {
                try
                {
                  URL linkURL = evt.getURL();
                  // This is a plain string-prefix test on the full URL text, so only pages under
                  // the help base navigate inline.
                  if (linkURL.toString().startsWith(base))
                  {
                    pane.setPage(linkURL);
                  }
                  else
                  {
                    new MessageDialog3(Messages.getString(11),
                                      Messages.formatArgs(18, new Object[] { linkURL }),
                                      JOptionPane.WARNING_MESSAGE, HelpDialog.this);
                  }
                }
                catch (Throwable t)
                {
                  // Any failure while following a link is rethrown unchecked from the listener.
                  throw new RuntimeException("Error " + t.toString());
                }
              }
            }
          });
      pane.setEditable(false);
      view = pane;
    }
    catch (IOException e)
    {
      int textIndex = 17;
      Object[] textArgs = new Object[2];
      textArgs[0] = e.toString();
      textArgs[1] = url.toString();
      // Host lookup and routing failures use message 9 with just the exception message; all other
      // I/O errors use message 17 with the full exception text. Both get the URL as the second
      // argument.
      if (e instanceof UnknownHostException || e instanceof NoRouteToHostException)
      {
        textIndex = 9;
        textArgs[0] = e.getMessage();
      }
      view = new WrappedTextArea(Messages.formatArgs(textIndex, textArgs), 40);
    }
    content.add("xGrow=t,yGrow=t", new JScrollPane(view,
                                                   JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
                                                   JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED));
    addButton(Messages.getString(16), new ActionListener()
        {

          public final void actionPerformed(ActionEvent evt)
          {
            dispose();
          }
        });
    pack();
    setVisible(true);
  }

  public final Dimension getDefaultPreferredSize()
  {
    Insets insets = getInsets();
    // The content area is 600 by 600, with the frame insets added on each side.
    return new Dimension(600 + insets.left + insets.right, 600 + insets.top + insets.bottom);
  }

  public final String getBoundsKey()
  {
    return "Q&y%9I H";
  }

  public final void dispose()
  {
    // A window that has already been replaced leaves the newer window's reference in place.
    if (instance == this)
    {
      instance = null;
    }
    super.dispose();
  }

}
