package unnamed;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.UIManager;

/**
 * Draws the rows of the room list window: an Integer row is the header of a room type (0 to 6),
 * ticked while that type is listed; a GameRoom row shows the room's name in the room title's
 * style (as in ChatRoomPanel), then its member and game counts.
 */
public final class FilterPanel extends JComponent implements ListCellRenderer {
    private final boolean[] selected = new boolean[7];
    private final JCheckBox header = new JCheckBox();
    private final Font labelFont, boldFont, italicFont;
    private GameRoom room = null;

    public FilterPanel() {
        labelFont = UIManager.getFont("Label.font");
        boldFont = labelFont.deriveFont(Font.BOLD);
        italicFont = labelFont.deriveFont(Font.ITALIC);
        header.setFont(boldFont);
    }

    /** Ticks or clears the header of a type; the list repaints when its model changes. */
    public final void setSelected(int type, boolean shown) {
        selected[type] = shown;
    }

    /**
     * The highlight follows the list's current value, so the list must be a
     * ListPane.SelectableList.
     */
    public final Component getListCellRendererComponent(JList list, Object value, int index,
            boolean isSelected, boolean cellHasFocus) {
        String bg = ((ListPane.SelectableList) list).currentValue() == value
            ? "org.igoweb.selTextBg" : "org.igoweb.inputBg";
        if (value instanceof Integer) {
            int type = ((Integer) value).intValue();
            header.setText(Messages.getString(276 + type));
            header.setSelected(selected[type]);
            header.setBackground(UIManager.getColor(bg));
            return header;
        }
        room = (GameRoom) value;
        setBackground(UIManager.getColor(bg));
        return this;
    }

    public final void paint(Graphics g) {
        if (room == null)
            return;
        g.setColor(getBackground());
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(UIManager.getColor("Label.foreground"));
        g.setFont(room.isOpen() ? italicFont : room.isSpecial() ? boldFont : labelFont);
        int fontH = UIManager.getInt("org.igoweb.fontH");
        int y = g.getFontMetrics().getAscent();
        // Name, then the member and game counts in columns 3 font heights wide.
        g.drawString(bV.clipText(room.name, g, fontH * 12), fontH + 2, y);
        g.setFont(labelFont);
        g.drawString(Integer.toString(room.getMemberCount()), fontH * 14, y);
        g.drawString(Integer.toString(room.getGameCount()), fontH * 17, y);
    }

    public final Dimension getMinimumSize() {
        int fontH = UIManager.getInt("org.igoweb.fontH");
        return new Dimension(2 + fontH * 20, fontH + 4);
    }

    public final Dimension getPreferredSize() {
        return getMinimumSize();
    }
}
