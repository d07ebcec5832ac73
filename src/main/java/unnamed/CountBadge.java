/*
 * Small opaque Swing badge that shows a count. Each paint fills the grey background and draws a
 * fixed label from Messages in a lighter shade as a backdrop. When the count is positive, it then
 * draws a row of overlapping DigitFont glyphs, one per counted item up to what fits, with the
 * formatted number centred on top. The label glyphs and the DigitFont are created lazily on first
 * use and kept, so later size changes do not rebuild them. Minimum and preferred size are both the
 * room needed for the wider and taller of the number 999 and that label, plus the border insets.
 */
package unnamed;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.text.NumberFormat;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.border.BevelBorder;

public final class CountBadge extends JComponent {

    private int count = 0;
    private DigitFont digitFont = null;
    /**
     * Chooses the text colour (white for 0, black otherwise) and is passed to DigitFont.draw for
     * every glyph.
     */
    private final int variant;

    /**
     * Cached label glyphs and their outline bounds, shared by paint and getMinimumSize; whichever
     * of the two runs first fills both fields.
     */
    private GlyphVector glyphs;
    private Rectangle2D glyphBounds;

    public CountBadge(int variant) {
        this.variant = variant;

        setForeground((variant == 0) ? Color.WHITE : Color.BLACK);
        setBackground(new Color(0x808080));
        setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createBevelBorder(BevelBorder.LOWERED),
            BorderFactory.createEmptyBorder(2, 2, 2, 2)));

        setOpaque(true);
    }

    public final void setCount(int count) {
        // Repaints only when the value changes, so repeated calls with the same count cost
        // nothing.
        if (count != this.count) {
            this.count = count;
            repaint();
        }
    }

    @Override
	public final void paint(Graphics g) {
        Graphics2D g2d = (Graphics2D) g;
        Insets insets;
        int width;
        int shown;
        g2d.setColor(getBackground());
        g2d.fillRect(0, 0, getWidth(), getHeight());
        g2d.setColor(getBackground().brighter());
        if (glyphs == null) {
            glyphs =
                getFont().createGlyphVector(
                    g2d.getFontRenderContext(),
                    Messages.getString(70));

            glyphBounds = glyphs.getOutline().getBounds2D();
        }

        // Subtracting minX+maxX and halving puts the centre of the glyph bounds at the centre of
        // the component; e.g. width 60 with bounds 2..40 gives x = (60-42)/2 = 9, so the text
        // spans 11..49 around the midpoint 30.
        g2d.drawGlyphVector(glyphs,
            (int) (getWidth() - (glyphBounds.getMinX() + glyphBounds.getMaxX())) / 2,
            (int) (getHeight() - (glyphBounds.getMinY() + glyphBounds.getMaxY())) / 2);
        g2d.setColor(getForeground());
        paintBorder(g2d);
        insets = getInsets();
        // The glyph size comes from the inner height at the first paint plus 4 and is not
        // recomputed when the component is resized.
        if (digitFont == null) {
            digitFont = DigitFont.forSize(getHeight() - (insets.top + insets.bottom) + 4);
        }

        shown = count;
        // A zero or negative count draws only the backdrop label and the border.
        if (shown > 0) {
            String value =
                NumberFormat.getInstance().format(count);

            // Each further glyph sits a third of a glyph width to the right of the previous one.
            int rowWidth = digitFont.size * (shown + 3 - 1) / 3;
            width = getWidth() - (insets.left + insets.right);
            // When the full row is wider than the inner width, the row is clamped and the glyph
            // count is recomputed from the same formula. For example, size 12 and count 4 want
            // 12*6/3 = 24 pixels, and an inner width of 20 gives shown = 20*3/12 - 2 = 3. At least
            // one glyph is always drawn.
            if (rowWidth > width) {
                rowWidth = width;
                shown = width * 3 / digitFont.size - 2;
                if (shown < 1) {
                    shown = 1;
                }
            }
            // This equals getWidth() again and is used to centre the row over the whole component
            // rather than over the inner area.
            int fullWidth = width + (insets.left + insets.right);

            g2d.translate(0, insets.top - 2);
            int offset = 0;
            for (int index = 0; index < shown; index++) {
                // Each step is rowWidth/(shown+2), about a third of the glyph size; with fullWidth
                // 30, rowWidth 20 and shown 3 the glyphs start at 5, 9 and 13, so the last one
                // ends at 25, the row's right edge.
                int x = (fullWidth - rowWidth) / 2 + index * rowWidth / (shown + 3 - 1);

                // The graphics is moved by the difference from the previous position, so offset
                // always holds the total shift, which the translate after the loop undoes together
                // with the vertical move made before it.
                g2d.translate(x - offset, 0);
                offset = x;
                digitFont.draw(g2d, variant, 0, DigitFont.shapeFor(index), null, 0);
            }

            g2d.translate(-offset, 2 - insets.top);

            // The number uses the full count with locale grouping, even when fewer glyphs were
            // drawn.
            GlyphVector countGlyphs;
            Rectangle2D bounds;
            countGlyphs =
                getFont().createGlyphVector(
                    g2d.getFontRenderContext(), value);

            bounds = countGlyphs.getOutline().getBounds2D();
            g2d.drawGlyphVector(countGlyphs,
                (int) (fullWidth - (bounds.getMinX() + bounds.getMaxX())) / 2,
                (int) (getHeight() - (bounds.getMinY() + bounds.getMaxY())) / 2);
        }
    }

    @Override
	public final Dimension getMinimumSize() {
        Graphics2D graphics;
        FontRenderContext frc;
        Rectangle2D bounds;
        double width;
        double height;
        graphics = (Graphics2D) getGraphics();
        // getGraphics returns null before the component is displayable, so an identity,
        // non-antialiased context is used for measuring instead.
        frc = (graphics == null) ?
                new FontRenderContext(new AffineTransform(), false, false) : graphics.getFontRenderContext();
        if (graphics != null) {
            // The Graphics obtained from getGraphics is a new context and is released right after
            // its render context is taken.
            graphics.dispose();
        }

        bounds =
                getFont()
            .createGlyphVector(
                frc,
                NumberFormat.getInstance().format(999L))
            .getOutline()
            .getBounds2D();

        if (glyphs == null) {
            glyphs = getFont().createGlyphVector(
                    frc,
                    Messages.getString(70));

            glyphBounds = glyphs.getOutline().getBounds2D();
        }
        // Width and height each take the larger of the two measurements independently; e.g. a
        // 20x10 number and a 30x8 label give 30x10 before insets, each rounded up.
        width = bounds.getWidth();
        if (glyphBounds.getWidth() > width) {
            width = glyphBounds.getWidth();
        }
        height = bounds.getHeight();
        if (glyphBounds.getHeight() > height) {
            height = glyphBounds.getHeight();
        }
        Insets insets = getInsets();
        return new Dimension((int) Math.ceil(width) + insets.left +
            insets.right, (int) Math.ceil(height) + insets.top + insets.bottom);
    }

    @Override
	public final Dimension getPreferredSize() {
        // Same as the minimum, so layouts that honour the preferred size give the badge exactly
        // the room it needs.
        return getMinimumSize();
    }
}
