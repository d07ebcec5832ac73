/*
 * Stand-in (see JPEGCodec): the encoding quality, 0 to 1.
 */
package com.sun.image.codec.jpeg;

public final class JPEGEncodeParam {
    float quality = 0.75f;

    public void setQuality(float quality, boolean forceBaseline) {
        this.quality = quality;
    }
}
