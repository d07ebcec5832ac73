/*
 * Holds fixed tables, a set of pattern nodes, and the sizes and working buffers they are used
 * with. initialize() must run before the buffers or patterns are read: it builds the nodes through
 * createPatterns, sets search_depth and then calls allocate with fixed sizes. allocate derives
 * every size field from its four arguments and resets the scalar state to fixed starting values.
 * It also replaces each buffer with a new zeroed array, so calling it again discards earlier
 * contents.
 */
package unnamed;

/** Holds the pattern nodes and the working buffers that allocate() sizes. */
public class PatternEvaluator implements LspTables {

    /**
     * Indexes 1 to 8 match the last constructor argument of patterns[1] to patterns[8]. Index 0
     * holds 5, and indexes 9 to 15 hold 1; the patterns entries at all of these indexes stay null.
     */
    public static final int[] patternOffsets = { 5, 43, 119, 160, 220, 300, 364, 492, 79, 1, 1, 1,
            1, 1, 1, 1 };

    public static final float[] priors = { -0.35f, 0.05f };
    public static final float[] logitTable = { -2.79475f, -1.81066f, -1.16985f, -0.848119f, -0.58719f,
            -0.329818f, -0.063266f, 0.282826f };

    public LineSpectrumConverter featureTable = new LineSpectrumConverter();

    public AdaptiveLpcFilter weightTable = new AdaptiveLpcFilter();

    public PatternNode[] patterns;

    /**
     * Set to 5 by initialize only; allocate leaves it unchanged.
     */
    public int search_depth;

    public int phase;

    public int frameLength;

    public int bucketSize;

    public int bucketCount;

    public int windowWidth;

    public int sampleCount;

    public int bufferLength;

    public int initialDelay;

    public int maxDelay;

    /**
     * allocate resets these scalar fields to the same constants whatever sizes it is given.
     */
    public float accum;
    public float decay;
    public float winnowing;
    public float evidenceWeight;
    public float previousSignalAvg;
    public float previousOutputVal;

    public float[] cosineBasis;
    public int outputOffset;
    public float[] prediction;
    public int excitationOffset;
    public float[] windowBuffer;
    public float[] outputBuffer;
    public float[] lspCurrent;
    public float[] gradientBuffer;
    public float[] hiddenBuffer;
    public float[] deltaBuffer;
    public float[] weightBuffer;
    public float[] bucketBuffer;
    public float[] workA;
    public float[] workB;
    public float[] workC;
    public float sumA;
    public float sumB;
    public float sumC;
    public int indexA;
    public int indexB;

    public final void initialize() {
        patterns = createPatterns();
        search_depth = 5;
        // These sizes give windowWidth 240, bucketCount 4, 400 for outputOffset and
        // excitationOffset, and 50 floats in weightBuffer.
        allocate(160, 40, 10, 640);
    }

    /**
     * Sets the sizes and allocates the working buffers.
     */
    public void allocate(final int frameSize, final int subframeSize,
            final int coeffs, final int tailSize) {
        phase = 1;
        frameLength = frameSize;
        // Integer arithmetic truncates: 160 gives 240, while 161 gives 483 / 2 = 241.
        windowWidth = frameSize * 3 / 2;
        bucketSize = subframeSize;
        // subframeSize must not be 0, or this throws ArithmeticException; 160 / 40 is 4.
        bucketCount = frameSize / subframeSize;
        sampleCount = coeffs;
        bufferLength = tailSize;

        // Always 19; unlike the fields above, it does not depend on the arguments.
        initialDelay = 1 + 1 + 3 + 3 + 3 + 3 + 3;
        maxDelay = 144;
        previousSignalAvg = 0.0f;
        previousOutputVal = 0.0f;
        accum = 0.9f;
        decay = 0.6f;
        winnowing = 0.01f;
        evidenceWeight = 1.0001f;

        cosineBasis = new float[tailSize];
        // Equal to excitationOffset below; both are negative when tailSize is less than windowWidth.
        outputOffset = tailSize - windowWidth;
        prediction = new float[tailSize];
        excitationOffset = tailSize - windowWidth;
        windowBuffer = new float[frameSize];
        // Arrays sized coeffs + 1, like this one, are one longer than the coeffs-sized ones: 11
        // and 10 floats for coeffs 10.
        outputBuffer = new float[coeffs + 1];
        lspCurrent = new float[coeffs];
        gradientBuffer = new float[coeffs];
        hiddenBuffer = new float[coeffs];
        deltaBuffer = new float[coeffs + 1];
        weightBuffer = new float[5 * coeffs];
        bucketBuffer = new float[bucketCount];
        workA = new float[coeffs + 1];
        workB = new float[coeffs + 1];
        workC = new float[coeffs + 1];
        // Clearing the sums and indexes along with the buffers lets a later call to allocate start
        // from the same state as the first.
        sumC = 0.0f;
        sumB = 0.0f;
        sumA = 0.0f;
        indexA = 0;
        indexB = 0;
    }

    private static PatternNode[] createPatterns() {
        // Nodes receive these objects by reference. lspFilter, lspEncoder, spectrumShaper,
        // longTermPredictor and lspQuantizer6 are each shared by several patterns, so any state
        // they hold is common to those patterns.
        final LinearPredictor lspFilter = new LinearPredictor(LspTables.wideFilterTable, 7, 7);
        final LinearPredictor wbLspFilter = new LinearPredictor(LspTables.narrowFilterTable, 5, 0);
        // wbLspFilterIn and wbLspFilterOut are built with equal arguments but are separate
        // objects, giving patterns 3 and 4 one each.
        final LinearPredictor wbLspFilterIn = new LinearPredictor(LspTables.narrowFilterTable, 5, 7);
        final LinearPredictor wbLspFilterOut = new LinearPredictor(LspTables.narrowFilterTable, 5, 7);
        final LongTermPredictor longTermPredictor = new LongTermPredictor();
        final NoiseAdder noiseAdder = new NoiseAdder();
        final VectorQuantizer amplitudeQuantizer = new VectorQuantizer(
                40, 10, 4, LspTables.pattern2Table, 4, 0);
        final VectorQuantizer barkQuantizer = new VectorQuantizer(40, 10,
                4, LspTables.pattern3Table, 5, 0);
        final VectorQuantizer lspQuantizer6 = new VectorQuantizer(40, 5,
                8, LspTables.pattern5Table, 6, 0);
        final VectorQuantizer lspQuantizer10 = new VectorQuantizer(40, 8,
                5, LspTables.pattern4Table, 7, 0);
        final VectorQuantizer lspQuantizer16 = new VectorQuantizer(40, 5,
                8, LspTables.pattern6Table, 8, 0);
        final VectorQuantizer shapeQuantizer = new VectorQuantizer(40, 20,
                2, LspTables.pattern8Table, 5, 0);
        final LspEncoder lspEncoder = new LspEncoder();
        final SpectrumShaper spectrumShaper = new SpectrumShaper();
        // The array has sixteen slots, the length of patternOffsets, but only slots 1 to 8 are
        // filled. Slot 0 and slots 9 to 15 are null, so callers must not use them as nodes.
        PatternNode patterns[] = new PatternNode[16];
        patterns[1] = new PatternNode(
                0, 1,
                0, 0, spectrumShaper, longTermPredictor,
                noiseAdder, 0.7f, 0.7f, -1.0f, 43);
        patterns[2] = new PatternNode(0, 0,
                0, 0, spectrumShaper, wbLspFilter,
                amplitudeQuantizer, 0.7f, 0.500f, 0.55f, 119);
        patterns[3] = new PatternNode(-1, 0,
                1, 0, spectrumShaper, wbLspFilterIn,
                barkQuantizer, 0.7f, 0.550f, 0.45f, 160);
        patterns[4] = new PatternNode(-1, 0,
                1, 0, spectrumShaper, wbLspFilterOut,
                lspQuantizer10, 0.7f, 0.630f, 0.35f, 220);
        patterns[5] = new PatternNode(-1, 0,
                3, 0, lspEncoder, lspFilter,
                lspQuantizer6, 0.7f, 0.65f, 0.25f, 300);
        patterns[6] = new PatternNode(-1, 0,
                3, 0, lspEncoder, lspFilter,
                lspQuantizer16, 0.68f, 0.65f, 0.10f, 364);
        patterns[7] = new PatternNode(-1, 0,
                3, 1, lspEncoder, lspFilter,
                lspQuantizer6, 0.65f, 0.65f, -1.0f, 492);
        patterns[8] = new PatternNode(
                0, 1, 0,
                0, spectrumShaper, longTermPredictor, shapeQuantizer, 0.7f, 0.5f, 0.65f,
                79);
        return patterns;
    }

    /**
     * Returns the frameSize last given to allocate, which is 160 after initialize.
     */
    public int frameSize() {
        return frameLength;
    }
}
