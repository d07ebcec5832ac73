package unnamed;

public final class LinearPredictor extends SpeechCodec {
    private int[] gainCodebook;
    private int gainBits;
    private float[][] history;
    private float[] gains;
    private int pitchBits;


    /**
     * gainCodebook holds three entries per gain vector. Vector k uses gainCodebook[3k..3k+2], and calc_val
     * scans 1 << gainBits vectors, so gainCodebook needs at least 3 * 2^gainBits entries.
     */
    public LinearPredictor(int[] gainCodebook, int gainBits, int pitchBits) {
	gains = new float[3];
	this.gainCodebook = gainCodebook;
	this.gainBits = gainBits;
	this.pitchBits = pitchBits;
	history = new float[3][128];
    }


    /**
     * Searches the pitch lag and the three-tap gain vector, writes both
     * to the bit packer and leaves the chosen excitation in place.
     *
     * @param  target	    Target signal
     * @param  weighted	    Signal used for the open-loop lag search
     * @param  weightedOff  Offset of weighted in its array
     * @param  a0	    First filter
     * @param  a1	    Second filter
     * @param  a2	    Third filter
     * @param  excitation   Excitation to fill
     * @param  excOff	    Offset of excitation in its array
     * @param  lagStart	    Minimum lag to allow in search
     * @param  lagEnd	    Maximum lag to allow in search
     * @param  maxPar	    Max permitted parallel gain
     * @param  bw	    Passed on to the cascade filter
     * @param  len	    Length of the subframe
     * @param  tf	    Bit packer for the output
     * @param  tail	    Past excitation
     * @param  tailOff	    Offset of tail in its array
     * @param  zsp	    Impulse response used for the shifted responses
     * @param  maxTries	    Number of lag candidates to try (at most 10)
     * @return		    The last lag candidate tried, or lagStart
     */
    public final int quantize(float[] target, float[] weighted,
	int weightedOff, float[] a0, float[] a1, float[] a2,
	float[] excitation, int excOff, int lagStart, int lagEnd,
	float maxPar, int bw, int len, BitPacker tf, float[] tail,
	int tailOff, float[] zsp, int maxTries) {

	int[] param = new int[1];
	int currentPitchPara = 0;
	int bestGainInd = 0;
	int bestPitch = 0;
	float bestError = -1f;

	int tries = maxTries;
	if (maxTries > 10) tries = 10;
	int[] pitchParaArray = new int[tries];
	float[] gainArray = new float[tries];

	// With no lag to try, zero lag and gain fields are still written, so the bit stream keeps its
	// layout. The excitation is zeroed.
	if (tries == 0 || lagEnd < lagStart) {
	    tf.writeBits(0, pitchBits);
	    tf.writeBits(0, gainBits);
	    for (int i = 0; i < len; ++i) excitation[excOff+i] = 0f;
	    return lagStart;
	}

	float[] par = new float[len];		// Best excitation so far
	// Candidates are capped at the number of lags in range. Example: lags 20..25 allow at most 6.
	if (tries > lagEnd - lagStart + 1) {
	    tries = lagEnd - lagStart + 1;
	}
	select_pitch_marks(weighted, weightedOff, lagStart, lagEnd, len,
	    pitchParaArray, gainArray, tries);

	for (int tryCount = 0; tryCount < tries; ++tryCount) {
	    currentPitchPara = pitchParaArray[tryCount];
	    for (int i = 0; i < len; ++i) excitation[excOff+i] = 0f;
	    float currentGoodnessError = calc_val(target, a0, a1, a2,
		excitation, excOff, currentPitchPara, bw, len, tf, tail,
		tailOff, zsp, param);
	    // bestError starts at -1, so the first candidate is always taken.
	    if (currentGoodnessError < bestError || bestError < 0f) {
		for (int i = 0; i < len; ++i) par[i] = excitation[excOff + i];
		bestError = currentGoodnessError;
		bestPitch = currentPitchPara;
		bestGainInd = param[0];
	    }
	}

	// The lag is sent as its offset from lagStart in pitchBits bits. pitchBits 7, for example, covers
	// offsets 0..127.
	tf.writeBits(bestPitch - lagStart, pitchBits);
	tf.writeBits(bestGainInd, gainBits);
	for (int i = 0; i < len; ++i) excitation[excOff+i] = par[i];
	return currentPitchPara;
    }


    /**
     * Reads the pitch lag and gain vector and rebuilds the long-term
     * contribution in x.
     */
    public final int searchGain(float[] x, int prevOff, int tagLen,
	float deemph, int len, float[] parParam, BitPacker tf,
	int parCorrect, int lagStart, float maxPar) {

	int currentParaInd = tf.readBits(pitchBits) + tagLen;
	int currentPar = tf.readBits(gainBits);
	// Each tap is 0.5 + entry / 64. Example: an entry of -32 gives 0.0 and 32 gives 1.0.
	gains[0] = 0.5f + gainCodebook[3*currentPar] / 64f;
	gains[1] = 0.5f + gainCodebook[3*currentPar+1] / 64f;
	gains[2] = 0.5f + gainCodebook[3*currentPar+2] / 64f;

	// Limits the total tap gain to maxPar, or to 0.4 * maxPar from parCorrect 4 up, and never
	// above 0.95. Negative taps count half. Example: taps 0.6, 0.5, 0.3 with cap 0.95 sum to 1.4,
	// so each is scaled by 0.679.
	if (parCorrect != 0 && currentParaInd > lagStart) {
	    float gainSum = Math.abs(gains[1]);
	    float paraGainMax = parCorrect < 4 ?
		maxPar : maxPar * 0.4f;

	    if (paraGainMax > 0.95f) paraGainMax = 0.95f;

	    if (gains[0] > 0.0f)
		gainSum += gains[0];
	    else
		gainSum += - 0.5f * gains[0];

	    if (gains[2] > 0.0f)
		gainSum += gains[2];
	    else
		gainSum += - 0.5f * gains[2];

	    if (gainSum > paraGainMax) {
		float parScale = paraGainMax / gainSum;
		for (int i = 0; i < 3; i++) gains[i] *= parScale;
	    }
	}

	parParam[0] = gains[0];
	parParam[1] = gains[1];
	parParam[2] = gains[2];

	// Tap i reads x at distance lag + 1 - i before prevOff. Past that distance the signal repeats
	// one lag further back, and past that it is zero. x must hold up to 2 * lag + 1 samples before
	// prevOff.
	for (int i=0;i<3;i++) {
	    int remain = currentParaInd + 1 - i;
	    int limit1 = len;
	    if (limit1 > remain) limit1 = remain;
	    int limit2 = len;
	    if (limit2 > remain + currentParaInd) {
		limit2 = remain + currentParaInd;
	    }
	    for (int j = 0;j < limit1; j++) {
		history[i][j] = x[prevOff + j - remain];
	    }
	    for (int j = limit1; j < limit2; j++) {
		history[i][j] = x[prevOff + j - remain - currentParaInd];
	    }
	    for (int j = limit2; j < len; j++) {
		history[i][j] = 0f;
	    }
	}
	for (int i = 0; i < len; i++) {
	    // gains[0] pairs with history[2], the tap nearest in time. The same pairing is
	    // used in calc_val.
	    x[prevOff + i] = gains[0] * history[2][i]
		+ gains[1] * history[1][i]
		+ gains[2] * history[0][i];
	}
	return currentParaInd;
    }


    /**
     * Picks the best gain vector for one lag, writes the resulting
     * excitation and returns the squared error against the target.
     * The chosen gain index is stored in retarr[0].
     */
    private float calc_val(float[] signal, float[] a0, float[] a1,
	float[] a2, float[] rCorrupt, int where, int currentParaInd,
	int bw, int len, BitPacker tf, float[] tail, int tailOff,
	float[] zsp, int[] retarr) {

	float[] r = new float[3];
	float[][] ro = new float[3][3];
	int tf_size = 1 << gainBits;
	float[] w = new float[9];
	int candInd1 = 0;
	float lowestVal = 0f;

	float[][] y = new float[3][len];
	history = new float[3][len];

	// The tap nearest in time is filtered in full. Each next tap is one sample further back, so
	// its response is the previous response shifted by one plus its new first sample times zsp.
	// zsp must be the impulse response of the same cascade.
	for (int i = 2; i >= 0; i--) {
	    int dist = currentParaInd + 1 - i;
	    for (int j = 0; j < len; j++) {
		if (j - dist < 0) history[i][j] = tail[tailOff + j - dist];
		else if (j - dist - currentParaInd < 0) {
		    history[i][j] = tail[tailOff + j - dist - currentParaInd];
		} else {
		    history[i][j] = 0f;
		}
	    }
	    if (i == 2) {
		AdaptiveLpcFilter.applyCascadeFilter(history[i], 0, a0, a1,
		    a2, y[i], len, bw);
	    } else {
		// Shifted response plus the contribution of the new sample
		for (int j = 0; j < len - 1; j++) y[i][j + 1] = y[i + 1][j];
		y[i][0] = 0.0f;
		for (int j = 0; j < len; j++) {
		    y[i][j] += history[i][0] * zsp[j];
		}
	    }
	}

	for (int i = 0; i < 3; i++) {
	    r[i] = dotProduct(y[i], 0, signal, 0, len);
	}
	for (int i = 0; i < 3; i++) {
	    for (int j = 0; j <= i; j++) {
		ro[i][j] = ro[j][i] = dotProduct(y[i], 0, y[j], 0, len);
	    }
	}

	w[0] = r[2];
	w[1] = r[1];
	w[2] = r[0];
	w[3] = ro[1][2];
	w[4] = ro[0][1];
	w[5] = ro[0][2];
	w[6] = ro[2][2];
	w[7] = ro[1][1];
	w[8] = ro[0][0];

	// val is r·g minus half of gᵀRg. The squared error equals |target|² - 2 * val, so the largest
	// val gives the smallest error. Index 0 is always taken first.
	for (int i = 0; i < tf_size; i++) {
	    float val = 0.0f;
	    float v1 = 0.5f + gainCodebook[3*i] / 64f;
	    float v2 = 0.5f + gainCodebook[3*i + 1] / 64f;
	    float v3 = 0.5f + gainCodebook[3*i + 2] / 64f;
	    val += w[0] * v1;
	    val += w[1] * v2;
	    val += w[2] * v3;
	    val -= w[3] * v1 * v2;
	    val -= w[4] * v3 * v2;
	    val -= w[5] * v3 * v1;
	    val -= w[6] * 0.5f * v1 * v1;
	    val -= w[7] * 0.5f * v2 * v2;
	    val -= w[8] * 0.5f * v3 * v3;

	    if (val > lowestVal || i == 0) {
		candInd1 = i;
		lowestVal = val;
	    }
	}
	gains[0] = 0.5f + (gainCodebook[candInd1 * 3]) / 64f;
	gains[1] = 0.5f + (gainCodebook[candInd1 * 3 + 1]) / 64f;
	gains[2] = 0.5f + (gainCodebook[candInd1 * 3 + 2]) / 64f;
	retarr[0] = candInd1;

	for (int i = 0; i < len; ++i) {
	    rCorrupt[where+i] = gains[0] * history[2][i]
		+ gains[1] * history[1][i] + gains[2] * history[0][i];
	}

	// Recomputes the true squared error for the chosen vector. quantize compares this value
	// between lags.
	lowestVal = 0f;
	for (int i = 0; i < len; ++i) {
	    lowestVal += (signal[i]
		- gains[2] * y[0][i]
		- gains[1] * y[1][i]
		- gains[0] * y[2][i])
		* (signal[i]
		    - gains[2] * y[0][i]
		    - gains[1] * y[1][i]
		    - gains[0] * y[2][i]);
	}

	return lowestVal;
    }
}
