/*
 * Encodes a frame of values in three codebook stages of 6 bits each, and rebuilds such a frame by
 * adding scaled codewords to a linear baseline.
 */
package unnamed;

public final class SpectrumShaper
extends CodebookSearch
{

	public final void quantizeTarget(float[] spectrum, float[] quantized, int frameLength, BitPacker out)
	{
		// The array has a fixed size of 20, so frameLength must not exceed 20.
		float[] weight = new float[20];
		int i;
		
		for (i = 0; i < frameLength; i++) {
			quantized[i] = spectrum[i];
		}
		
		// work on squared spacing - that's what really matters
		weight[0] = 1.0f / (quantized[1] - quantized[0]);
		weight[frameLength-1] = 1.0f / (quantized[frameLength-1] - quantized[frameLength-2]);
		
		for (i = 1; i < frameLength-1; i++) {
			float	minw1, minw2;
			final float min_dist = 0.15f;
			minw1 = 1.0f / ((min_dist + quantized[i]-quantized[i-1]) * (min_dist + quantized[i]-quantized[i-1]));
			minw2 = 1.0f / ((min_dist + quantized[i+1]-quantized[i]) * (min_dist + quantized[i+1]-quantized[i]));
			// The larger inverse squared gap wins, so closely spaced neighbours weigh more; gaps
			// of 0.05 and 0.35 give 25 and 4, so the weight is 25.
			weight[i] = minw1 > minw2 ? minw1 : minw2;
		}
		
		// remove expected DC
		for (i = 0; i < frameLength; i++) {
			// Subtracts the same 0.25*i + 0.25 baseline that quantizeInPlace starts from.
			quantized[i] -= 0.25 * i + 0.25;
		}
		
		// make sure the values are reasonable
		for (i = 0; i < frameLength; i++) {
			quantized[i] *= 256.0f;
		}
		
		// and quantize - using scaled constants to avoid scaling
		int best = findNearestCodeword(quantized, 0, LspTables.firstStage, 64, frameLength);
		out.writeBits(best, 6);
		
		for (i = 0; i < frameLength; i++) {
			// The total scale is now 512, against 256 for the first stage.
			quantized[i] *= 2.0f;
		}
		
		best = findNearestWeightedCodeword(quantized, 0, weight, 0,
			LspTables.secondStage, 64, 5);
		out.writeBits(best, 6);
		
		best = findNearestWeightedCodeword(quantized, 5, weight, 5,
			LspTables.thirdStage, 64, 5);
		out.writeBits(best, 6);
		
		// undo the scaling
		for (i = 0; i < frameLength; i++) {
			// 0.0019531 is about 1/512, matching the total scale applied above.
			quantized[i] *= 0.0019531;
		}
		
		for (i = 0; i < frameLength; i++) {
			quantized[i] = spectrum[i] - quantized[i];
		}
	}
	
	public final void quantizeInPlace(float[] spectrum, int frameLength, BitPacker out)
	{
		/* find angular frequencies - NB values are scaled! */
		int i;
		for (i = 0; i < frameLength; i++) {
			spectrum[i] = 0.25f*(i) + 0.25f;
		}
		// The stage scales mirror the encoder: 1/256 with 10 values for the first stage, then
		// 1/512 with 5 values at offsets 0 and 5.
		addScaledCodeword(spectrum, LspTables.firstStage, out, 0.0039062f, 10, 0);
		addScaledCodeword(spectrum, LspTables.secondStage, out, 0.0019531f, 5, 0);
		addScaledCodeword(spectrum, LspTables.thirdStage, out, 0.0019531f, 5, 5);
	}
}
