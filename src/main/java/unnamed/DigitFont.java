package unnamed;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.font.GlyphVector;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.Random;

/**
 * Draws one board point into a square of {@code size} pixels at the origin: the grid, a stone, its
 * marks and label. Board cells, tree buttons, capture badges and the printed board (PieceShapes)
 * all draw through it.
 */
public class DigitFont {

    /** Room right of and below a cell for the stone's shadow, as a fraction of the cell size. */
    public static double margin = 0.1;

    private static final Random random = new Random();
    private static final ReferenceMap cache = new ReferenceMap(true);
    /** The grain of each white stone look; a variant is an index into it. */
    private static final Shade[] grains = new Shade[8];

    static {
        for (int i = 0; i < grains.length; i++)
            grains[i] = new Grain();
    }

    /** The cell size in whole pixels. */
    public int size;
    private double cell;
    private final boolean shaded;
    /** Cached stone images: the white looks, then the black stone. */
    private final BufferedImage[] stones = new BufferedImage[grains.length + 1];

    /** A renderer of the given cell size, with shaded stones or flat ones. */
    public DigitFont(double size, boolean shaded) {
        this.shaded = shaded;
        setCellSize(size);
    }

    public void setCellSize(double size) {
        cell = size;
        this.size = (int) size;
        Arrays.fill(stones, null);
    }

    /** The shared shaded renderer of a pixel size. */
    public static DigitFont forSize(int size) {
        Integer key = Integer.valueOf(size);
        DigitFont font = (DigitFont) cache.get(key);
        if (font == null)
            cache.put(key, font = new DigitFont(size, true));
        return font;
    }

    /** The look (variant) of stone number i. */
    public static int shapeFor(int i) {
        return Math.floorMod(i, grains.length);
    }

    public static Random random() {
        return random;
    }

    /**
     * Draws a point. style: 0 black stone, 1 white stone, 2 empty. flags: 1 cursor, 2 label,
     * 4 triangle, 8 square, 16 circle, 32/64 black/white territory, 128 dead (faded), 256 marker,
     * 512/1024 black/white ghost stone, 2048 X. cellCode places the grid (see drawEmpty).
     */
    public void draw(Graphics2D g, int style, int flags, int variant, String label, int cellCode) {
        if (style == 2 || (flags & 128) != 0)
            drawEmpty(g, cellCode, flags);
        if (style != 2) {
            Composite old = g.getComposite();
            if ((flags & 128) != 0)
                g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
            g.setColor(Color.black);
            drawPiece(g, style == 0 ? 0 : 2 + shapeFor(variant));
            g.setComposite(old);
        }
        if ((flags & 0x600) != 0) {
            g.setColor((flags & 512) != 0 ? new Color(0, 0, 0, 112) : new Color(255, 255, 255, 160));
            drawPiece(g, 1);
        }
        double c = cell / 2, r = cell * 0.3;
        g.setStroke(new BasicStroke((float) Math.max(1.0, cell / 16)));
        if ((flags & 96) != 0) {
            g.setColor((flags & 32) != 0 ? Color.black : Color.white);
            g.fill(new Rectangle2D.Double(c - cell / 6, c - cell / 6, cell / 3, cell / 3));
        }
        g.setColor(style == 0 ? Color.white : Color.black);
        if ((flags & 4) != 0) {
            GeneralPath triangle = new GeneralPath();
            triangle.moveTo(c, c - r);
            triangle.lineTo(c + r * 0.866, c + r * 0.5);
            triangle.lineTo(c - r * 0.866, c + r * 0.5);
            triangle.closePath();
            g.draw(triangle);
        }
        if ((flags & 8) != 0)
            g.draw(new Rectangle2D.Double(c - r * 0.75, c - r * 0.75, r * 1.5, r * 1.5));
        if ((flags & 16) != 0)
            g.draw(new Ellipse2D.Double(c - r * 0.8, c - r * 0.8, r * 1.6, r * 1.6));
        if ((flags & 2048) != 0) {
            g.draw(new Line2D.Double(c - r * 0.7, c - r * 0.7, c + r * 0.7, c + r * 0.7));
            g.draw(new Line2D.Double(c - r * 0.7, c + r * 0.7, c + r * 0.7, c - r * 0.7));
        }
        if ((flags & 256) != 0)
            g.fill(new Ellipse2D.Double(c - cell / 10, c - cell / 10, cell / 5, cell / 5));
        if ((flags & 2) != 0 && label != null) {
            Font font = g.getFont().deriveFont(Font.BOLD, (float) (cell * 0.55));
            Rectangle2D bounds = font.getStringBounds(label, g.getFontRenderContext());
            // Long labels shrink to fit the cell.
            if (bounds.getWidth() > cell * 0.95)
                font = font.deriveFont((float) (font.getSize2D() * cell * 0.95 / bounds.getWidth()));
            GlyphVector glyphs = font.createGlyphVector(g.getFontRenderContext(), label);
            bounds = glyphs.getVisualBounds();
            g.drawGlyphVector(glyphs, (float) (c - bounds.getCenterX()), (float) (c - bounds.getCenterY()));
        }
        if ((flags & 1) != 0) {
            g.setColor(new Color(255, 0, 0, 80));
            g.fill(new Rectangle2D.Double(0, 0, cell, cell));
        }
    }

    /**
     * Draws a disc filling the cell: type 0 a black stone, 1 a plain disc in the current colour,
     * 2 and up a white stone of look type - 2.
     */
    public void drawPiece(Graphics2D g, int type) {
        Ellipse2D disc = new Ellipse2D.Double(0, 0, cell, cell);
        if (type == 1 || type == 0 && !shaded) {
            g.fill(disc);
        } else if (!shaded) {
            g.setColor(Color.white);
            g.fill(disc);
            g.setColor(Color.black);
            g.draw(disc);
        } else {
            g.setColor(new Color(0, 0, 0, 64));
            g.fill(new Ellipse2D.Double(cell * margin, cell * margin, cell, cell));
            g.drawImage(stone(type == 0 ? grains.length : type - 2), 0, 0, null);
        }
    }

    /**
     * Draws the grid lines of an empty point. code 8 to 16 is its place on the board, row by row
     * from the top left corner (12 inside), 17 a star point; other codes draw nothing. A shown label
     * (flag 2) hides the lines.
     */
    public void drawEmpty(Graphics2D g, int code, int flags) {
        if (code < 8 || code > 17 || (flags & 2) != 0)
            return;
        int col = code == 17 ? 1 : (code - 8) % 3, row = code == 17 ? 1 : (code - 8) / 3;
        double w = Math.max(1.0, Math.floor(cell / 30)), c = Math.round((cell - w) / 2);
        double x0 = col == 0 ? c : 0, y0 = row == 0 ? c : 0;
        g.setColor(Color.black);
        g.fill(new Rectangle2D.Double(x0, c, (col == 2 ? c + w : cell) - x0, w));
        g.fill(new Rectangle2D.Double(c, y0, w, (row == 2 ? c + w : cell) - y0));
        if (code == 17) {
            double d = Math.max(3.0, cell / 6);
            g.fill(new Ellipse2D.Double(c + w / 2 - d / 2, c + w / 2 - d / 2, d, d));
        }
    }

    /** The shaded image of white look i, or of the black stone for i == grains.length. */
    private BufferedImage stone(int i) {
        if (stones[i] == null) {
            BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
            double r = size / 2.0;
            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) {
                    int grey = samplePixel(size, x, y, grains[i % grains.length]) & 255;
                    if (i == grains.length)
                        grey = Math.max(0, grey - 150) * 3 / 5;
                    // Pixels on the rim are covered in part: alpha falls from 255 to 0 across it.
                    double inside = r - Math.hypot(x + 0.5 - r, y + 0.5 - r) + 0.5;
                    int alpha = (int) (255 * Math.max(0.0, Math.min(1.0, inside)));
                    image.setRGB(x, y, alpha << 24 | grey * 0x10101);
                }
            }
            stones[i] = image;
        }
        return stones[i];
    }

    /**
     * The brightness, 0 to 255, at (x, y) of a disc of the given diameter whose top left corner is
     * at the origin, lit from the upper left, with the stripes of grain p across it. Points outside
     * the disc are lit like its rim.
     */
    public static double sampleShade(int size, double x, double y, Shade p) {
        double r = size / 2.0, dx = (x - r) / r, dy = (y - r) / r, d = dx * dx + dy * dy;
        double light = 0.7 + 0.3 * (0.77 * Math.sqrt(Math.max(0.0, 1.0 - d)) - 0.4 * dx - 0.5 * dy);
        double stripe = Math.pow(0.5 + 0.5 * Math.sin((dx * p.getDirectionX() + dy * p.getDirectionY())
            * p.getFrequency() / 20 + p.getPhase()), p.getExponent());
        return Math.max(0.0, Math.min(255.0, 255.0 * light - 12.0 * p.getAmplitude() * stripe));
    }

    /** sampleShade at the centre of pixel (x, y), as a grey RGB value. */
    public static int samplePixel(int size, int x, int y, Shade p) {
        return (int) sampleShade(size, x + 0.5, y + 0.5, p) * 0x10101;
    }

    /** The grain sampleShade draws: stripes across the direction, at a frequency and phase. */
    public interface Shade {
        double getDirectionX();
        double getDirectionY();
        double getPhase();
        double getAmplitude();
        double getFrequency();
        double getExponent();
    }

    /** A random grain for a white stone look. */
    private static final class Grain implements Shade {
        private final double angle = random.nextDouble() * 2.0 * Math.PI;
        private final double phase = random.nextDouble() * 2.0 * Math.PI;
        private final double frequency = 70.0 + random.nextDouble() * 650.0;
        private final double amplitude = 1.0 - random.nextDouble() * random.nextDouble();

        public double getDirectionX() { return Math.cos(angle); }
        public double getDirectionY() { return Math.sin(angle); }
        public double getPhase() { return phase; }
        public double getAmplitude() { return amplitude; }
        public double getFrequency() { return frequency; }
        public double getExponent() { return 1.0; }
    }
}
