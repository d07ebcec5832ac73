/*
 * Searches for codebook vectors for count consecutive subvectors of dimension samples each. The
 * search is a beam of up to 10 candidate paths. Each path keeps its remaining target signal in
 * paths and its chosen indices in prevIndices, and its accumulated squared error in dist2. At each
 * subvector, every path's top candidates from VectorSearch are scored. The best n are kept in
 * ascending order in newSum, nextPaths and pathIndices, and these arrays are swapped or copied
 * into place for the next step. The best path's indices are written to the BitPacker, added to the
 * excitation, and their filtered response is subtracted from signal. decodeNoise reads the same
 * bit layout back and adds the vectors to an excitation buffer.
 */
package unnamed;

public final class VectorQuantizer extends Codec
{

  private int       dimension;
  private int       count;
  /**
   * Holds codebookSize entries of dimension ints each; every use scales an entry by .03125.
   */
  private int[]     codebook;
  private int       codebookSize;
  private int       bits;
  private int       signFlag;
  private int[]     indices;
  private int[]     signs;
  private float[]   residual;   // residual after removing VQ contribution + filter ringing
  private float[]   output;     // decoded vector
  /**
   * Holds the squared norm of each filtered pulse vector, which VectorSearch uses.
   */
  private float[]   codeEnergy; // energy of each code vector
  private float[]   filtered;
  private float[][] paths;
  private float[][] nextPaths;
  private int[][]   pathIndices;
  private int[][]   prevIndices;

  public VectorQuantizer(int n, int dimension, int numVectors, int[] codebook, int bits,
                         int printSigns)
  {
    this.dimension = dimension;
    count = numVectors;
    this.codebook = codebook;
    this.bits = bits;
    signFlag = printSigns;
    indices = new int[count];
    signs = new int[count];
    // For example, bits 5 gives 32 entries: indices 0..31 are used as they are, and indices 32..63
    // stand for the same entries negated.
    codebookSize = (1 << bits);
    // Ten rows match the beam width cap applied in quantize.
    paths = new float[10][n];
    nextPaths = new float[10][n];
    prevIndices = new int[10][count];
    pathIndices = new int[10][count];
    residual = new float[n];
    output = new float[n];
    filtered = new float[n];
    codeEnergy = new float[codebookSize];
  }

  public final void quantize(float[] signal, float[] pa, float[] pb, float[] pc, int np,
                             int size, float[] excitation, int offset, float[] gr,
                             BitPacker out, int n)
  {
    // n is the beam width, limited to the number of rows allocated for paths.
    if (n > 10)
    {
      n = 10;
    }
    // Precompute pulse dictionary
    float[] pulseVectors = new float[codebookSize * dimension];
    int[] indices2 = new int[n];
    float[] dist2 = new float[n];
    float[] newSum = new float[n];
    float[] bestDist = new float[n];
    // clear path indices
    for (int i = 0; i < n; i++)
    {
      for (int j = 0; j < count; j++)
      {
        prevIndices[i][j] = pathIndices[i][j] = -1;
      }
    }
    // initialize paths
    for (int i = 0; i < n; i++)
    {
      for (int j = 0; j < size; j++)
      {
        paths[i][j] = signal[j];
      }
    }
    // Precompute pulse vectors
    for (int i = 0; i < codebookSize; i++)
    {
      int off1 = i * dimension;
      int off2 = i * dimension;
      for (int j = 0; j < dimension; j++)
      {
        pulseVectors[off1 + j] = 0;
        for (int k = 0; k <= j; k++)
        {
          // Each pulse vector is codebook entry i convolved with gr and truncated to dimension
          // samples: out[j] is the sum over k up to j of c[k]*gr[j-k]/32.
          pulseVectors[off1 + j] += .03125 * codebook[off2 + k] * gr[j - k];
        }
      }
      codeEnergy[i] = 0;
      for (int j = 0; j < dimension; j++)
      {
        codeEnergy[i] += pulseVectors[off1 + j] * pulseVectors[off1 + j];
      }
    }
    // clear running residual dist metric
    for (int i = 0; i < n; i++)
    {
      dist2[i] = 0;
    }
    // loop over framesize 
    for (int s = 0; s < count; s++)
    {
      int off = s * dimension;
      // clear distance matrix
      for (int i = 0; i < n; i++)
      {
        // Errors are never negative, so -1 marks an empty slot; the checks against -.5 test for
        // it.
        newSum[i] = -1;
      }
      for (int i = 0; i < n; i++)
      {
        // This fills indices2 with this path's top n candidates for the subvector at off. An index
        // of codebookSize or more means the negated entry.
        if (signFlag != 0)
        {
          VectorSearch.insertTopKSigned(paths[i], off, pulseVectors, dimension, codebookSize,
                                        codeEnergy, n, indices2, bestDist);
        }
        else
        {
          VectorSearch.insertTopK(paths[i], off, pulseVectors, dimension, codebookSize,
                                  codeEnergy, n, indices2, bestDist);
        }
        for (int nv = 0; nv < n; nv++)
        {
          float temp = 0;
          float[] path = paths[i];
          for (int j = off; j < off + dimension; j++)
          {
            residual[j] = path[j];
          }
          float factor = 1;
          int i2 = indices2[nv];
          if (i2 >= codebookSize)
          {
            factor = -1;
            i2 -= codebookSize;
          }
          int i3 = i2 * dimension;
          if (factor > 0)
          {
            for (int j = 0; j < dimension; j++)
            {
              residual[off + j] -= pulseVectors[i3 + j];
            }
          }
          else
          {
            for (int j = 0; j < dimension; j++)
            {
              residual[off + j] += pulseVectors[i3 + j];
            }
          }
          // The candidate's score is the path's accumulated error plus the squared residual of
          // this subvector.
          temp = dist2[i];
          for (int j = off; j < off + dimension; j++)
          {
            temp += residual[j] * residual[j];
          }
          // Comparison check
          if (temp < newSum[n - 1] || newSum[n - 1] < -.5)
          {
            // Only kept candidates pay for updating the tail past this subvector, by subtracting
            // the pulse's filter ringing. Earlier samples are never read again.
            for (int j = off + dimension; j < size; j++)
            {
              residual[j] = path[j];
            }
            for (int j = 0; j < dimension; j++)
            {
              int factor2 = 1;
              int vecIndex = indices2[nv];
              if (vecIndex >= codebookSize)
              {
                factor2 = -1;
                vecIndex -= codebookSize;
              }
              float pulse = factor2 * .03125f * codebook[vecIndex * dimension + j];
              int oj = dimension - j;
              for (int k = off + dimension; k < size; k++)
              {
                // Pulse sample j reaches tail sample k with lag k-(off+j). With dimension 4 and
                // j=1, the first tail sample uses gr[3].
                residual[k] -= pulse * gr[oj++];
              }
            }
            int k;
            // k is the first slot that is empty or worse than temp. Later entries shift down one
            // slot and the last one is dropped, so newSum stays in ascending order.
            for (k = 0; k < n; k++)
            {
              if (temp < newSum[k] || newSum[k] < -.5)
              {
                break;
              }
            }
            for (int l = n - 1; l > k; l--)
            {
              for (int m = off + dimension; m < size; m++)
              {
                nextPaths[l][m] = nextPaths[l - 1][m];
              }
              for (int m = 0; m < count; m++)
              {
                pathIndices[l][m] = pathIndices[l - 1][m];
              }
              newSum[l] = newSum[l - 1];
            }
            for (int m = off + dimension; m < size; m++)
            {
              nextPaths[k][m] = residual[m];
            }
            for (int m = 0; m < count; m++)
            {
              // The new path's index history is its parent's history plus this step's choice.
              pathIndices[k][m] = prevIndices[i][m];
            }
            pathIndices[k][s] = indices2[nv];
            newSum[k] = temp;
          }
        }
        // At the first subvector every path holds the same signal, so only path 0 is expanded to
        // avoid duplicate candidates.
        if (s == 0)
        {
          break;
        }
      }
      // Exchange paths 
      float[][] tmp = paths;
      paths = nextPaths;
      nextPaths = tmp;
      for (int i = 0; i < n; i++)
      {
        for (int j = 0; j < count; j++)
        {
          prevIndices[i][j] = pathIndices[i][j];
        }
      }
      for (int i = 0; i < n; i++)
      {
        dist2[i] = newSum[i];
      }
    }
    // highest ranking path
    for (int i = 0; i < count; i++)
    {
      // Slot 0 holds the smallest total error because the list is kept in ascending order.
      indices[i] = pathIndices[0][i];
      // With signFlag set, the sign lands in the top bit. Because writeBits goes most significant
      // first, the sign precedes the index, matching decodeNoise.
      out.writeBits(indices[i], bits + signFlag);
    }
    for (int i = 0; i < count; i++)
    {
      int i2 = indices[i];
      int factor = 1;
      if (i2 >= codebookSize)
      {
        factor = -1;
        i2 -= codebookSize;
      }
      for (int j = 0; j < dimension; j++)
      {
        // output holds the chosen vectors before filtering; it is added to the excitation as is.
        output[dimension * i + j] = factor * .03125f * codebook[i2 * dimension + j];
      }
    }
    for (int i = 0; i < size; i++)
    {
      excitation[offset + i] += output[i];
    }
    AdaptiveLpcFilter.applyCascadeFilter(output, 0, pa, pb, pc, filtered, size, np);
    for (int i = 0; i < size; i++)
    {
      // signal is left with the part of the target that the chosen vectors' filtered response did
      // not cover.
      signal[i] -= filtered[i];
    }
  }

  /**
   * Reads all count fields first, each as a sign bit when signFlag is set and then a bits-wide
   * index, matching the order quantize writes. With bits 5, a 6-bit value 100101 gives sign 1 and
   * index 5.
   */
  public final void decodeNoise(float[] excitation, int offset, int length, BitPacker in)
  {
    for (int i = 0; i < count; i++)
    {
      int i2;
      if (signFlag != 0)
      {
        signs[i] = in.readBits(1);
      }
      else
      {
        signs[i] = 0;
      }
      i2 = in.readBits(bits);
      indices[i] = i2;
    }
    for (int i = 0; i < count; i++)
    {
      int i2 = indices[i];
      float factor = 1.0f;
      if (signs[i] != 0)
      {
        factor = -1.0f;
      }
      for (int j = 0; j < dimension; j++)
      {
        excitation[offset + dimension * i + j]
          += factor * .03125f * codebook[i2 * dimension + j];
      }
    }
  }

}
