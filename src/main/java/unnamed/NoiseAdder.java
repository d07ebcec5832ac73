package unnamed;

/**
 * Accumulates non-tonal components into the target and adds random noise.
 */
public final class NoiseAdder
    extends Codec
{
    /**
     * Apply inverse LPC filtering to the coefficients, accumulate the
     * resulting non-tonal components into the target.
     */
    public final void quantize(
        float[] coefficients, float[] cascade1, float[] cascade2,
        float[] cascade3, int filterOrder, int frameLength,
        float[] target, int targetOffset, float[] energyEnvelope,
        BitPacker out, int bandCount
    ) {
        // A fresh buffer per call; its length, not the array sizes, bounds every loop.
        float[] nonTonal = new float[frameLength];
        AdaptiveLpcFilter.applyInverseCascadeFilter(
            coefficients, 0, cascade1, cascade2, cascade3,
            nonTonal, frameLength, filterOrder
        );
        // and accumulate into the sum
        int i;
        // target needs at least targetOffset + frameLength entries.
        for (i = 0; i < frameLength; i++)
            target[targetOffset + i] += nonTonal[i];
        // Zeroing the input means a repeat call on the same array starts from silence.
        for (i = 0; i < frameLength; i++)
            coefficients[i] = 0; // input is now all 0
    }

    /**
     * Add random noise to the target.
     */
    public final void decodeNoise(
        float[] target, int offset, int frameLength, BitPacker out
    ) {
        int i;

        // Each sample changes by a uniform value in [-1.5, 1.5).
        for (i = 0; i < frameLength; i++)
            target[offset + i] +=
                (float)(3.0 * (Math.random() - 0.5));
    }
}
