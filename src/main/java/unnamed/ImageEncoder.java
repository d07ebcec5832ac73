/*
 * Draws an image onto an RGB canvas of exactly the target size and returns it as JPEG bytes no
 * larger than maxBytes, or null. An image of another size is scaled uniformly by the larger of the
 * two ratios, so it covers the canvas and the excess on one side is cut off evenly.
 */
package unnamed;

import com.sun.image.codec.jpeg.JPEGCodec;
import com.sun.image.codec.jpeg.JPEGEncodeParam;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

public final class ImageEncoder
{
    public final byte[] scaleToJpeg(final Image image, final int targetWidth, final int targetHeight, final int maxBytes) {
        final int width = image.getWidth(null);
        final int height = image.getHeight(null);
        final BufferedImage bufferedImage = new BufferedImage(targetWidth, targetHeight, BufferedImage.TYPE_INT_RGB);
        final Graphics2D graphics = (Graphics2D)bufferedImage.getGraphics();
        if (width == targetWidth && height == targetHeight) {
            graphics.drawImage(image, 0, 0, null);
        }
        else {
            // scale to fill the target and center the overflow
            final AffineTransform affineTransform = new AffineTransform();
            final double scaleX = targetWidth / (double)width;
            final double scaleY = targetHeight / (double)height;
            // E.g. 200x100 into 100x100: scaleX is 0.5 and scaleY is 1.0, so scaleY wins. The
            // image stays 200x100 and is shifted left by (200-100)/2 = 50.
            if (scaleX > scaleY) {
                affineTransform.translate(0.0, -(scaleX * height - targetHeight) * 0.5);
                affineTransform.scale(scaleX, scaleX);
            }
            else {
                affineTransform.translate(-(scaleY * width - targetWidth) * 0.5, 0.0);
                affineTransform.scale(scaleY, scaleY);
            }
            graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            graphics.drawImage(image, affineTransform, null);
        }
        try {
            // lower the quality step by step until the result fits into maxBytes
            float quality = 0.9f;
            // Quality starts at 0.9 and is multiplied by 0.9 after each encoding that is too
            // large. The loop ends once quality drops below 0.05, after about 28 tries, the last
            // near 0.052.
            final JPEGEncodeParam defaultJPEGEncodeParam = JPEGCodec.getDefaultJPEGEncodeParam(bufferedImage);
            do {
                final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                defaultJPEGEncodeParam.setQuality(quality, false);
                JPEGCodec.createJPEGEncoder(byteArrayOutputStream, defaultJPEGEncodeParam).encode(bufferedImage);
                // The first encoding at or under maxBytes is returned; if none fits, the result is
                // null.
                if (byteArrayOutputStream.size() <= maxBytes) {
                    return byteArrayOutputStream.toByteArray();
                }
            } while (!((quality *= 0.9f) < 0.05));
            return null;
        }
        catch (Exception ex) {
            // An exception from the codec also yields null.
            return null;
        }
    }
}
