package unnamed;

/**
 * LPC long-term predictor.
 */
public final class LongTermPredictor extends SpeechCodec
{


	/**
	 * Repeat the excitation one pitch period back, scaled by the gain.
	 */
	public final int quantize(float[] target, float[] ack, 
	int target_offset, float[] sw, float[] ak, float[] awk1,
	float[] exc, int exc_offset, int pitch,
	int window, float gain, int sym_order, int count, BitPacker bits,
	float[] scratch, int scratch_offset, float[] dist_A, int dist_n) {

		// One-tap pitch predictor; the gain is capped below 1
		if (gain>0.99f)
		  gain=0.99f;

		// The gain is capped at 0.99, so the repeated excitation decays. Reads go pitch samples
		// back, so exc_offset must be at least pitch. When pitch is shorter than count, newly
		// written samples are repeated.
		for (int i=0; i<count; i++) 
		{
			exc[exc_offset+i] = exc[exc_offset+i-pitch] * gain;
		}
		 
		return pitch;
	}



	/**
	 * Repeat the excitation one pitch period back and store the gains.
	 */
	public final int searchGain(float[] exc, int exc_offset, int pitch,
	float gain, int subvect_size, float[] gain_val, BitPacker bits,
	int max_gain, int sym_order, float maxdist) {

		if (gain>0.99f)
		  gain=0.99f;

		for (int i=0; i<subvect_size; i++) {
			exc[exc_offset+i] = exc[exc_offset+i-pitch] * gain;
		}           

		// Only the centre gain is stored; the outer taps are zero.
		gain_val[2] = 0.0f;
		gain_val[0] = 0.0f;
		gain_val[1] = gain;
		return pitch;
	}
}
