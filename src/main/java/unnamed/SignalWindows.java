package unnamed;

public final class SignalWindows
{
  /**
   * Array length paramInt1 must be at least 7/2 + 5/2 times paramInt2. Example: 2 gives rise 7 and
   * fall 5, so at least 12.
   */
  public static final float[] createCosineWindow(int paramInt1, int paramInt2)
  {
    int i;
    int j;
    float[] arrayOfFloat = new float[paramInt1];
    for (int k = 0; k < (i = paramInt2 * 7 / 2); k++)
    {
      arrayOfFloat[k] = ((float)(0.54D - 0.46D * Math.cos(3.141592653589793D * k / i)));
    }
    for (int k = 0; k < (j = paramInt2 * 5 / 2); k++)
    {
      arrayOfFloat[(i + k)] = ((float)(0.54D + 0.46D * Math.cos(3.141592653589793D * k / j)));
    }
    return arrayOfFloat;
  }

  /**
   * Entry 0 is always 1. Entry i is exp(-(2π·paramFloat·i)²/2).
   */
  public static final float[] createGaussianKernel(int paramInt, float paramFloat)
  {
    float[] arrayOfFloat = new float[paramInt + 1];
    for (int i = 0; i < paramInt + 1; i++)
    {
      arrayOfFloat[i] = ((float)Math.exp(-0.5D * (6.283185307179586D * paramFloat * i) * (6.283185307179586D * paramFloat * i)));
    }

    return arrayOfFloat;
  }
}
