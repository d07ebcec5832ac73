/*
 * Collects StoneRun objects under one owner colour and derives counts from them. It computes a
 * total from run sizes and eyes, the set of distinct liberty points of the owner's runs, and a
 * status class from the flags field. Runs are deduplicated by their mark value when added or
 * merged.
 */
package unnamed;

import java.awt.Point;
import java.util.Vector;

public final class StoneGroup
{

    public StoneGroup(GoBoard2 parent, int colour_v, int id_v)
    {
        owner = colour_v;
        status = 0;
        id = id_v;
        flags = 0;
        marked = 0;
        eyes = 0;
    }

    public final void dump()
    {
        Vector liberties = getPoints();
        System.out.println("id=" + id + " " +
                "family consists of.\\201@status= " + status +
                " dame=" + liberties.size());
        for (int i = 0; i < stones.size(); i++)
        {
            StoneRun run = (StoneRun)stones.elementAt(i);
            run.dump();
        }
    }

    public final void replaceStone(StoneRun run, int position)
    {
        // position must be a valid index, or Vector throws.
        stones.removeElementAt(position);
        stones.insertElementAt(run, position);
    }

    public final int addStone(StoneRun source)
    {
        int place = 0;
        for (int i = 0; i < stones.size(); i++)
        {
            StoneRun run = (StoneRun)stones.elementAt(i);
            // Duplicates are found by equal mark, not by identity; the method returns 0 in both
            // outcomes.
            if (run.mark == source.mark)
                return 0;
        }
        stones.addElement(source);
        return place;
    }

    public final boolean isAlive()
    {
        // 1 and 20 are the alive values that classify can return.
        if (status == 1) return true;
        if (status == 20) return true;
        return false;
    }

    /**
     * Reads flags as a low byte and a second byte. A low byte of 8 or more gives 12; otherwise a
     * countLiberties result below 7 gives 1, a second byte of exactly 0x400 gives 20, and anything
     * else gives 1.
     */
    public final int classify()
    {
        int group = flags & 0xff;
        int group_detail = flags & 0xff00;
        if (group >= 12) group_detail &= ~0x80;
        if (group >= 8) return 12;
        if (countLiberties() < 7) return 1;
        if (group_detail == 0x400) return 20;
        return 1;
    }

    /**
     * Copies source's runs through addStone, so runs whose mark is already present are skipped;
     * source keeps its runs, and the result is always 1.
     */
    public final int mergeFrom(StoneGroup source)
    {
        int result = 1;
        for (int i = 0; i < source.stones.size(); i++)
        {
            StoneRun run = (StoneRun)source.stones.elementAt(i);
            addStone(run);
        }
        return result;
    }

    public final int countLiberties()
    {
        int liberties = 0;
        int i = 0;
        for (; i < stones.size(); i++)
        {
            StoneRun run = (StoneRun)stones.elementAt(i);
            liberties += run.stoneCount;
        }
        // Any eye adds 16; runs of 3 and 2 stones with one eye give 21.
        if (eyes > 0) liberties += 2*MIN_EYE_SIZE;
        return liberties;
    }

    public final Vector getPoints()
    {
        Vector points = new Vector(30, 10);
        for (int i = 0; i < stones.size(); i++)
        {
            StoneRun family = (StoneRun)stones.elementAt(i);
            // Runs of another colour add no points.
            if (family.colour != owner) continue;
            for (int j = 0; j < family.liberties.size(); j++)
            {
                Point dame = family.getLiberty(j);
                // indexOf relies on Point.equals, so points are deduplicated by their coordinates.
                if (points.indexOf(dame) < 0)
                    points.addElement(dame);
            }
        }

        return points;
    }

    public Vector stones = new Vector(30, 10);
    public int id, status, owner, flags;
    public int liberties;
    public int marked, count, eyes;

    public final static int MIN_EYE_SIZE = 8;
}
