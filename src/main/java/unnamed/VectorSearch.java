package unnamed;

/**
 * Stateless helpers for nearest-value and best-match vector searches.
 * All methods are static.
 */
public final class VectorSearch {

    /**
     * Returns the index of the centroid in `centroids` that is nearest to `value`.
     *
     * @param value The scalar to match.
     * @param centroids Array of centroid values.
     * @param count Number of centroids to consider (must be <= centroids.length).
     * @return Index of the nearest centroid.
     */
    public static final int nearestIndex(float value, float[] centroids, int count){
        // Squared distance; the i == 0 test seeds the best, so the initial 0 is never compared.
        // Ties keep the lower index. A count of 0 returns 0.
        int best = 0;
        float bestScore = 0;
        for (int i = 0; i < count; ++i){
            float d = value - centroids[i];
            d *= d;
            if (i == 0 || d < bestScore){
                bestScore = d;
                best = i;
            }
        }
        return best;
    }

    /**
     * Finds the k-best inner-product matches for a single query and writes them (sorted best-first)
     * into `indices` and `scores`.  Score convention: smaller is better (score = 0.5*bias[j] - dot).
     *
     * @param query    Query vector (length dimCount).
     * @param offsetIn Offset into `query`.
     * @param vectors  Database matrix (rows × dimCount, row-major).
     * @param dimCount Number of dimensions.
     * @param count    Number of database rows.
     * @param bias     Per-row bias to add before final scoring.
     * @param k        Number of results to return.
     * @param indices  Output array of matched indices (sorted best-first), length ≥ k.
     * @param scores   Output array of scores (sorted best-first), length ≥ k.
     */
    public static final void insertTopK(float[] query, int offsetIn, float[] vectors,
                                        int dimCount, int count, float[] bias,
                                        int k, int[] indices, float[] scores){
        int fill = 0;
        int offset = 0;
        for (int i = 0; i < count; ++i){
            // Example: bias 4, query (1, 2), row (3, 1) gives 2 - 5 = -3. vectors must hold count
            // * dimCount values.
            float score = 0.5f * bias[i];
            for (int j = 0; j < dimCount; ++j)
                score -= query[offsetIn + j] * vectors[offset++];
            // The first k rows always enter, and short-circuiting keeps scores[k - 1] unread until
            // then. k must be at least 1.
            if ((i < k || score < scores[k - 1])){
                int m = k - 1;
                // Insertion shift: slots past fill are moved without comparing, and a full list
                // drops its last entry. An equal score lands after existing ones.
                for (; m >= 1 && (m > fill || score < scores[m - 1]); --m){
                    scores[m] = scores[m - 1];
                    indices[m] = indices[m - 1];
                }
                scores[m] = score;
                indices[m] = i;
                // fill keeps growing past k, which is harmless because it is only compared with m.
                ++fill;
            }
        }
    }

    /**
     * Like {@link #insertTopK} but matches each row or its negation, whichever gives the
     * better score.  Matches on the negation have count added to their index.
     */
    public static final void insertTopKSigned(float[] query, int offsetIn, float[] vectors,
                                              int dimCount, int count, float[] bias,
                                              int k, int[] indices, float[] scores){
        int fill = 0;
        int offset = 0;
        for (int i = 0; i < count; ++i){
            float s = 0;
            for (int j = 0; j < dimCount; ++j)
                s -= query[offsetIn + j] * vectors[offset++];
            boolean inv = false;
            // The negated row's dot product has the opposite sign, so keeping s at or below zero
            // picks the better of the two. A dot of -3 gives s = 3, which flips and offsets the
            // index by count.
            if (s > 0){
                inv = true;
                s = -s;
            }
            float score = (float)(s + 0.5 * bias[i]);
            if ((i < k || score < scores[k - 1])){
                int m = k - 1;
                for (; m >= 1 && (m > fill || score < scores[m - 1]); --m){
                    scores[m] = scores[m - 1];
                    indices[m] = indices[m - 1];
                }
                scores[m] = score;
                indices[m] = i;
                ++fill;
                if (inv)
                    indices[m] += count;
            }
        }
    }
}
