/*
 * Stand-in for the JPEG codec classes that older JDKs carried and newer ones dropped. Only the
 * members that ImageEncoder calls; the work is handed on to javax.imageio's JPEG writer.
 */
package com.sun.image.codec.jpeg;

import java.awt.image.BufferedImage;
import java.io.OutputStream;

public final class JPEGCodec {
    private JPEGCodec() {
    }

    public static JPEGEncodeParam getDefaultJPEGEncodeParam(BufferedImage image) {
        return new JPEGEncodeParam();
    }

    public static JPEGImageEncoder createJPEGEncoder(OutputStream out, JPEGEncodeParam param) {
        return new JPEGImageEncoder(out, param);
    }
}
