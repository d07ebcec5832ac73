/*
 * Checks SpeechDecoder bit for bit against the Speex library's narrowband decoder, and checks
 * BitInputStream's bit reading. For each quality, ten 160-sample frames are encoded into one
 * packet prefixed by its length. The library decoder and SpeechDecoder then decode that packet
 * frame by frame in step.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.xiph.speex.Bits;
import org.xiph.speex.NbDecoder;
import org.xiph.speex.NbEncoder;

class SpeechDecoderTest {

    /** A packet of 10 frames from the format's reference encoder decodes as its decoder does. */
    @Test
    void decodesReferencePacketsAsTheReferenceDecoder() throws Exception {
        float[] x = AnalyzerTest.voice(160 * 10);
        for (int quality : new int[] { 1, 2, 4, 6, 8, 9, 10 }) {
            NbEncoder encoder = new NbEncoder();
            encoder.nbinit();
            encoder.setQuality(quality);
            Bits bits = new Bits();
            bits.init();
            for (int frame = 0; frame < 10; frame++)
                encoder.encode(bits, Arrays.copyOfRange(x, frame * 160, frame * 160 + 160));
            int size = bits.getBufferSize();
            byte[] packet = new byte[size + 2];
            // The two-byte length counts itself and is written high byte first, as readBits(16)
            // reads it back below.
            packet[0] = (byte) ((size + 2) >> 8);
            packet[1] = (byte) (size + 2);
            System.arraycopy(bits.getBuffer(), 0, packet, 2, size);

            NbDecoder reference = new NbDecoder();
            reference.nbinit();
            Bits referenceBits = new Bits();
            referenceBits.init();
            referenceBits.read_from(packet, 2, size);
            SpeechDecoder decoder = new SpeechDecoder();
            decoder.initialize();
            BitInputStream in = new BitInputStream(new ByteArrayInputStream(packet));
            assertEquals(size + 2, in.readBits(16));
            float[] expected = new float[160];
            float[] actual = new float[160];
            for (int frame = 0; frame < 10; frame++) {
                reference.decode(referenceBits, expected);
                assertEquals(0, decoder.decodeFrame(in, actual));
                // No tolerance is given, so every sample must equal the reference exactly.
                assertArrayEquals(expected, actual, "quality " + quality + ", frame " + frame);
            }
        }
    }

    @Test
    void skipsBitsInsideOneByte() {
        // 0xb4 is 10110100: the first bit read is 1, the next two are skipped, and the three after
        // them, 101, give 5, so bits come most significant first.
        BitInputStream in = new BitInputStream(new ByteArrayInputStream(new byte[] { (byte) 0xb4 }));
        assertEquals(1, in.readBits(1));
        in.skipBits(2);
        assertEquals(5, in.readBits(3));
    }
}
