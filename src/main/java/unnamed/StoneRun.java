package unnamed;

import java.awt.Point;
import java.util.Vector;

/**
 * A chain of stones (colour 1 or 2) or an empty region (colour 0) of GoBoard2, with its liberties.
 * mark is its index in the board's groups.
 */
public final class StoneRun
{

    public StoneRun(int colour_v, Point origin_v)
    {
        colour = colour_v;
        origin = origin_v;
        stones.addElement(origin_v);
        stoneCount = 1;
    }

    /**
     * Also stores the count in lastLibertyCount, which callers read after discarding the result.
     */
    public final int libertyCount()
    {
        lastLibertyCount = liberties.size();
        return lastLibertyCount;
    }

    public final Point getLiberty(int i)
    {
        return (Point)liberties.elementAt(i);
    }

    public final void addLiberty(Point p)
    {
        if (!liberties.contains(p))
            liberties.addElement(p);
    }

    public final void addLibertyAt(Intersection cell)
    {
        addLiberty(new Point(cell.row, cell.column));
    }

    /**
     * Returns the liberties left; 0 means the run is captured.
     */
    public final int removeLiberty(Point p)
    {
        liberties.removeElement(p);
        return liberties.size();
    }

    public final boolean containsStone(Point p)
    {
        return stones.contains(p);
    }

    public final void merge(StoneRun other)
    {
        for (int i = 0; i < other.stones.size(); i++)
            stones.addElement(other.stones.elementAt(i));
        stoneCount += other.stoneCount;
        for (int i = 0; i < other.liberties.size(); i++)
            addLiberty(other.getLiberty(i));
    }

    public final void dump()
    {
        System.out.println("run mark=" + mark + " colour=" + colour + " n=" + stoneCount +
                " libs=" + liberties.size() + " eye=" + eyeShape + " at " + origin);
    }

    public int colour, mark, stoneCount;
    public Vector stones = new Vector(30, 10);
    public Vector liberties = new Vector(10, 10);
    public Point origin, extent;
    public int adjacentCount, eyeShape, lastLibertyCount;
    public boolean dead;
}
