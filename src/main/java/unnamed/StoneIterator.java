/*
 * Walks the first length entries of a given BoardPoint array in order; remove is unsupported.
 */
package unnamed;

import java.util.Iterator;

public final class StoneIterator implements Iterator
{
    public final BoardPoint[] stones;
    public final int length;
    public int index;

    public StoneIterator(BoardPoint[] stones, int length)
    {
        this.stones = stones;
        this.length = length;
        index = 0;
    }

    public final boolean hasNext()
    {
        // Bounded by length rather than stones.length, so later array entries are never returned.
        return index < length;
    }

    public final Object next() { return stones[index++]; }

    public final void remove()
    {
        throw new UnsupportedOperationException();
    }
}
