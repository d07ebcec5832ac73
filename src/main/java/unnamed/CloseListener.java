/*
 * Closes the date range panel when its button fires; the panel's dispose also detaches its session
 * listener.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public final class CloseListener implements ActionListener {
    private final DateRangePanel panel;

    public CloseListener(DateRangePanel panel) {
        this.panel = panel;
    }

    public final void actionPerformed(ActionEvent event) {
        this.panel.dispose();
    }
}
