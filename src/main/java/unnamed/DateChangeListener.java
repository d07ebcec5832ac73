/*
 * Recomputes the panel's month range whenever the year or month combo box fires, by calling its
 * updateRange method.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public final class DateChangeListener implements ActionListener {
    private final DateRangePanel panel;

    public DateChangeListener(DateRangePanel panel) {
        this.panel = panel;
    }

    public final void actionPerformed(ActionEvent event) {
        this.panel.updateRange();
    }
}
