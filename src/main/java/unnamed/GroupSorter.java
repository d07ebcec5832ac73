package unnamed;

import java.util.Comparator;

/**
 * Sort games by rank and move count
 */
public final class GroupSorter
    implements Comparator
{
    /**
     * Sort games by rank and move count, using a default key
     */
    public GroupSorter() {
        this("tIyP]j3<");
    }

    /**
     * Sort games by rank and move count, using the given saved key.
     * The default is mode 0, if key is not in Settings
     */
    public GroupSorter(String key) {
        this(key, 0);
    }

    /**
     * Sort games by rank and move count, using the given saved key
     * @param modeDefault used in case the mode is not stored in
     * Settings.  See the constants
     */
    public GroupSorter(String key, int modeDefault)
    {
        this.key = key;
        // A stored value under the key wins over modeDefault. The default applies only when
        // nothing is saved.
        this.mode = Settings.getInt(key, modeDefault);
    }

    /**
     * Change the method
     * @param mode one of the SORT_ constants
     */
    public final void setMode(int mode) {
        // Saved at once, so the next sorter built with this key starts in this mode.
        this.mode = mode;
        Settings.setInt(key, mode);
    }

    public final int compare(Object o1, Object o2)
    {
        // Nulls sort first, then games with a time warning come before all others.
        if (o1 == null) {
            if (o2 == null)
                return 0;
            else
                return -1;
        } else if (o2 == null)
            return 1;
        final Game left = (Game)o1;
        final Game right = (Game)o2;
        
        //highlight games needing attention to top
        if (left.hasTimeWarning() != right.hasTimeWarning())
        	return left.hasTimeWarning() ? -1 : 1;
        	
        int mode = this.mode;

        // Age mode puts handicap games last, then forfeited ones, then continues as composite.
        if (mode == SORT_BY_AGE)
        {
            boolean result = left.hasHandicap;
            if (result != right.hasHandicap)
                return result ? 1 : -1;
            result = left.isForfeited();
            if (result != right.isForfeited())
                return result ? 1 : -1;
            mode = SORT_COMPOSITE;
        }
        // Positive when right has more moves, so busier games come first. Left 10 and right 30
        // give 20.
        int diff = right.moveCount - left.moveCount;
        if (mode == SORT_COMPOSITE
            || mode == SORT_BY_DIFFERENCE && diff == 0)
        {
            // Each side's ranks are ordered high then low, and highs are compared first, then
            // lows; higher ranks come first. (5, 3) against (7, 5) returns 2.
            int rl0 = left.getPlayerColor(1).rank();
            int rl1 = left.getPlayerColor(0).rank();
            if (rl1 > rl0) {
                int swap = rl0; rl0 = rl1; rl1 = swap;
            }
            int rr0 = right.getPlayerColor(1).rank();
            int rr1 = right.getPlayerColor(0).rank();
            if (rr1 > rr0) {
                int swap = rr0; rr0 = rr1; rr1 = swap;
            }
            if (rl0 == rr0) {
                rl0 = rl1;
                rr0 = rr1;
            }
            if (rl0 != rr0) {
                return rr0 - rl0;
            }
        }
        if ((mode == SORT_BY_DIFFERENCE
            || mode == SORT_COMPOSITE) && diff != 0)
            return diff;
        // Only mode 2 compares player 0. Mode 1 and every tie from the other modes fall back to
        // player 1.
        if (mode == SORT_BY_KYU)
            return left.getPlayerColor(0).compareTo(right.getPlayerColor(0));
        else
            return left.getPlayerColor(1).compareTo(right.getPlayerColor(1));
    }

    public final static int SORT_BY_AGE = 0;
    public final static int SORT_BY_DIFFERENCE = 0x3;
    public final static int SORT_COMPOSITE = 0x4;
    public final static int SORT_KYU = 0x1;
    public final static int SORT_BY_KYU = SORT_KYU + 1;

    private final String key;
    public int mode;
}
