package unnamed;

import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

/**
 * The text output of a session's chat views. Style 0 is plain text, 1 a notice and 2 an
 * indented paragraph.
 */
public class BaseWriter extends OutputPane {
    public BaseWriter(ClientSession session, int maxLines) {
        super(createStyles(), maxLines);
    }

    private static SimpleAttributeSet[] createStyles() {
        SimpleAttributeSet notice = createStyle(false);
        StyleConstants.setBold(notice, true);
        return new SimpleAttributeSet[] { createStyle(false), notice, createStyle(true) };
    }

    /** Shows a text that the server sends to every user (event 58). */
    public static void handle(CacheKey event, MainFrame frame) {
        ComponentFactory.createMessage((String) event.extra, 5, frame);
    }
}
