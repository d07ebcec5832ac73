package unnamed;

/**
 * Codebook search helpers.
 */
public abstract class CodebookSearch implements LspTables
{
	/**
	 * Quantize a target subvector.
	 */
	public abstract void quantizeTarget(float[]subvect,
	float[]shape_cb, int subvect_offset, BitPacker bits);



	/**
	 * Quantize a subvector in place.
	 */
	public abstract void quantizeInPlace
	(float[] subvect, int subvect_offset, BitPacker bits);



	/**
	 * Read a codeword index and add the scaled codeword to the target.
	 */
	public final void addScaledCodeword(float[]target,
	int[]shape_cb, BitPacker bits, float scale, int count, int offset){

		// Six bits select one of 64 entries, so shape_cb must hold at least 64*count values.
		int index = bits.readBits(6);
		// Entries are stored one after another; entry index starts at index*count.
		for (int n = 0; n < count; n++)
			target[offset+n] += scale * shape_cb[index*count+n];
	}



	/**
	 * Find the nearest codeword and subtract it from the target.
	 */
	public static final int findNearestCodeword(float[] target, int k_off,
	int[] codebook, int codebook_size, int subvect_size) {
		// The codebook is flat: codebook_size rows of subvect_size values, walked in order by idx.
		float best = 0, dist, temp;
		int   idx = 0, topCode = 0;

		// Find nearest codebook entry by summing the squares of
		// the differences between each codebook element and each
		// element of the unknown.
		for (int c = 0; c < codebook_size; c++) {
			dist = 0;
			for (int s = 0; s < subvect_size; s++) {
				temp = target[k_off+s] - codebook[idx++];
				dist += temp*temp;
			}
			// c == 0 seeds best with the first entry. Ties keep the earlier entry, and a size of 0
			// returns entry 0 and still subtracts it.
			if (dist < best || c == 0) {
				best = dist;
				topCode = c;
			}
		}

		// Subtract the best codeword from the target
		int iBest = topCode * subvect_size;
		// The target is left holding the residual after the chosen codeword.
		for (int s = 0; s < subvect_size; s++)
		  target[k_off+s] -= (float)codebook[s + iBest];
		return topCode;
	}


	/**
	 * Find the nearest codeword by weighted distance and subtract it
	 * from the target.
	 */
	public static final int findNearestWeightedCodeword
	(float[]target, int k_off, float[]weight, int w_off,
	 int[] codebook, int codebook_size, int subvect_size)
	{
		float best = 0,dist, temp;
		int   idx = 0, topCode = 0;

		// Find nearest codebook entry by summing the weighted squares of
		// the differences between each codebook element and each
		// element of the unknown.
		for (int c = 0; c < codebook_size; c++) {
			dist = 0;
			for (int s = 0; s < subvect_size; s++) {
				temp = target[k_off+s] - codebook[idx++];
				// Each squared difference is scaled by its weight, so weights near 0 let that
				// element be ignored.
				dist += weight[w_off+s] * temp * temp;
			}
			if (dist < best || c == 0) {
				best = dist;
				topCode = c;
			}
		}

		// Subtract the best codeword from the target
		int iBest = topCode * subvect_size;
		for (int s = 0; s < subvect_size; s++)
		  target[k_off+s] -= (float)codebook[s + iBest];
		return topCode;
	}
}
