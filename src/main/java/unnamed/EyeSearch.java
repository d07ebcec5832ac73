package unnamed;

/**
 * Classifies a closed eye space from the point codes of GoBoard2.patternCode: (stone << 8) +
 * t2sum + (open neighbours << 2) + (connects << 4). The result is level * 10 + value, with value 4
 * for one eye, 8 for two eyes and 6 for a shape whose vital point decides; -1 for an open space.
 * The shape is told by the point degrees, so the order (chain) is not needed.
 */
public final class EyeSearch
{
    /**
     * Always 0: no shape here needs a status of its own.
     */
    public int status;

    public EyeSearch()
    {
    }

    public final int search(boolean chain, int count, short[] codes)
    {
        status = 0;
        if (count == 1)
        {
            // A one-point eye has no neighbour in any area. It is real when its diagonals hold
            // (connects 4) and half an eye when the opponent can make it false with one move.
            if ((codes[0] & 0xF) != 0)
                return -1;
            int connects = (codes[0] >> 4) & 0xF;
            return connects >= 4 ? 4 : connects >= 2 ? 2 : 0;
        }
        int links = 0, top = 0, vitalStones = 0;
        for (int i = 0; i < count; i++)
        {
            // Bits 2-3 count open neighbours; a low 4 is a point with four neighbours inside.
            int low = codes[i] & 0xF;
            if (low == 0 || low > 4)
                return -1;
            links += low;
            top = Math.max(top, low);
        }
        // Neighbours in any area are counted, so a space that touches another area can show more
        // links than count points have among themselves (2 * count - ceil(2 * sqrt(count))).
        if (links % 2 != 0)
            return -1;
        links /= 2;
        if (links < count - 1 || links > 2 * count - (int)Math.ceil(2 * Math.sqrt(count)))
            return -1;
        if (count >= 7)
            return 8;
        for (int i = 0; i < count; i++)
        {
            if ((codes[i] & 0x100) != 0 && (codes[i] & 0xF) == top)
                vitalStones++;
        }
        boolean cycle = links >= count;
        int value = 8;
        if (count == 2)
            value = 4;
        else if (count == 4 && top == 2 && cycle)
            value = 4;                          // square four
        else if (count == 3 ||
                (count == 4 && top == 3) ||     // pyramid four
                (count == 5 && (top == 4 || cycle)) ||  // crossed or bulky five
                (count == 6 && top == 4 && cycle))      // rabbity six
            value = 6;
        // An opponent stone on the vital point takes the second eye away.
        if (vitalStones > 0 && value > 4)
            value -= 2;
        return value;
    }
}
