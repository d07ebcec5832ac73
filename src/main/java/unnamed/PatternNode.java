package unnamed;

/** The fixed layout of one codec mode: which fields a frame carries and the parts that code them. */
public final class PatternNode {
    /** -1: no lag in the frame, 0: one lag for the frame, above 0: a search window around it. */
    public final int pitchRange;
    /** Nonzero: the frame carries a 4-bit pitch gain. */
    public final int gainFlag;
    /** 3: a 3-bit gain per subframe, 1: a 1-bit gain, else none. */
    public final int gainMode;
    /** Nonzero: a second innovation pass per subframe. */
    public final int extraFlag;
    public final CodebookSearch shapeDecoder;
    public final SpeechCodec excitation;
    public final Codec noiseDecoder;
    public final float poleA;
    public final float poleB;
    /** Comb filter strength; 0 or less turns it off. */
    public final float smoothing;
    public final int bitsPerFrame;

    public PatternNode(int pitchRange, int gainFlag, int gainMode, int extraFlag,
            CodebookSearch shapeDecoder, SpeechCodec excitation, Codec noiseDecoder,
            float poleA, float poleB, float smoothing, int bitsPerFrame) {
        this.pitchRange = pitchRange;
        this.gainFlag = gainFlag;
        this.gainMode = gainMode;
        this.extraFlag = extraFlag;
        this.shapeDecoder = shapeDecoder;
        this.excitation = excitation;
        this.noiseDecoder = noiseDecoder;
        this.poleA = poleA;
        this.poleB = poleB;
        this.smoothing = smoothing;
        this.bitsPerFrame = bitsPerFrame;
    }
}
