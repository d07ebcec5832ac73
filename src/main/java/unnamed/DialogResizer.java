package unnamed;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

/** Resizes a dialog to its preferred size once it has been opened. */
public final class DialogResizer extends WindowAdapter {

    private final JDialog dialog;

    public DialogResizer(final JDialog dialog) {
        this.dialog = dialog;
    }
    public final void windowOpened(final WindowEvent we) {
        // Removes itself first so only the first opening resizes; the resize waits until the
        // opening event has finished.
        dialog.removeWindowListener(this);
        SwingUtilities.invokeLater(new Runnable() {
            public final void run() {
                dialog.setSize(dialog.getPreferredSize());
            }
        });
    }
} // end class DialogResizer
