package unnamed;

/**
 * This class contains static methods used to assist in the solution
 * of systems of Levinson recursion of the form <B>Rw</B> =
 * <B>r</B>. The Levinson recursion uses the Toeplitz matrix
 * <B>R</B>, autocorrelation sequence <B>r</B>, and final
 * coefficient array <B>w</B> to solve for linear prediction
 * coefficients in LPC modeling and in the Yule-Walker process.
 *
 * <P>Two methods are provided. The method
 * {@link #autocorrelate(float[],float[],int,int) autocorrelate}
 * computes autocorrelation coefficients of a source signal.  Then the
 * actual {@linkplain #levinsonRecursion(float[],float[],float[],int)
 * solution} to the Levinson recursion is done using the
 * autocorrelation coefficients computed by that method.
 * */
public final class LevinsonSolver {
    /**
     * Solves the Levinson recursion described in the class
     * documentation and returns the final input prediction
     * error. This process computes the reflection coefficients
     * related to a particular group of autocorrelation coefficients.
     *
     * @param recursed   Array used to store recursed arrays, must
     *                   be at least <TT>numCoeffs</TT> in length
     * @param corrs      Autocorrelation coefficient array (<B>r</B>) to base solution on
     * @param reflects   Reflection coefficients found in solution
     * @param numCoeffs  Number of coefficients in autocorrelation
     *
     * @return The input prediction error for these coefficients
     */
    public static final float levinsonRecursion(float[] recursed, float[]corrs,
        float[] reflects, int numCoeffs) {

	// With zero energy there is nothing to predict; all reflection
	// coefficients are zero
	float cMax = corrs[0];
	// corrs must hold numCoeffs+1 values, corrs[0] through corrs[numCoeffs]; with zero energy in
	// corrs[0] the result is all zeros.
	if (corrs[0] == 0) {
	    for (int i = 0; i < numCoeffs; i++)
		reflects[i] = 0;
	    return 0; }

	for (int i = 0; i < numCoeffs; i++) {
	    float temp = -corrs[i + 1];
            for (int j = 0; j < i; j++)
		temp -= recursed[j] * corrs[i - j];

	    // Dividing by the current error gives the reflection coefficient. For corrs {1, 0.5} and
	    // numCoeffs 1 it is -0.5, and the error becomes 1*(1-0.25) = 0.75.
	    temp /= cMax;
	    reflects[i] = temp;
	    recursed[i] = temp;
            // Pairs j and i-1-j are updated together from the saved value w, so both use the
            // values from before this step.
            for (int j = 0; j < i/2; j++) {
                float w = recursed[j];
		recursed[j] += temp * recursed[i - 1 - j];
                recursed[i - 1 - j] += temp * w; }

            // For odd i the middle element has no partner and is updated on its own.
            if (i%2 == 1)
                recursed[i/2] += recursed[i/2] * temp;

	    cMax *= 1.0 - temp * temp; }

      return cMax; }

  /**
   * The autocorrelation coefficients of a given source signal
   * are computed by this method.
   *
   * @param source     Source data array
   * @param corrs      Autocorrelation array where the result
   *                   will be placed
   * @param numCoeffs  Number of <B>r</B> coefficients desired;
   *                   also length of <TT>corrs</TT> array
   * @param numSamples Number of source block samples in array
   */
  public static final void autocorrelate(float[] source, float[] corrs,
      int numCoeffs, int numSamples) {

    // corrs[i] sums source[j]*source[j-i] for j from i to numSamples-1. A lag of numSamples or
    // more gives 0, and numSamples must not exceed source.length.
    for (int i = numCoeffs; i-- > 0;) {
      float total = 0;
      int blockStart = i;
      for (int j = blockStart; j < numSamples; j++)
        total += source[j] * source[j - i];

      corrs[i] = total; } }
}
