package unnamed;

import org.xiph.speex.SbCodec;

/** Bit length of each extension layer a frame may carry, by its 3-bit id; negative: invalid. */
public final class DifficultyLevel {
    public static final int[] layerBitLengths = SbCodec.SB_FRAME_SIZE;
}
