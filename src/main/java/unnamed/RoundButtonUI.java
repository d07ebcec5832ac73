/*
 * Paints plain JButtons as rounded pill shapes by tiling pre-rendered images in place of the Metal
 * background. createUI hands one shared instance to components whose class is exactly JButton.
 * installUI turns off opacity and the border, and getPreferredSize widens the size so the rounded
 * ends fit. On each update the corner radius comes from the component's height, and the image set
 * for that radius and pressed state is built on first use by cacheButtonImages. That method
 * renders a shaded disc through DigitFont sampling and cuts it into corners and 64-pixel edge
 * strips. The static caches are shared by every button and filled lazily during painting.
 */
package unnamed;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import javax.swing.ButtonModel;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.metal.MetalButtonUI;

public final class RoundButtonUI extends MetalButtonUI
{
    /**
     * Returned by createUI for every plain JButton, so all of them share this one delegate.
     */
    private static final RoundButtonUI instance = new RoundButtonUI();
    
    /**
     * Image sets indexed by radius: slots 1..12 hold the normal look and radius + 12 (13..24) the
     * pressed look, each with the eight images laid out by createButtonImages; slots 0 and 25 stay
     * null.
     */
    private static final BufferedImage[][] imageCache = new BufferedImage[26][];
    /**
     * Extra width added by getPreferredSize, indexed by half the padded height (1..12); index 0
     * stays 0.
     */
    private static final int[] cornerOffsets = new int[13];
    
    /**
     * Scratch output of createButtonImages: the flat gray sampled at the disc centre, read back by
     * cacheButtonImages right after each call.
     */
    private static Color normalColor;
    /**
     * The same gray scaled to 75%, set together with normalColor.
     */
    private static Color pressedColor;
    /**
     * Interior fill colors, indexed like imageCache, used by update for the middle area that no
     * edge strip covers.
     */
    private static final Color[] fillColors = new Color[26];
    
    static {
        for (int i = 1; i <= 12; i += 1) {
            // Since i*i - (i-2)*(i-2) equals 4i - 4, each entry is 2i - floor(2*sqrt(4i - 4)); for
            // example i = 2 gives 0, i = 10 gives 20 - 12 = 8 and i = 12 gives 24 - 13 = 11.
            cornerOffsets[i] = i * 2 - (int) (2.0 * Math.sqrt((i * i) - ((i - 2) * (i - 2))));
        }
    }
    
    /**
     * Builds both image sets for one radius and records their fill colors. The pressed set is
     * built with its own new random shading, so its fill must come from pressedColor as left by
     * the second call, not the first.
     */
    private static void cacheButtonImages(
        int buttonRadius
    ) {
        imageCache[buttonRadius
            + 0
        ] = createButtonImages(
            buttonRadius,
            false
        );
        fillColors[buttonRadius] = normalColor;
        imageCache[buttonRadius
            + 12
        ] = createButtonImages(
            buttonRadius,
            true
        );
        fillColors[buttonRadius + 12] = pressedColor;
    }
    
    
    
    
    /**
     *    Creates the four corner images and four edge images of a round button with
     *    the given radius, darkened for the pressed state.
     */
    private static BufferedImage[] createButtonImages(
        final int
            size,
        boolean dark
    ) {
        // Slots 0-3 are the top-left, top-right, bottom-left and bottom-right corners (size x
        // size, with alpha); 4 and 5 are the top and bottom strips (64 wide); 6 and 7 are the left
        // and right strips (64 tall). The strips are fully covered, so they are plain RGB.
        final BufferedImage[]
            buttonImages = new BufferedImage[
                8
            ];
        for (int i = 0; i < 4; i += 1) {
            buttonImages[i] = new BufferedImage(
                size,
                size,
                BufferedImage.TYPE_INT_ARGB
            );
        }
        for (int i = 4; i < 6; i += 1) {
            buttonImages[i] = new BufferedImage(
                64,
                size,
                BufferedImage.TYPE_INT_RGB
            );
        }
        for (int i = 6; i < 8; i += 1) {
            buttonImages[i] = new BufferedImage(
                size,
                64,
                BufferedImage.TYPE_INT_RGB
            );
        }
        // Whole disc of diameter 2*size, rendered once here and then cut into the four corners.
        final BufferedImage
            buttonDetail = new BufferedImage(
                size * 2,
                size * 2,
                BufferedImage.TYPE_INT_ARGB
            );
        // Shading parameters for the DigitFont sampling calls; each call to this method draws a
        // new random direction, frequency and amplitude from DigitFont.random().
        DigitFont.Shade shading
            = new DigitFont.Shade() {
        
                    private final double directionX;
                    private final double directionY;
                    private final double scale;
                    private final double phase;
                    private final double exponent;
                    private final double frequency;
                    private final double amplitude;
                
                
                    { {
                        // With the constant zero inputs below, minScale and maxScale both come out
                        // 0 and neither clamp applies, so scale and phase end up 0 whatever is
                        // drawn; the draws still advance DigitFont's generator.
                        double minScale, maxScale;
                        minScale = 0 / 20.0;
                        if (
                            0 > 0
                            && minScale < 2.5
                        ) minScale = 2.5;
                        maxScale = 0 / 5.0;
                        if (
                            0 > 0
                            && maxScale < 4.0
                        ) maxScale = 4.0;
                        // A random angle in [0, 2π) is turned into a unit direction vector.
                        double alpha = DigitFont.random().nextDouble() * 2.0 * Math.PI;
                        this.directionX = Math.cos(alpha);
                        this.directionY = Math.sin(alpha);
                        this.scale = minScale
                            + DigitFont.random().nextDouble()
                                * (maxScale - minScale);
                        this.phase = DigitFont.random().nextDouble() * this.scale
                            + (0 * 3.0);
                    } {
                        // The constant test always holds, so exponent is 1.0 and no random value
                        // is drawn for it.
                        if (0 == 0) {
                            this.exponent = 1.0;
                        } else
                            this.exponent = 1.5
                                + DigitFont.random().nextDouble()
                                    * 4.0;
                        // Frequency falls in [70, 720); amplitude is 1 minus the product of two
                        // uniform draws, so it lies in (0, 1].
                        this.frequency = 70.0
                            + DigitFont.random().nextDouble()
                                * 650.0;
                        this.amplitude = 1.0
                            - DigitFont.random().nextDouble()
                                * DigitFont.random().nextDouble();
                    } }
                
                
                    
                    public final double getDirectionX() { return this.directionX; }
                    public final double getDirectionY() { return this.directionY; }
                    public final double getPhase() { return this.phase; }
                    public final double getAmplitude() { return this.amplitude; }
                    public final double getScale() { return this.scale; }
                    public final double getFrequency() { return this.frequency; }
                    public final double getExponent() { return this.exponent; }
                };
        // The shade at the point (size, size), the centre of a disc of diameter 2*size, sets the
        // flat interior fill.
        float averageShade = (float)
            DigitFont.sampleShade(
                size * 2,
                (double) size,
                (double) size,
                shading
            ) / 256;
        // normalColor and pressedColor are overwritten on each call, so cacheButtonImages copies
        // them into fillColors for the slot just created. Dividing
        // by 256 maps a shade in 0..255 into the 0..1 range that Color's float constructor
        // requires.
        normalColor = new Color(
            averageShade,
            averageShade,
            averageShade
        );
        pressedColor = new Color(
            averageShade * 0.75f,
            averageShade * 0.75f,
            averageShade * 0.75f
        );
        
        // Each row y of the disc yields one line of edge-strip shading and one row of the detail
        // image.
        for (int y = 0; y < (size * 2); y += 1) {
            // Averages two samples a quarter pixel above and below the row centre on the vertical
            // centre line of a disc of diameter 2*size - 1, giving the cross-section profile that
            // the strips repeat along their length.
            int
                average =
                    (int) (
                        0.5
                        * (
                            DigitFont.sampleShade(
                                (size * 2) - 1,
                                size
                                    - 0.5,
                                y
                                    - 0.25,
                                shading
                            ) + 
                            DigitFont.sampleShade(
                                (size * 2) - 1,
                                size
                                    - 0.5,
                                y
                                    + 0.25,
                                shading
                            )
                        )
                    )
                ;
            // Pressed sets scale the shade by 3/4 with integer division; for example 200 becomes
            // 150.
            if (
                dark
            ) average =
                average * 3
                    / 4;
            // Gray is packed as 0xRRGGBB with equal channels. To halve the outermost rows, the
            // value is shifted right and masked with ~0x808080, which drops the bit each channel
            // would pass into the one below, so each channel is halved on its own.
            int rgb = average << 16
                | average << 8
                | average;
            // Outermost rows are drawn at half brightness.
            if (
                y == 0
                || y == (size * 2) - 1
            ) rgb = (
                rgb >> 1
            ) & ~0x808080;
            // Rows of the top half (y < size) become rows of the top strip and columns of the left
            // strip; rows of the bottom half go to the bottom and right strips at y - size. The
            // side strips therefore carry the same profile, transposed.
            for (int i = 0; i < 64; i += 1) {
                if (y < size) {
                    buttonImages[4
                        + 0
                    ].setRGB(
                        i,
                        y,
                        rgb
                    );
                    buttonImages[4
                        + 2
                    ].setRGB(
                        y,
                        i,
                        rgb
                    );
                } else {
                    buttonImages[4
                        + 1
                    ].setRGB(
                        i,
                        (y - size),
                        rgb
                    );
                    buttonImages[4
                        + 3
                    ].setRGB(
                        (y - size),
                        i,
                        rgb
                    );
                }
            }
            for (int x = 0; x < (size * 2); x += 1) {
                int pixel;
                // Full-color pixel for the detail image; the pressed look keeps only its low
                // (blue) byte, scales it by 3/4 and writes it back as gray.
                pixel = DigitFont.samplePixel(
                    size * 2,
                    x,
                    y,
                    shading
                );
                if (
                    dark
                ) {
                    int shade = (pixel & 255) * 3
                        / 4;
                    pixel = shade << 16
                        | shade << 8
                        | shade;
                }
                // Every pixel starts fully opaque; the area outside the circle is made transparent
                // below.
                buttonDetail.setRGB(
                    x,
                    y,
                    0xff000000 | pixel
                );
            }
        }
        {
            Graphics2D g;
            Shape shape;
            // Quality and antialiasing hints give the rim and the cut-off outside a smooth edge,
            // so the corners blend with whatever shows behind the non-opaque button.
            g = buttonDetail.createGraphics();
            g.setRenderingHint(
                RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON
            );
            g.setRenderingHint(
                RenderingHints.KEY_STROKE_CONTROL,
                RenderingHints.VALUE_STROKE_PURE
            );
            g.setRenderingHint(
                RenderingHints.KEY_COLOR_RENDERING,
                RenderingHints.VALUE_COLOR_RENDER_QUALITY
            );
            g.setRenderingHint(
                RenderingHints.KEY_ALPHA_INTERPOLATION,
                RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY
            );
            shape = new Rectangle2D.Double(
                0.0,
                0.0,
                size * 2,
                size * 2
            );
            Area area;
            // The square minus a circle inset by half a pixel: filling it black leaves a thin dark
            // rim along the disc's edge, and it also blackens the outside corners.
            area = new Area(shape);
            area.subtract(new Area(
                new Ellipse2D.Double(
                    0.5,
                    0.5,
                    (size * 2) - 1,
                    (size * 2) - 1
                )
            ));
            g.setColor(Color.black);
            g.fill(area);
            // The CLEAR composite sets covered pixels fully transparent; subtracting the full-size
            // circle here keeps the black rim between the two circles and wipes everything outside
            // it.
            g.setComposite(AlphaComposite.getInstance(
                AlphaComposite.CLEAR
            ));
            area = new Area(shape);
            area.subtract(new Area(
                new Ellipse2D.Double(
                    0.0,
                    0.0,
                    size * 2,
                    size * 2
                )
            ));
            g.fill(area);
        } {
            // Splits the disc into quadrants: image 0 gets the top-left, 1 the top-right, 2 the
            // bottom-left and 3 the bottom-right, which matches where update places each corner.
            for (int y = 0; y < size; y += 1) {
                for (int x = 0; x < size; x += 1) {
                    buttonImages[0].setRGB(
                        x,
                        y,
                        buttonDetail.getRGB(
                            x,
                            y
                        )
                    );
                    buttonImages[1].setRGB(
                        x,
                        y,
                        buttonDetail.getRGB(
                            x + size,
                            y
                        )
                    );
                    buttonImages[2].setRGB(
                        x,
                        y,
                        buttonDetail.getRGB(
                            x,
                            y + size
                        )
                    );
                    buttonImages[3].setRGB(
                        x,
                        y,
                        buttonDetail.getRGB(
                            x + size,
                            y + size
                        )
                    );
                }
            }
        } {
            // Releases resources held by the temporary disc image, which is not used once its
            // quadrants are copied.
            buttonDetail.flush();
        }
        return buttonImages;
    }
    
    
    /**
     *    Prevents outside creation of button UI instances.
     */
    private RoundButtonUI(
        
    ) {
        super();
    }
    
    /**
     *    Returns the shared round button UI for plain JButtons, and the default
     *    Metal button UI for any other component.
     */
    public static final ComponentUI createUI(
        final javax.swing.JComponent
            component
    ) {
        // The class is compared exactly, so JButton subclasses get the default Metal UI.
        // buttonClass is loaded on the first call and reused after that.
        return (
            component.getClass()
                ==
                (
                    buttonClass
                       == null
                        ? (
                            buttonClass = loadClass("javax.swing.JButton")
                        )
                        : buttonClass
                )
        ) ? instance
            : MetalButtonUI.createUI(
                component
            );
    }
    
    public final void installUI(
        final javax.swing.JComponent
            component
    ) {
        super.installUI(
            component
        );
        // Non-opaque, so the transparent corners of the round images show the parent behind the
        // button; with no border, the painted rim is the only outline.
        component.setOpaque(
            false
        );
        component.setBorder(
            null
        );
    }
    
    public final Dimension getMinimumSize(
        final javax.swing.JComponent
            component
    ) {
        // Minimum equals preferred, so layouts cannot shrink the button below the size its rounded
        // ends need.
        return this.getPreferredSize(
            component
        );
    }
    
    public final Dimension getPreferredSize(
        final javax.swing.JComponent
            component
    ) {
        // The superclass size is padded by 5 in each direction before the shape rules below apply.
        Dimension preferred,
                  dim;
        // dim and preferred are the same object, so the Dimension returned by the superclass is
        // changed in place.
        preferred = super.getPreferredSize(
            component
        );
        
        (dim = preferred).height +=
            5;
        dim.width +=
            5;
        // A button no wider than tall becomes square; for example 20x30 after padding becomes
        // 30x30.
        if (
            dim.width
                <=
            dim.height
        ) {
            dim.width =
                dim.height;
            return dim;
        } else;
        // A wider button gains extra width from cornerOffsets indexed by half its height, capped
        // at index 12 above 25 pixels. For example 60x20 pads to 65x25 and gains cornerOffsets[12]
        // = 11, giving 76x25; a padded height of 21 gains cornerOffsets[10] = 8.
        if (
            dim.height
                <=
            25
        ) dim.width +=
            cornerOffsets[
                dim.height
                    >> 1
            ];
        else
            dim.width +=
                cornerOffsets[
                    12
                ];
        return dim;
    }
    
    /**
     *    Does nothing; the pressed look is painted in update.
     */
    public final void paintButtonPressed(
        Graphics g,
        final javax.swing.AbstractButton
            button
    ) { }
    
    /**
     *    Paints the rounded background from the cached corner and edge images, then
     *    the button content.
     */
    public final void update(
        Graphics g,
        final javax.swing.JComponent
            component
    ) {
        int x, y, width, fullHeight, height, radius, buttonState;
        x = 0;
        y = 0;
        width = component.getWidth();
        height = fullHeight = component.getHeight();
        if (
            height > width
        ) {
            // A taller-than-wide component is drawn as a width-sized square centred vertically;
            // for example 40x60 draws at y = 10 with height 40.
            height = width;
            y = (fullHeight
                - width)
                    >> 1;
        }
        // The radius is half the drawn height, capped at 12 to match the largest cached set;
        // height 25 gives 12, height 9 gives 4. Since the drawn height never exceeds the width,
        // both sides are at least 2*radius.
        radius = height >> 1;
        if (
            radius > 12
        ) radius = 12;
        ButtonModel model;
        model = ((javax.swing.AbstractButton) component).getModel();
        // The pressed look is used only while the model is both armed and pressed, so dragging off
        // a held button shows the normal look.
        buttonState = model.isArmed()
            && model.isPressed()
                ? 1
                : 0;
        // When the drawn height is below 2 pixels the radius is 0 and nothing is painted, the
        // content included.
        if (
            radius > 0
        ) {
            // Both sets for a radius are built together, so checking the normal slot is enough.
            if (
                imageCache[
                    radius
                ] == null
            )  cacheButtonImages(
                radius
            );
            final BufferedImage[]
                imageSet = imageCache[
                    radius
                        + (
                            buttonState != 0
                                ? 12
                                : 0
                        )
                ];
            // Each corner image is radius x radius and sits flush with one corner of the drawn
            // box.
            g.drawImage(
                imageSet[
                    0
                        + 0
                ],
                x
                    + 0,
                y
                    + 0,
                null
            );
            g.drawImage(
                imageSet[
                    0
                        + 1
                ],
                x
                    + width
                    - radius,
                y
                    + 0,
                null
            );
            g.drawImage(
                imageSet[
                    0
                        + 2
                ],
                x
                    + 0,
                y
                    + height
                    - radius,
                null
            );
            g.drawImage(
                imageSet[
                    0
                        + 3
                ],
                x
                    + width
                    - radius,
                y
                    + height
                    - radius,
                null
            ); {
                // The clip is saved so each strip pass can narrow it and restore it before the
                // next pass.
                final Shape
                    clip = g.getClip();
                if (
                    width
                        >
                    (
                        radius
                          << 1
                    )
                ) {
                    // Clipping to the span between the corners stops the last 64-pixel tile from
                    // running over the right-hand corners. For example, width 150 with radius 12
                    // draws tiles at 12 and 76, and the clip cuts them off at 138.
                    g.clipRect(
                        x
                            + radius,
                        y
                            + 0,
                        width
                            - (
                                radius
                                    <<
                                1
                            ),
                        height
                    );
                    for (
                        int offset = radius;
                        offset < width
                            - radius;
                        offset += 64
                    ) {
                        g.drawImage(
                            imageSet[
                                4
                            ],
                            x
                                + offset,
                            y
                                + 0,
                            null
                        );
                        g.drawImage(
                            imageSet[
                                5
                            ],
                            x
                                + offset,
                            y
                                + height
                                - radius,
                            null
                        );
                    }
                    g.setClip(
                        clip
                    );
                } else;
                // When the height equals 2*radius (even heights up to 24) the top and bottom
                // strips already meet, so the side strips and the interior fill are skipped; an
                // odd height such as 21 leaves a 1-pixel band.
                if (
                    height
                        >
                    (
                        radius
                          << 1
                    )
                ) {
                    g.clipRect(
                        x
                            + 0,
                        y
                            + radius,
                        width,
                        height
                            - (
                                radius
                                  << 1
                            )
                    );
                    for (
                        int offset = radius;
                        offset < height
                            - radius;
                        offset += 64
                    ) {
                        g.drawImage(
                            imageSet[
                                6
                            ],
                            x
                                + 0,
                            y
                                + offset,
                            null
                        );
                        g.drawImage(
                            imageSet[
                                7
                            ],
                            x
                                + width
                                - radius,
                            y
                                + offset,
                            null
                        );
                    }
                    g.setClip(
                        clip
                    );
                    if (
                        width
                            >
                        (
                            radius
                              << 1
                        )
                    ) {
                        // The interior rectangle between all four strips gets the flat fill for
                        // this radius and state instead of tiled shading.
                        g.setColor(
                            fillColors[
                                radius
                                    + (
                                        buttonState != 0
                                            ? 12
                                            : 0
                                    )
                            ]
                        );
                        g.fillRect(
                            x
                                + radius,
                            y
                                + radius,
                            width
                                - (
                                    radius
                                      << 1
                                ),
                            height
                                - (
                                    radius
                                      << 1
                                )
                        );
                    }
                }
            }
            // Content such as the text and icon is painted over the background by the inherited
            // paint.
            paint(
                g,
                component
            );
        }
    }
    
    /**
     *    Cached JButton class.
     */
    public static Class buttonClass;
    
    /**
     *    Utility method to get a class from a classname.
     */
    public static final Class loadClass(
        final String
            classname
    ) {
        try {
            // A missing class is rethrown as NoClassDefFoundError with the original message, so
            // callers handle no checked exception.
            return Class.forName(
                classname
            );
        } catch (ClassNotFoundException
            ex
        ) {
            throw new NoClassDefFoundError(
                ex.getMessage()
            );
        }
    }
}
