/*
 * Opens an error-type option dialog over an optional parent component, titled with message 13 and
 * showing the given text.
 */
package unnamed;

import java.awt.Component;

import javax.swing.JOptionPane;

public final class ErrorDialog extends MessageDialog3 {
    public ErrorDialog(String message) {       
	super(Messages.getString(13),
	    message, JOptionPane.ERROR_MESSAGE);
    }

    public ErrorDialog(String message, Component parent) {
	super(Messages.getString(13), message,
            JOptionPane.ERROR_MESSAGE, parent);
    }
}
