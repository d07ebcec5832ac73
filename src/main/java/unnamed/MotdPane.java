/*
 * Shows a message of the day fetched over HTTP in a read-only scrolling pane, or in its place a
 * bold message given to showText. Each loadMotd call starts a background thread that downloads and
 * decodes the text and hands the result to the Swing event thread. setMotd accepts the result only
 * from the thread stored in loader, so a newer load supersedes older ones. The fetched text is
 * kept in motdText so showMotd can restore it after showText has replaced it.
 */
package unnamed;

import java.awt.Font;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * A scrolling text pane that shows the message of the day, or other text.
 **/
public final class MotdPane extends JScrollPane {
    private final LinkTextPane textArea = new LinkTextPane();
    private boolean motdMode = true;
    private final Font normalFont;
    private final Font boldFont;
    private Thread loader = null;
    private String motdText;


    public MotdPane() {
        super(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        setViewportView(textArea);
        textArea.setEditable(false);
        motdText = Messages.getString(420);     // Default MOTD
        textArea.setText(motdText);
        normalFont = textArea.getFont();
        boldFont = normalFont.deriveFont(Font.BOLD);
        textArea.setFont(normalFont);
        textArea.setBackground(UIManager.getColor("org.igoweb.outputBg"));
        // The fetch starts at once, so the default text stays visible only until the download
        // thread reports back.
        loadMotd(Messages.getString(240));
    }

    public final void loadMotd(final String host) {
        // Replacing loader before the thread starts makes any earlier, still-running fetch stale,
        // and setMotd drops its result.
        loader = new Thread(new Runnable() {
            public final void run() { fetchMotd(host); }
        });
        loader.start();
    }


    private void fetchMotd(final String host) {
        String mResult;
        try {
            StringBuffer buf = new StringBuffer();
            URL url = new URL("http://" + Config.getConfig("httpMasterHost") + '/' + host + "/motd.unicode");
            InputStream in = url.openStream();
            try {
            byte[] buffer = new byte[2048];
            while (true) {
                int ofs = 0;
                // Fills the 2048-byte buffer completely unless the stream ends, so a partly filled
                // buffer marks the last pass of the outer loop.
                for (;;) {
                    int len = in.read(buffer, ofs, buffer.length - ofs);
                    if (len != -1) { ofs += len; }
                    if (ofs >= buffer.length || len == -1) break;
                }
                // Decode little-endian UTF-16 byte pairs
                for (int i = 0; i < ofs; i += 2)
                    buf.append((char) ((buffer[i] & 0xff) + (buffer[i+1] << 8)));
                if (ofs != buffer.length) break;
            }
            } finally {
                in.close();
            }
            mResult = buf.toString();
        } catch (IOException e) {
            // On a network or read failure, a formatted error message is shown in place of the
            // MOTD.
            mResult = Messages.formatObject(419, e.toString());
        }
        // The worker thread is passed on so setMotd can tell whether this fetch is still the
        // latest one.
        final Thread thread = Thread.currentThread();
        final String result = mResult;
        SwingUtilities.invokeLater(new Runnable() {
            public void run() { setMotd(thread, result); }
        });
    }

    /**
     * Change the MOTD, but only if it came from the most recent loader thread.
     **/
    private void setMotd(final Thread t, final String motd) {
        if (t != loader) return;
        loader = null;
        motdText = motd;
        // While showText is displaying other text, a new MOTD is only stored, and it appears on
        // the next showMotd.
        if (motdMode) {
            textArea.setText(motd);
            textArea.setCaretPosition(0);
        }
    }


    public final void setEditableMode(final boolean editable) {
        textArea.setEditable(editable);
        textArea.setBackground(UIManager.getColor(editable ? "org.igoweb.inputBg" : "org.igoweb.outputBg"));
    }


    /**
     * The pane can take keyboard focus only while its text is editable.
     */
    public final boolean isFocusTraversable() { return textArea.isEditable(); }


    public final void showText(final String messageText) {
        motdMode = false;
        textArea.setFont(boldFont);
        textArea.setText(messageText);
        textArea.setCaretPosition(0);
    }


    public final void showMotd() {
        if (motdMode) return;
        motdMode = true;
        textArea.setFont(normalFont);
        textArea.setText(motdText);
        textArea.setCaretPosition(0);
    }


    public final boolean isEditable() { return textArea.isEditable(); }

    public final String getText() { return textArea.getText(); }
}
