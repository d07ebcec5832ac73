/*
 * Renders each list cell as the player's name, a dash and the entry's time key in short date and
 * time format, on a selection or input background. A cell stays enabled only while the list is
 * enabled, the session's server time is nonzero and the entry is recent enough. Cells have a
 * square size set by the theme's font height.
 */
package unnamed;

import java.awt.Component;
import java.awt.Dimension;
import java.text.DateFormat;
import java.util.Date;
import java.util.Map;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.UIManager;

/**
 * Draws one recentGames entry as the player's name and its time key, in short date and time format.
 */
public final class EntryRenderer extends DefaultListCellRenderer {
    private DateFormat dateFormat;
    private final int fontHeight;
    private final DateRangePanel panel;

    public EntryRenderer(DateRangePanel panel) {
        this.panel = panel;
        this.dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
        // Read once here, so later theme changes don't resize cells.
        this.fontHeight = UIManager.getInt("org.igoweb.fontH");
    }

    public final Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        long time;
        if (value == null) {
            this.setText("");
            // A null value gets time 0, which fails the recency test for any real server time and
            // shows disabled.
            time = 0L;
        } else {
            Map.Entry entry = (Map.Entry)value;
            time = ((Long)entry.getKey()).longValue();
            Player player = (Player)entry.getValue();
            this.setText(player.getName() + " \u2014 " + this.dateFormat.format(new Date(time)));
        }

        this.setBackground(UIManager.getColor(isSelected ? "ComboBox.selectionBackground" : "org.igoweb.inputBg"));
        // only entries from the week before the server time stay enabled
        this.setEnabled(list.isEnabled() && DateRangePanel.getModel(this.panel).serverTime != 0L && time > DateRangePanel.getModel(this.panel).serverTime - 604800000L);
        return this;
    }

    public final Dimension getMinimumSize() {
        return new Dimension(this.fontHeight, this.fontHeight);
    }

    public final Dimension getPreferredSize() {
        return this.getMinimumSize();
    }
}
