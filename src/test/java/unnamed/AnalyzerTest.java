/*
 * Tests a speech encoder and its parts on a synthetic voiced signal sampled at 8000 Hz. One test
 * checks that each quality setting writes, per frame, the bit count listed in
 * PatternEvaluator.patternOffsets for the chosen search_depth. A second encodes 40 frames of 160
 * samples in packets of 20, decodes them and requires the output to match the input closely. A
 * third checks that the FIR filter gives the same result when its output array is its input.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

class AnalyzerTest {

    /** A voiced sound: a pulse train at 110-150 Hz through two resonances, rising and falling. */
    static float[] voice(int length) {
        // The fixed seed makes the signal the same on every run, which keeps the SNR threshold
        // below stable.
        Random random = new Random(1);
        float[] x = new float[length];
        double phase = 0, a1 = 0, a2 = 0, b1 = 0, b2 = 0;
        for (int i = 0; i < length; i++) {
            double t = i / 8000.0;
            // The phase advances by a pitch of 110 to 150 Hz over the sample rate; at t=0 that is
            // 130/8000 = 0.01625 per sample, so a pulse about every 62 samples.
            phase += (130 + 20 * Math.sin(2 * Math.PI * 1.5 * t)) / 8000;
            double v = (phase >= 1 ? 1 : 0) + random.nextGaussian() * 0.01;
            phase -= Math.floor(phase);
            double a = v + 1.88 * a1 - 0.92 * a2;
            a2 = a1;
            a1 = a;
            double b = a + 0.85 * b1 - 0.81 * b2;
            b2 = b1;
            b1 = b;
            // The envelope is zero at t=0 and peaks every half second, so the first frames are
            // near silence.
            x[i] = (float) (b * 800 * (0.5 - 0.5 * Math.cos(2 * Math.PI * 2 * t)));
        }
        return x;
    }

    @Test
    void eachModeWritesItsBitCount() {
        float[] x = voice(160 * 6);
        Set<Integer> modes = new TreeSet<>();
        for (int quality = 0; quality <= 10; quality++) {
            Analyzer analyzer = new Analyzer();
            analyzer.init();
            analyzer.setQuality(quality);
            for (int frame = 0; frame < 6; frame++) {
                // Only the lengths are added up; the values written are discarded.
                int[] count = new int[1];
                analyzer.encode(new BitPacker() {
                    public void writeBits(int val, int len) {
                        count[0] += len;
                    }
                }, Arrays.copyOfRange(x, frame * 160, frame * 160 + 160));
                assertEquals(PatternEvaluator.patternOffsets[analyzer.search_depth], count[0]);
                modes.add(analyzer.search_depth);
            }
        }
        // Across qualities 0 to 10, search_depth takes every value from 1 to 8 and no other.
        assertEquals(Set.of(1, 2, 3, 4, 5, 6, 7, 8), modes);
    }

    /** As the recorder encodes and the player decodes: packets of 20 frames. */
    @Test
    void decodedSpeechFollowsTheInput() {
        float[] x = voice(160 * 40);
        Analyzer analyzer = new Analyzer();
        analyzer.init();
        analyzer.setVariableRate(true);
        analyzer.setQuality(3);
        analyzer.setSilenceDetection(true);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        BitOutputStream out = new BitOutputStream(bytes);
        for (int frame = 0; frame < 40; frame++) {
            analyzer.encode(out, Arrays.copyOfRange(x, frame * 160, frame * 160 + 160));
            if (frame % 20 == 19)
                out.flushPacket();
        }

        SpeechDecoder decoder = new SpeechDecoder();
        decoder.initialize();
        BitInputStream in = new BitInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        float[] y = new float[x.length];
        float[] frameOut = new float[decoder.frameSize()];
        for (int frame = 0; frame < 40; frame++) {
            if (frame % 20 == 0)
                in.readBits(16);
            assertEquals(0, decoder.decodeFrame(in, frameOut));
            System.arraycopy(frameOut, 0, y, frame * 160, 160);
            if (frame % 20 == 19)
                in.align();
        }
        // The encoder looks 80 samples ahead, so the output lags the input by 80
        double signal = 0, noise = 0;
        // The loop stops 80 short of the end so that y[i + 80] stays inside the array.
        for (int i = 0; i + 80 < x.length; i++) {
            signal += x[i] * x[i];
            noise += (x[i] - y[i + 80]) * (x[i] - y[i + 80]);
        }
        // 17 dB means the signal energy is about 50 times the error energy, since 10^1.7 is about
        // 50.1.
        assertTrue(10 * Math.log10(signal / noise) > 17, "SNR " + 10 * Math.log10(signal / noise));
    }

    @Test
    void firFilterMayWriteOverItsInput() {
        float[] coefficients = { 1, -0.9f, 0.4f, 0.1f };
        float[] x = { 1, 2, -3, 4, 0.5f, -1 };
        float[] separate = new float[x.length];
        AdaptiveLpcFilter.applyFirFilter(x, 0, coefficients, separate, 0, x.length, 3, new float[3]);
        AdaptiveLpcFilter.applyFirFilter(x, 0, coefficients, x, 0, x.length, 3, new float[3]);
        assertArrayEquals(separate, x);
    }
}
