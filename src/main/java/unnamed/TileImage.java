package unnamed;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.MemoryImageSource;
import java.util.Random;
import java.util.StringTokenizer;

import javax.swing.JComponent;
import javax.swing.UIManager;

/**
  * TileImage supplies a square board image, either with a generated wooden
  * grain texture or with a plain background color, optionally with
  * coordinate labels around the grid.
  *
  */
public final class TileImage {

    /**
     * Built once per class load from an unseeded Random, so the grain differs between runs but is
     * shared by every instance; 256 by 256 values, each 0 to 255.
     */
    private static final byte[][] noiseTable = generateNoise();
    private static final int[ ] palette = buildPalette();
    private static final Color background = new Color(251, 196, 103);

    private static final ReferenceMap cache = new ReferenceMap(true);

    /**
      * Get a {@code TileImage} instance.  Instances are cached, so this
      * method may return an existing instance if possible.
      *
      * @param comp the component used to create the images.
      * @param size one side of the square texture produced.
      * @param lines number of lines on the board for which the texture is
      *            destined.
      * @param labeled {@code true} iff the texture will be drawn with labels
      * @param textured {@code true} iff the texture will be produced with
      *            wooden grain.  If false, just produces a plain background
      *            color.
      * @return a {@code TileImage} instance
      */
    public static final TileImage getInstance(
        JComponent comp, int size, int lines,
        boolean labeled, boolean textured
    ) {
        // The component is not part of the key, so a cached image may have been created through a
        // different component.
        Object key = cacheKey(size, lines, labeled, textured);
        TileImage inst = (TileImage)cache.get(key);
        if(inst == null) {
            inst = new TileImage(comp, size, lines, labeled, textured);
            cache.put(key, inst);
        }
        return inst;
    }

    /** The size in pixels of one side of the square image */
    public final int size;
    private final int lines;
    private final boolean labeled, textured;

    /** Margin space in pixels around the actual grid */
    public final int margin;
    /** Size in pixels of one square cell of the grid */
    public final int cellSize;
    /** The actual image */
    public final Image image;

    private TileImage(
        JComponent comp, int size, int lines,
        final boolean labeled, boolean textured
    ) {
        // lines is not checked here: zero makes the cell size divide by zero, and more than 38
        // runs out of label tokens when labeled.
        if(size <= 0) throw new IllegalArgumentException();
        this.size = size;
        this.lines = lines;
        this.labeled = labeled;
        this.textured = textured;

        // Component.createImage returns null for a component that is not displayable, so comp must
        // be displayable.
        image = comp.createImage(size, size);
        Graphics2D g2 = (Graphics2D)image.getGraphics();
        if(this.textured) {
            Image tex = createTexture(comp, size);
            g2.drawImage(tex, 0,0, null);
            // The texture is only needed until it is copied into the image.
            tex.flush();
        } else {
            g2.setColor(background);
            g2.fillRect(0,0, size,size);
        }

        // If labels are drawn, measure the label fonts to figure out the size
        // of the grid
        if(labeled) {
            Font f = UIManager.getFont("Label.font").deriveFont(Font.BOLD);
            g2.setColor(Color.black);
            g2.setFont(f);
            g2.setRenderingHint(
                RenderingHints.KEY_TEXT_ANTIALIASING,
                RenderingHints.VALUE_TEXT_ANTIALIAS_ON
            );
            g2.setRenderingHint(
                RenderingHints.KEY_FRACTIONALMETRICS,
                RenderingHints.VALUE_FRACTIONALMETRICS_ON
            );
            FontRenderContext frc = g2.getFontRenderContext();

            // ma and md are the largest ascent and descent of the column letters; m2 is the widest
            // row number.
            float ma = 0, md = 0, m2 = 0;
            StringTokenizer st1 = new StringTokenizer(
                "A B C D E F G H J K L M N O P Q R S T U V W X " +
                "Y Z AA BB CC DD EE FF GG HH JJ KK LL MM NN"
            );
            StringTokenizer st2 = new StringTokenizer(
                "1 2 3 4 5 6 7 8 9 10 11 12 13 14 15 16 17 18 " +
                "19 20 21 22 23 24 25 26 27 28 29 30 31 32 33 34 35 36 37 38"
            );
            for(int i = 0; i < lines; i++) {
                float k;
                Rectangle2D bs;
                bs = f.getStringBounds(st1.nextToken(), frc);
                k = -(float)bs.getMinY();
                // The i == 0 test lets the first label set the value even when it is negative.
                if(i == 0 || k > ma) ma = k;
                k = (float)bs.getMaxY();
                if(i == 0 || k > md) md = k;
                bs = f.getStringBounds(st2.nextToken(), frc);
                k = (float)(bs.getMaxX() - bs.getMinX());
                if(k > m2) m2 = k;
            }
            // Each label slot is square, at least as wide as the letters are tall.
            if(m2 <= ma + md) m2 = ma + md;

            cellSize = (size - 2 * ((int)Math.ceil(m2) + 2)) / lines;
            margin = (size - cellSize * lines) / 2;
            // This baseline centres the letter box in the margin: top yOff - ma and bottom yOff +
            // md average to margin / 2.
            float yOff = 0.5f * (margin + ma - md);
            // Fresh tokenizers, because the measuring pass used up the first two.
            StringTokenizer stk1 = new StringTokenizer(
                "A B C D E F G H J K L M N O P Q R S T U V W X " +
                "Y Z AA BB CC DD EE FF GG HH JJ KK LL MM NN"
            );
            StringTokenizer stk2 = new StringTokenizer(
                "1 2 3 4 5 6 7 8 9 10 11 12 13 14 15 16 17 18 " +
                "19 20 21 22 23 24 25 26 27 28 29 30 31 32 33 34 35 36 37 38"
            );
            for(int i = 0; i < lines; i++) {
                float x, y;

                String s = stk1.nextToken();
                Rectangle2D bs = f.getStringBounds(s, frc);
                // Centres the letter on column i using its own bounds, so narrow and wide letters
                // line up.
                x = margin + (i + 0.5f) * cellSize -
                    0.5f * (float)(bs.getMaxX() + bs.getMinX());
                g2.drawString(s, x, yOff);
                g2.drawString(s, x, size - margin + yOff);

                s = stk2.nextToken();
                bs = f.getStringBounds(s, frc);
                // Numbers count up from the bottom row; the vertical centring uses the letters'
                // ascent and descent.
                y = margin + (lines - i - 0.5f) * cellSize + 0.5f * (ma - md);
                x = 0.5f * (margin - (float)(bs.getMaxX() + bs.getMinX()));
                g2.drawString(s, x, y);
                g2.drawString(s, size - margin + x, y);
            }
        } else {
            cellSize = (size - 4) / lines;
            margin = (size - cellSize * lines) / 2;
        }
        g2.dispose();
    }

    /**
      * {@inheritDoc}
      */
    public final int hashCode() {
        // Uses the same four fields as equals, so equal instances hash alike.
        return (size << 8) ^ (lines << 2) ^ (labeled ? 2 : 0) ^
        (textured ? 1 : 0);
    }

    /**
      * {@inheritDoc}
      */
    public final boolean equals(Object o2) {
        TileImage ti2;

        if(o2 == null) return false;
        if(o2 instanceof TileImage == false) return false;
        ti2 = (TileImage)o2;
        return lines == ti2.lines && size == ti2.size &&
            labeled == ti2.labeled && textured == ti2.textured;
    }

    /**
     * Maps the noise table onto size by size opaque pixels through the wood palette.
     */
    private static Image createTexture(JComponent comp, int size) {
        int[] data = new int[size * size];
        int z, x, y, ta;
        int g0, g1, dx0, dt0, x0, x1, y0, err, t0, t1;
        int i = 0;

        // Larger images use a bigger shift so the grain stays in range
        z = 4; ta = 2;
        // Example: size 2000 stops at z 8, ta 3, since 3200 is no longer below 2000.
        while(z * 400 < size) {
            z += z;
            ta++;
        }

        // Spreads the 256 noise columns over size pixels. Example: size 100 gives dx0 2, dt0 56;
        // the extra steps add 56, for 256 in all.
        dx0 = 256 / size;
        dt0 = 256 - dx0 * size;
        for(y = 0; y < size; y++) {
            // Row of the noise table, 0 to 255.
            y0 = y * 256 / size;
            x0 = 0;
            err = 1 - size;
            for(x = 0; x < size; ++x) {
                // Step through the noise table columns, spreading the
                // remainder evenly over the row
                x1 = x0 + dx0;
                err += dt0;
                if(err > 0) {
                    x1++;
                    err -= size;
                }
                g0 = noiseTable[x0][y0] & 0xff;
                // x1 reaches 256 on the last pixel, so it wraps to column 0.
                g1 = noiseTable[x1 & 0xff][y0] & 0xff;
                t0 = ((x << 8) + (g0 << (ta + 2))) >> ta & 0xff;
                t1 = ((x << 8) + 128 + (g0 << (ta + 1)) + (g1 << (ta + 1))) >> ta & 0xff;
                data[i++] = palette[(t0 + t1) >> 1];
                x0 = x1;
            }
        }
        return comp.createImage(new MemoryImageSource(
            size, size, data, 0, size
        ));
    }

    private static byte[][] generateNoise() {
        byte[][] a;
        int[ ][ ] b;
        int x, y, m, n, t;
        double z;
        Random random = new Random();

        b = new int[256][257];
        z = 750.0 * 256.0;
        x = random.nextInt(0x02000001) - 0x01000000;
        n = 128;
        b[0][0] = x;
        while(n > 0) {
            diamondStep(b, n, (int)z, random);
            // The amplitude shrinks by 0.7 at each half step; the floor of 1 keeps a jitter of
            // plus or minus 1.
            z *= 0.7;
            if(z < 1.0) z = 1.0;
            squareStep(b, n, (int)z, random);
            z *= 0.7;
            if(z < 1.0) z = 1.0;
            n /= 2;
        }
        // Going from high m to low m copies rows 0 to 32 to every eighth row before any source is
        // overwritten; row 256 needs the 257th slot.
        for(m = 32; m >= 0; --m)
        for(x = 0; x < 256; ++x) b[x][m << 3] = b[x][m];
        // Fills the rows between the copies from their neighbours, which stretches the grain
        // eightfold along the second index.
        for(n = 4; n > 0; n >>= 1) hexStep(b, n, 1, random);
        a = new byte[256][256];
        for(x = 0; x < 256; ++x)
        for(y = 0; y < 256; ++y) {
            // Takes 9 bits and folds values above 255 back, e.g. 300 becomes 211, so wrapping
            // leaves no hard edge.
            t = (b[y][x] >> 8) & ((256 << 1) - 1);
            if(t > 255) t = (256 << 1) - 1 - t;
            a[y][x] = (byte)t;
        }
        return a;
    }

    /**
     * Points with both coordinates odd multiples of n get the mean of their four diagonal
     * neighbours plus jitter in [-z, z]; indexes wrap at 256, so the pattern tiles.
     */
    private static void diamondStep(final int[][] data, int n, int z, Random r) {
        int a, x, y;

        for(x = 0; x < 256; x += n)
        for(y = 0; y < 256; y += n)
            if((x & n) != 0 && (y & n) != 0) {
                a = data[x - n][y - n];
                a += data[x - n][(y + n) & 0xff];
                a += data[(x + n) & 0xff][y - n];
                a += data[(x + n) & 0xff][(y + n) & 0xff];
                a /= 4;
                a += r.nextInt((z << 1) + 1) - z;
                data[x][y] = a;
            }
    }

    /**
     * Points with exactly one coordinate an odd multiple of n take the mean of their four wrapped
     * neighbours plus jitter.
     */
    private static void squareStep(final int[][] data, int n, int z, Random r) {
        int a, x, y;

        for(x = 0; x < 256; x += n)
        for(y = 0; y < 256; y += n)
            if((x & n) != (y & n)) {
                a = data[(x - n) & 0xff][y];
                a += data[x][(y + n) & 0xff];
                a += data[(x + n) & 0xff][y];
                a += data[x][(y - n) & 0xff];
                a /= 4;
                a += r.nextInt((z << 1) + 1) - z;
                data[x][y] = a;
            }
    }

    /**
     * y + n is not wrapped and reaches 256, which relies on the extra column of the noise array.
     */
    private static void hexStep(final int[][] data, int n, int z, Random r) {
        int a, x, y;

        for(x = 0; x < 256; ++x)
        for(y = n; y < 256; y += n << 1) {
            a = data[(x - 1) & 0xff][y - n];
            a += data[x][y - n];
            a += data[(x + 1) & 0xff][y - n];
            a += data[(x - 1) & 0xff][y + n];
            a += data[x][y + n];
            a += data[(x + 1) & 0xff][y + n];
            a /= 6;
            a += r.nextInt((z << 1) + 1) - z;
            data[x][y] = a;
        }
    }

    // Blends linearly from the light wood color to the dark one
    private static int[] buildPalette() {
        int[ ] t = new int[256];
        int i, f, z, p, q, r;

        for(i = 0; i < 256; ++i) {
            z = i * 255;
            f = 65025 - z;
            r = (234 * f + 204 * z + 32512) / 65025;
            q = (190 * f + 165 * z + 32512) / 65025;
            p = (96 * f + 87 * z + 32512) / 65025;
            t[i] = 0xff000000 | r << 16 | q << 8 | p;
        }
        return t;
    }

    /**
      * Figure what is the size of labels on a grid with a given number of
      * lines.
      *
      * @param lines number of grid lines
      * @return size of a label in pixels
      */
    public static final int labelSize(final int lines) {
        // Same reserve rule as the constructor, ceil of the largest label size plus 2, measured
        // without a component; more than 38 lines runs out of tokens.
        Font f = UIManager.getFont("Label.font").deriveFont(Font.BOLD);
        StringTokenizer st1, st2;
        int i;
        double z, m;
        st1 = new StringTokenizer(
            "A B C D E F G H J K L M N O P Q R S T U V W " +
            "X Y Z AA BB CC DD EE FF GG HH JJ KK LL MM NN"
        );
        st2 = new StringTokenizer(
            "1 2 3 4 5 6 7 8 9 10 11 12 13 14 15 16 17 18 " +
            "19 20 21 22 23 24 25 26 27 28 29 30 31 32 33 34 35 36 37 38"
        );
        FontRenderContext frc = new FontRenderContext(
            new AffineTransform(), true, true
        );
        m = 0.0;
        for(i = 0; i < lines; i++) {
            z = f.getStringBounds(st1.nextToken(), frc).getHeight();
            if(z > m) m = z;
            z = f.getStringBounds(st2.nextToken(), frc).getWidth();
            if(z > m) m = z;
        }
        return (int)Math.ceil(m) + 2;
    }

    public static final Object cacheKey(
        int size, int lines, boolean labeled, boolean textured
    ) {
        // Size goes in the low word and lines in the high word, with flags at bits 31 and 63; keys
        // are distinct only while both numbers are non-negative.
        long l = (long)size | ((long)lines << 32L);
        if(labeled) l |= 0x80000000L;
        if(textured) l |= 0x8000000000000000L;
        return new Long(l);
    }

}
