/*
 * Maps four values per side plus a paradigm setting to one of the result codes 1 to 6 or 9.
 * classify builds a weighted total per side, then picks a comparison rule by paradigm and stone
 * counts, with paradigm acting as a margin. No state is kept between calls.
 */
package unnamed;

/*** Compares the totals of two sides, each described by four values, and
     returns a result code for the situation.
*/
public final class ShapeEvaluator
{
    /**
     * Indexed by stone count, so counts must lie in 0 to 9 or building the totals throws
     * ArrayIndexOutOfBoundsException.
     */
    public static final int stoneBonus[] = new int[]
    { 0, 1, 2, 3, 5, 8, 12, 17, 30, 30 };

    public static final int classify(int runningTotalAddition1,
                       int stoneCount1, int beforeResult1, int emptyStonesStatus1,
                       int runningTotalAddition2,
                       int stoneCount2, int beforeResult2, int emptyStonesStatus2,
                       int paradigm)
    {
        // Checked first, so two statuses of 100 or more give 9 whatever the other inputs.
        if (emptyStonesStatus1 >= 100 && emptyStonesStatus2 >= 100)
        {
            return 9;
        }

        // A side with no stones has a non-negative status zeroed; a negative status still counts.
        if (stoneCount1 == 0 && emptyStonesStatus1 >= 0)
            emptyStonesStatus1 = 0;
        if (stoneCount2 == 0 && emptyStonesStatus2 >= 0)
            emptyStonesStatus2 = 0;

        // weighted total of each side, including the bonus for its stone count
        int weightedTotal1 =
                    runningTotalAddition1 + emptyStonesStatus1 +
                    stoneBonus[stoneCount1] -
                    beforeResult1;
        // Example: running total 5, status 2, stone count 3 (bonus 3) and before-result 1 give 5 +
        // 2 + 3 - 1 = 9.
        int weightedTotal2 =
                    runningTotalAddition2 + emptyStonesStatus2 +
                    stoneBonus[stoneCount2] -
                    beforeResult2;

        // a side whose total is at most 1 loses outright
        if (paradigm == 0)
        {
            // Side 1 is checked first, so when both totals are 1 or less the result is 2.
            if (weightedTotal1 <= 1)
            {
                               return 2;
            }
            if (weightedTotal2 <= 1)
            {
                return 1;
            }
        }

        // Paradigm 1 with no stones anywhere lands here, so the next branch only sees other
        // paradigms.
        if (paradigm == 0 || (paradigm == 1 && stoneCount1 == 0 && stoneCount2 == 0))
        {
            if (weightedTotal1 > weightedTotal2)
            {
                return 1;
            }
            if (weightedTotal2 > weightedTotal1)
            {
                return 2;
            }
            return 3;
        }

        if (stoneCount1 == 0 && stoneCount2 == 0)
        {
            // A lead of exactly paradigm minus 1 gives 5 or 6. Example: paradigm 3, totals 10 and
            // 9: 10 - 2 neither beats nor equals 9, 9 - 2 neither beats nor equals 10, so the
            // result is 4.
            if (weightedTotal1 - paradigm + 1 > weightedTotal2)
            {
                return 1;
            }
            if (weightedTotal1 - paradigm + 1 == weightedTotal2)
            {
                return 5;
            }
            if (weightedTotal2 - paradigm + 1 > weightedTotal1)
            {
                return 2;
            }
            if (weightedTotal2 - paradigm + 1 == weightedTotal1)
            {
                return 6;
            }
            return 4;
        }

        if (stoneCount1 == 0 || stoneCount2 == 0)
        {
            // The side without stones pays the margin.
            if (stoneCount1 == 0)
            {
                weightedTotal1 -= paradigm;
            } else
            {
                weightedTotal2 -= paradigm;
            }

            if (weightedTotal1 > weightedTotal2)
            {
                return 1;
            }
            if (weightedTotal2 > weightedTotal1)
            {
                return 2;
            }
            return 3;
        }

        // equal stone counts, or both counts below 4
        if (stoneCount1 == stoneCount2 ||
              (stoneCount1 < 4 && stoneCount2 < 4))
        {
            // A lead equal to the full paradigm gives 5 or 6.
            if (weightedTotal1 - paradigm > weightedTotal2)
            {
                return 1;
            }
            if (weightedTotal1 - paradigm == weightedTotal2)
            {
                return 5;
            }
            if (weightedTotal2 - paradigm > weightedTotal1)
            {
                return 2;
            }
            if (weightedTotal2 - paradigm == weightedTotal1)
            {
                return 6;
            }
            return 4;
        }

        // Counts differ and one is at least 4; the smaller group pays the margin.
        if (stoneCount1 < stoneCount2)
        {
            weightedTotal1 -= paradigm;
        } else
        {
            weightedTotal2 -= paradigm;
        }

        if (weightedTotal1 > weightedTotal2)
        {
            return 1;
        }
        if (weightedTotal2 > weightedTotal1)
        {
            return 2;
        }
        return 3;
    }
}
