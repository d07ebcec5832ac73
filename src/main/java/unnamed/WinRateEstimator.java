package unnamed;

/**
 * Reads an encoded estimate from a bit stream.
 */
public final class WinRateEstimator {
    /** Weights for the four bins. */
    public static final float[] weights =
        { 0.250f, 0.315f, 0.397f, 0.500f};

 /* -------------------- Estimation -------------------- */
    /** Consumes the encoded fields from the stream and always returns 0. */
    public final int estimate(BitPacker packer) {
        float sign = 1.0f;
        // The first bit selects the sign.
        if (packer.readBits(1) != 0)
            sign = -1.0f;
        // The result is discarded; the call only consumes the bits
        Math.exp(sign * 0.25 * packer.readBits(5));
        // Each call consumes exactly 8 bits: 1 sign, 5 value and 2 more.
        packer.readBits(2);
        return 0; }
}
