/*
 * Base for speech codec search strategies: subclasses supply quantize and searchGain, while two
 * static helpers compute dot products and pick the best pitch lags. select_pitch_marks ranks
 * candidate lags by normalized correlation, using dotProduct for the correlations and energies,
 * and writes the winners in descending score order.
 */
package unnamed;

public abstract class SpeechCodec
{
    public abstract int quantize(float[] target, float[] signal, int signalOffset,
            float[] coeffs, float[] weights1, float[] weights2, float[] excitation,
            int excitationOffset, int start, int end, float coefficient, int order, int length, BitPacker bits,
            float[] excitation2, int excitation2Offset, float[] response, int complexity);
    
    public abstract int searchGain(final float[] excitation, final int offset,
            final int start, final float coefficient, final int length, final float[] gains,
            final BitPacker bits, final int count, final int frameOffset, final float previousGain);
    
    // Unrolled by four; length is expected to be a multiple of 4.
    public static final float dotProduct(
            final float[] src1, final int offset1,
            final float[] src2, final int offset2, 
            final int length)
    {
        // The four separate sums can round differently from a single running sum. Example: with
        // length 8, a collects products 0 and 4, b collects 1 and 5, and so on.
        float a = 0.0F;
        float b = 0.0F;
        float c = 0.0F;
        float d = 0.0F;
        for (int i = 0; i < length; i += 4) {
            a += src1[offset1 + i] * src2[offset2 + i];
            b += src1[offset1 + i + 1] * src2[offset2 + i + 1];
            c += src1[offset1 + i + 2] * src2[offset2 + i + 2];
            d += src1[offset1 + i + 3] * src2[offset2 + i + 3];
        }
        return a + b + c + d;
    }
    
    // Keeps the best count lags between start and end by normalized correlation, with their gains.
    public static final void select_pitch_marks(
            final float[] signal, final int offset, final int start, final int end,
            final int length, final int[] pitches, final float[] gains,
            final int count)
    {
        // MG holds the kept scores in descending order; -1 lets any nonnegative score fill an
        // empty slot. count must be at least 1.
        final float[] MG = new float[count];
        final float[] c = new float[end - start + 1];
        final float[] ss = new float[end - start + 2];
        final float[] maxsh = new float[end - start + 1];
        for (int q = 0; q < count; ++q) {
            MG[q] = -1.0f;
            gains[q] = 0.0f;
        }
        // ss[k] is the energy of the length-sample window lagged by start+k; st is the energy of
        // the current window.
        ss[0] = dotProduct(signal, offset - start, signal, offset - start, length);
        final float st = dotProduct(signal, offset, signal, offset, length);
        for (int j = start; j <= end; ++j) {
            // Moving the lag one step earlier adds the sample entering the window and drops the
            // one leaving it; the caller must provide at least end+1 samples before offset.
            // Negative results from float drift are clamped to zero.
            ss[j - start + 1] = ss[j - start] + signal[offset - j - 1] * signal[offset - j - 1] - signal[offset - j + length - 1] * signal[offset - j + length - 1];
            if (ss[j - start + 1] < 0.0f) {
                ss[j - start + 1] = 0.0f;
            }
        }
        for (int j = start; j <= end; ++j) {
            maxsh[j - start] = 0.0f;
            c[j - start] = 0.0f;
        }
        for (int j = start; j <= end; ++j) {
            c[j - start] = dotProduct(signal, offset, signal, offset - j, length);
            // The score is squared correlation over energy plus one, so only the correlation's
            // magnitude counts for ranking.
            maxsh[j - start] = c[j - start] * c[j - start] / (ss[j - start] + 1.0f);
        }
        for (int j = start; j <= end; ++j) {
            if (maxsh[j - start] > MG[count - 1]) {
                // The gain is the smaller of c/(ss+10) and c over the geometric mean of both
                // energies each plus 10, clamped at zero, so a negative correlation gets gain 0.
                final float mon1 = c[j - start] / (ss[j - start] + 10.0f);
                float mon2 = (float)Math.sqrt(mon1 * c[j - start] / (st + 10.0f));
                if (mon2 > mon1) {
                    mon2 = mon1;
                }
                if (mon2 < 0.0f) {
                    mon2 = 0.0f;
                }
                // The first slot with a smaller score takes the new lag and the lower entries
                // shift down one, dropping the last; slots that are never filled keep gain 0 and
                // their pitch values untouched.
                for (int kk = 0; kk < count; ++kk) {
                    if (maxsh[j - start] > MG[kk]) {
                        for (int qq = count - 1; qq > kk; --qq) {
                            MG[qq] = MG[qq - 1];
                            pitches[qq] = pitches[qq - 1];
                            gains[qq] = gains[qq - 1];
                        }
                        MG[kk] = maxsh[j - start];
                        pitches[kk] = j;
                        gains[kk] = mon2;
                        break;
                    }
                }
            }
        }
    }
}
