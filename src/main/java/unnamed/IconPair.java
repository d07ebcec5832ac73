/*
 * Combines two icons into one laid left to right: the width is the sum of theirs, the height the
 * taller one's, and each is moved down by half its shortfall so both share a centre line.
 */
package unnamed;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/** Two icons side by side, centred on each other vertically. */
public final class IconPair implements Icon {
    private final Icon first, second;

    public IconPair(Icon first, Icon second) {
        this.first = first;
        this.second = second;
    }

    public int getIconWidth() {
        return first.getIconWidth() + second.getIconWidth();
    }

    public int getIconHeight() {
        return Math.max(first.getIconHeight(), second.getIconHeight());
    }

    public void paintIcon(Component c, Graphics g, int x, int y) {
        int height = getIconHeight();
        // With heights 16 and 11 the pair is 16 tall and the shorter icon starts (16 - 11) / 2 = 2
        // pixels down, the odd pixel dropped.
        first.paintIcon(c, g, x, y + (height - first.getIconHeight()) / 2);
        second.paintIcon(c, g, x + first.getIconWidth(), y + (height - second.getIconHeight()) / 2);
    }
}
