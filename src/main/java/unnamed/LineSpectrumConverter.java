/*
 * Converts between polynomial coefficients and root values on [-1, 1]. findRoots splits a
 * polynomial into sum and difference polynomials and finds their roots alternately using
 * evaluatePolynomial. transform rebuilds coefficients from such roots as the impulse response of
 * chained sections, and enforceMinSpacing pushes values on [0, π] apart.
 */
package unnamed;

public final class LineSpectrumConverter {
	private float[] scratch;
	
	public LineSpectrumConverter() {
		this.scratch = new float[42];
	}
	
	public static final float evaluatePolynomial(float[] coeffs, float x, int order) {
		// coeffs[half - k] multiplies T_k, so the array holds the series highest term first; order
		// must be at least 2 for chebyshev[1] to exist.
		int half = order >> 1;
		float[] chebyshev = new float[1 + half];
		chebyshev[0] = 1.0F;
		chebyshev[1] = x;
		// Chebyshev series evaluation
		float sum = coeffs[half] + coeffs[half - 1] * x;
		float twoX = 2.0F * x;
		for (int k = 2; k <= half; k++) {
			// recurrence T_k(x) = 2x*T_{k-1} - T_{k-2}
			chebyshev[k] = twoX * chebyshev[k - 1] - chebyshev[k - 2];
			sum += coeffs[half - k] * chebyshev[k];
		}
		return sum;
	}
	
	// Locates roots by stepping down from 1 and refining each sign change by bisection.
	public static final int findRoots(float[] poly, int order, float[] roots, int iterations, float step) {
		int rootCount = 0;
		float root = 0.0F;
		int half = order / 2;
		float[] diffPoly = new float[1 + half];
		float[] sumPoly = new float[1 + half];
		
		int sumIdx = 0, diffIdx = 0;
		int sumLag = 0, diffLag = 0;
		sumPoly[sumIdx++] = 1.0F;
		diffPoly[diffIdx++] = 1.0F;
		
		for (int n = 1; n <= half; n++) {
			// sum polynomial: p[n] + p[order+1-n] - previous term
			sumPoly[sumIdx++] = poly[n] + poly[order + 1 - n] - sumPoly[sumLag++];
			// difference polynomial: p[n] - p[order+1-n] + previous term
			diffPoly[diffIdx++] = poly[n] - poly[order + 1 - n] + diffPoly[diffLag++];
		}
		
		int sIdx = 0, dIdx = 0;
		for (int k = 0; k < half; k++) {
			sumPoly[sIdx] = 2.0F * sumPoly[sIdx];
			diffPoly[dIdx] = 2.0F * diffPoly[dIdx];
			sIdx++; dIdx++;
		}
		
		float next = 0.0F, cur = 1.0F;
		// Even k searches sumPoly and odd k searches diffPoly, each resuming from the previous
		// root, so roots fill in descending order, alternating between the two.
		for (int k = 0; k < order; k++) {
			float[] sel;
			if (k % 2 != 0) sel = diffPoly; else sel = sumPoly;
			float value = evaluatePolynomial(sel, cur, order);
			boolean searching = true;
			// If next falls below -1 without a sign change, roots[k] keeps its old value and
			// rootCount is not raised; next is not reset, so every later k skips its search too.
			while (searching && next >= -1.0) {
				// Steps shrink near the ends: with step 0.02 the delta is 0.002 at x = 1 and 0.02
				// at x = 0, and it halves again when the value is near zero.
				float delta = (float) (step * (1.0 - 0.9 * cur * cur));
				if (Math.abs(value) < 0.2) delta = (float) (delta * 0.5);
				next = cur - delta;
				float nextValue = evaluatePolynomial(sel, next, order);
				if (nextValue * value < 0.0) {
					rootCount++;
					for (int i = 0; i <= iterations; i++) {
						root = (cur + next) / 2.0F;
						float midValue = evaluatePolynomial(sel, root, order);
						if (midValue * value > 0.0) {
							value = midValue;
							cur = root;
						} else {
							next = root;
						}
					}
					roots[k] = root;
					cur = root;
					searching = false;
				} else {
					value = nextValue;
					cur = next;
				}
			}
		}
		return rootCount;
	}
	
	public final void transform(float[] lsf, float[] responses, int samples) {
		int half = samples / 2;
		int last = 0;
		// Each section uses four cells, plus two delay cells at the end, so 42 floats allow half
		// up to 10; samples = 10 uses cells 0..21, with last = 19.
		for (int k = 0; k < 4 * half + 2; k++) scratch[k] = 0.0F;
		float s1 = 1.0F, s2 = 1.0F;
		for (int k = 0; k <= samples; k++) {
			int inIdx = 0;
			for (int j = 0; j < half; j++) {
				int base = j * 4;
				int baseA = base + 1, baseB = baseA + 1, baseC = baseB + 1;
				float n1 = s1 - 2.0F * lsf[inIdx]     * scratch[base ] + scratch[baseA];
				float n2 = s2 - 2.0F * lsf[inIdx + 1] * scratch[baseB] + scratch[baseC];
				scratch[baseA] = scratch[base ];
				scratch[baseC] = scratch[baseB];
				scratch[base ] = s1;
				scratch[baseB] = s2;
				s1 = n1; s2 = n2;
				inIdx += 2;
				last = baseC;
			}
			// Adding the previous final output to the s1 chain and subtracting it from the s2
			// chain applies the (1 + z^-1) and (1 - z^-1) factors before the two are averaged.
			responses[k] = 0.5F * ((s1 + scratch[last + 1]) + (s2 - scratch[last + 2]));
			scratch[last + 1] = s1;
			scratch[last + 2] = s2;
			s1 = 0.0F; s2 = 0.0F;
		}
	}
	
	public static final void enforceMinSpacing(float[] lsf, int count, float spacing) {
		if (lsf[0] < spacing) lsf[0] = spacing;
		if (lsf[count - 1] > (float) Math.PI - spacing) lsf[count - 1] = (float) Math.PI - spacing;
		for (int k = 1; k < count - 1; k++) {
			if (lsf[k] < lsf[k - 1] + spacing) lsf[k] = lsf[k - 1] + spacing;
			// A value crowding its upper neighbour moves down: with spacing 0.1, a value of 1.1
			// next to 1.12 becomes 0.5*(1.1 + 1.12 - 0.1) = 1.06.
			if (lsf[k] > lsf[k + 1] - spacing) lsf[k] = 0.5F * (lsf[k] + lsf[k + 1] - spacing);
		}
	}
}
