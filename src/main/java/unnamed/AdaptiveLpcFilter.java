/*
 * Filters float-array blocks at caller-given offsets. The static routines run transposed-form IIR
 * and FIR filters whose state arrays belong to the caller, and the cascade routines chain two such
 * stages on zeroed state. processSamples adds three delayed taps, cross-fading from the taps and
 * delay kept from its previous call. It then applies a smoothed gain that reset() restores to 1.
 */
package unnamed;

public final class AdaptiveLpcFilter {
	private float[] history;
	private int delay;
	private float gain;
	
	public AdaptiveLpcFilter() {
		this.history = new float[3];
	}
	public final void reset() {
		this.delay = 0;
		this.history[0] = this.history[1] = this.history[2] = 0.0F;
		this.gain = 1.0F;
	}
	/**
	 * Writes input[k] times factor^k for k = 0..count; with factor 0.9 the scales run 1, 0.9,
	 * 0.81.
	 */
	public static final void computePowers(float factor, float[] input, float[] output, int count) {
		float power = 1.0F;
		for (int k = 0; k < count + 1; k++) {
			output[k] = power * input[k];
			power *= factor;
		}
	}
	/**
	 * Transposed direct form: the output is numerator[0]*x plus state[0], then each state cell
	 * takes the next one plus the numerator term minus the denominator term times the output.
	 * denominator[0] is never read, and the result overwrites input.
	 */
	public static final void applyAllPoleFilter(float[] input, int inOffset, float[] numerator, float[] denominator, int length, int order, float[] state, int stateOffset) {
		for (int n = 0; n < length; n++) {
			float current = input[inOffset + n];
			input[inOffset + n] = numerator[0] * current + state[stateOffset + 0];
			float output = input[inOffset + n];
			for (int i = 0; i < order - 1; i++) {
				state[stateOffset + i] = state[stateOffset + i + 1] + numerator[i + 1] * current - denominator[i + 1] * output;
			}
			state[stateOffset + order - 1] = numerator[order] * current - denominator[order] * output;
		}
	}
	public static final void applyAllPoleFilterWithState(float[] input, int inOffset, float[] numerator, float[] denominator, float[] output, int outOffset, int length, int order, float[] state, int stateOffset) {
		for (int n = 0; n < length; n++) {
			float current = input[inOffset + n];
			output[outOffset + n] = numerator[0] * current + state[stateOffset + 0];
			float val = output[outOffset + n];
			for (int i = 0; i < order - 1; i++) {
				state[stateOffset + i] = state[stateOffset + i + 1] + numerator[i + 1] * current - denominator[i + 1] * val;
			}
			state[stateOffset + order - 1] = numerator[order] * current - denominator[order] * val;
		}
	}
	/**
	 * Feedback only: the numerator array supplies the feedback taps, and numerator[0] is unused.
	 */
	public static final void applyPoleZeroFilter(float[] state, int stateOffset, float[] numerator, float[] output, int outOffset, int length, int order, float[] filterState) {
		for (int n = 0; n < length; n++) {
			output[outOffset + n] = state[stateOffset + n] + filterState[0];
			for (int i = 0; i < order - 1; i++) {
				filterState[i] = filterState[i + 1] - numerator[i + 1] * output[outOffset + n];
			}
			filterState[order - 1] = -numerator[order] * output[outOffset + n];
		}
	}
	/**
	 * The first stage filters by numerator over denominator into state, and the second feeds that
	 * back, in place, through the array passed as output. The result ends up in state, and output
	 * is only read.
	 */
	public static final void applyCascadeFilter(float[] input, int inOffset, float[] denominator, float[] numerator, float[] output, float[] state, int length, int order) {
		float[] tempState = new float[order];
		applyAllPoleFilterWithState(input, inOffset, numerator, denominator, state, 0, length, order, tempState, 0);
		for (int i = 0; i < order; i++) tempState[i] = 0.0F;
		applyPoleZeroFilter(state, 0, output, state, 0, length, order, tempState);
	}
	/**
	 * Same layout, but the first stage is inverted (denominator over numerator) and the second
	 * stage is FIR.
	 */
	public static final void applyInverseCascadeFilter(float[] input, int inOffset, float[] denominator, float[] numerator, float[] output, float[] state, int length, int order) {
		float[] tempState = new float[order];
		applyAllPoleFilterWithState(input, inOffset, denominator, numerator, state, 0, length, order, tempState, 0);
		for (int i = 0; i < order; i++) tempState[i] = 0.0F;
		applyFirFilter(state, 0, output, state, 0, length, order, tempState);
	}
	public static final void applyFirFilter(float[] input, int inOffset, float[] coefficients, float[] output, int outOffset, int length, int order, float[] filterState) {
		for (int n = 0; n < length; n++) {
			float current = input[inOffset + n];
			output[outOffset + n] = coefficients[0] * current + filterState[0];
			for (int i = 0; i < order - 1; i++) {
				filterState[i] = filterState[i + 1] + coefficients[i + 1] * current;
			}
			filterState[order - 1] = coefficients[order] * current;
		}
	}
	/**
	 * The taps read from one sample after k - delay to one sample before it, for both the new and
	 * the stored delay, so those samples must exist around the block.
	 */
	public final void processSamples(float[] input, int inOffset, float[] output, int outOffset, int length, int delay, float[] coeffs, float strength) {
		float energyIn = 0.0F;
		float energyOut = 0.0F;
		float scale = 0.0F;
		for (int i = inOffset; i < inOffset + length; i++) {
			energyIn += input[i] * input[i];
		}
		// With a sum of 3.0, limit is 1.5 and strength shrinks by 1.3/1.5 ≈ 0.87; with a sum of
		// 0.6, limit is 0.3 and strength is scaled by 0.6.
		float sum = coeffs[0] + coeffs[1] + coeffs[2] + history[0] + history[1] + history[2];
		float limit = 0.5F * Math.abs(sum);
		if (limit > 1.3F) strength *= 1.3F / limit;
		if (limit < 0.5F) strength *= 2.0F * limit;
		float ramp = 0.0F;
		float step = 1.0F / length;
		int k = inOffset;
		// ramp runs from 1/length up to 1, so the old taps and delay fade out as the new ones fade
		// in.
		for (int n = 0; n < length; n++) {
			ramp += step;
			output[outOffset + n] = input[k] + strength * ramp * (coeffs[0] * input[k - delay + 1] + coeffs[1] * input[k - delay] + coeffs[2] * input[k - delay - 1]) + strength * (1 - ramp) * (history[0] * input[k - this.delay + 1] + history[1] * input[k - this.delay] + history[2] * input[k - this.delay - 1]);
			k++;
		}
		history[0] = coeffs[0];
		history[1] = coeffs[1];
		history[2] = coeffs[2];
		this.delay = delay;
		for (int j = outOffset; j < outOffset + length; j++) {
			energyOut += output[j] * output[j];
		}
		// The 0.1 keeps the ratio finite for silent output, and the clamp keeps the gain target
		// between 0.5 and 1.
		float division = energyIn / (0.1F + energyOut);
		float squeeze = (float) Math.sqrt(division);
		if (squeeze < 0.5F) squeeze = 0.5F;
		if (squeeze > 1.0F) squeeze = 1.0F;
		for (int m = outOffset; m < outOffset + length; m++) {
			this.gain = 0.96F * this.gain + 0.04F * squeeze;
			output[m] = output[m] * this.gain;
		}
	}
}
