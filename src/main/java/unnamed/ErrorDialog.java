package unnamed;

import java.awt.Component;

/**
 * Message dialog titled with message 13; both constructors pass 0.
 */
public final class ErrorDialog extends MessageDialog3 {
    public ErrorDialog(String message) {       
	super(Messages.getString(13),
	    message, 0);
    }

    public ErrorDialog(String message, Component parent) {
	super(Messages.getString(13), message,
            0, parent);
    }
}
