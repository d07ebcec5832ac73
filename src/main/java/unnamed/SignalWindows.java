package unnamed;

public final class SignalWindows
{
  /**
   * Array length windowLength must be at least 7/2 + 5/2 times subframeSize. Example: 2 gives
   * rise 7 and fall 5, so at least 12.
   */
  public static final float[] createCosineWindow(int windowLength, int subframeSize)
  {
    int riseLength;
    int fallLength;
    float[] window = new float[windowLength];
    for (int k = 0; k < (riseLength = subframeSize * 7 / 2); k++)
    {
      window[k] = ((float)(0.54D - 0.46D * Math.cos(Math.PI * k / riseLength)));
    }
    for (int k = 0; k < (fallLength = subframeSize * 5 / 2); k++)
    {
      window[(riseLength + k)] = ((float)(0.54D + 0.46D * Math.cos(Math.PI * k / fallLength)));
    }
    return window;
  }

  /**
   * Entry 0 is always 1. Entry i is exp(-(2π·lagFactor·i)²/2).
   */
  public static final float[] createGaussianKernel(int order, float lagFactor)
  {
    float[] kernel = new float[order + 1];
    for (int i = 0; i < order + 1; i++)
    {
      kernel[i] = ((float)Math.exp(-0.5D * (6.283185307179586D * lagFactor * i) * (6.283185307179586D * lagFactor * i)));
    }

    return kernel;
  }
}
