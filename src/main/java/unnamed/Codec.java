package unnamed;

/** An innovation codebook: codes one subframe's innovation and adds it back when decoding. */
public abstract class Codec {
    /**
     * Codes target (length samples, weighted domain) into bits, adds the chosen innovation to
     * excitation at offset and removes its filtered contribution from target.
     */
    public abstract void quantize(float[] target, float[] ak, float[] awk1, float[] awk2,
            int order, int length, float[] excitation, int offset, float[] response,
            BitPacker bits, int complexity);

    /** Reads one subframe's innovation from bits and adds it into buf[offset..offset+length). */
    public abstract void decodeNoise(float[] buf, int offset, int length, BitPacker bits);
}
