package unnamed;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.Icon;
import javax.swing.UIManager;

/**
 * A stone (colour 0 black, 1 white, 2 none) drawn by DigitFont, with optional marks and label, as
 * an icon one font height across (or a multiple of it).
 */
public final class StoneIcon implements Icon {
    private int color;
    private final int variant, flags, size;
    private final String label;

    public StoneIcon(int color, int variant) {
        this(color, variant, 0, null, 1.0);
    }

    public StoneIcon(int color, int variant, int flags, String label) {
        this(color, variant, flags, label, 1.0);
    }

    public StoneIcon(int color, int variant, double scale) {
        this(color, variant, 0, null, scale);
    }

    private StoneIcon(int color, int variant, int flags, String label, double scale) {
        this.color = color;
        this.variant = variant;
        this.flags = flags;
        this.label = label;
        size = (int) (UIManager.getInt("org.igoweb.fontH") * scale);
    }

    /** Returns true if the colour changed, so the caller knows to repaint. */
    public boolean setColor(int color) {
        boolean changed = color != this.color;
        this.color = color;
        return changed;
    }

    public int getIconWidth() {
        return size;
    }

    public int getIconHeight() {
        return size;
    }

    public void paintIcon(Component c, Graphics g, int x, int y) {
        Graphics2D g2 = (Graphics2D) g.create();
        g2.translate(x, y);
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        DigitFont.forSize(size).draw(g2, color, flags, variant, label, 0);
        g2.dispose();
    }
}
