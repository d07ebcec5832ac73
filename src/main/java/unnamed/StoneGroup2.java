package unnamed;

import java.util.Arrays;
import java.util.Iterator;

/*** Describes a group of connected stones of the same color.
  *
  *
  * Important invariants:
  * -- stones[] is sorted in ascending BoardPoint value order.  In other words,
  *    in the iteration order of BoardPoint.difference().
  * -- the first neighborCount entries of neighbors[] are sorted in the same
  *    order, so they can be searched with a binary search.
  *
  * The hash code never changes once a group is built, so it is computed
  * in the constructors.
  */
public final class StoneGroup2
{
    /*** The color of the stones in the group.
      */
    public final int color;

        /*** The stones in the group.
         */
    final private BoardPoint[] stones;

        /*** Points on the board adjacent to this group.  Only the first
          *  neighborCount entries are in use.
          */
    public int neighborCount;
    /**
     * Capacity is fixed when the group is built and never grows: 4 for one stone, and stones*2+2
     * after a merge (3 stones give 8). addNeighbor needs a free slot.
     */
    final private BoardPoint[] neighbors;

    /** Pre-computed hash code of the group.
     */
    final private int hash;

    /*** Initialize object with a single stone.
      */
    public StoneGroup2(int color, BoardPoint stone)
    {
        this.color = color;
        this.neighborCount = 0;
        stones = new BoardPoint[1];
        stones[0] = stone;

        // note that a single stone has at most 4 neighbors
        neighbors = new BoardPoint[4];

        // initialize pre-computed hash
        int h = (color * 0x9e379349 + stone.hashCode());
        // This is the value the merge constructor gives for one stone. It starts from color and
        // folds in each stone's hash from the last stone to the first, so equal groups hash alike
        // however they were built.
        hash = h;
    }

    /*** Initialize by merging two groups.  The two StoneGroups must have
      *  the same color and the neighbors arrays must be properly set.
      *
      *  @throws IllegalArgumentException if the two groups have different
      *                                   colors or have a stone in common.
      */
    public StoneGroup2(StoneGroup2 g1, StoneGroup2 g2)
    {
        if (g1.color != g2.color)
          throw new IllegalArgumentException(
                        "Can't merge groups of different color.");
        this.color = g1.color;
        int h = color;

        // calculate new stones list, filling it from the back
        stones = new BoardPoint[g1.stoneCount() + g2.stoneCount()];
        int difference;
        int i1, i2;
        int length = stones.length;

        // Merges the two sorted stone lists from their largest ends, writing each pick into the
        // next free slot from the back, so the result stays ascending.
        for (i1 = g1.stoneCount()-1, i2 = g2.stoneCount()-1;
             (difference = g1.stones[i1].difference(g2.stones[i2])) != 0; )
        {
            BoardPoint stone;
            // g1's stone comes later in the order, so it takes the next slot from the back.
            if (difference > 0)
            {
                stone = g1.stones[i1];
                stones[--length] = stone;
                h = h * 0x9e379349 + stone.hashCode();
                if (i1-- == 0)  // g1 is used up, so the remaining stones
                {               // of g2 fill the front of the list
                    System.arraycopy(g2.stones, 0, stones, 0, i2+1);
                    break;
                }
            }
            else
            {
                stone = g2.stones[i2];
                stones[--length] = stone;
                h = h * 0x9e379349 + stone.hashCode();
                if (i2-- == 0)  // g2 is used up, so the remaining stones
                {               // of g1 fill the front of the list
                    System.arraycopy(g1.stones, 0, stones, 0, i1+1);
                    break;
                }
            }
        }
        // Only the loop condition can leave difference at zero, since a break follows a non-zero
        // result. With both lists sorted, a shared stone is always met before either group runs
        // out.
        if (difference == 0)
            throw new IllegalArgumentException(
                        "Can't merge groups that contain the same stone.");


        // Stones copied by arraycopy are not yet hashed; walking from the back continues the
        // last-to-first fold.
        while (length > 0)
        {
            // add the copied stones to the hash code
            h = h * 0x9e379349 + stones[--length].hashCode();
        }

        // set the new hash code
        hash = h;

        // calculate a new neighbors list
        neighbors = new BoardPoint[stones.length*2 + 2];
        // Merges the two sorted neighbor lists in ascending order and keeps one copy of shared
        // points, so binary search still works on the result.
        neighborCount = 0;
        int indexOne, indexTwo;
        for (indexOne=0, indexTwo=0; indexOne < g1.neighborCount &&
                     indexTwo < g2.neighborCount;)
        {
            final int compareResult =
                        g1.neighbors[indexOne].difference(g2.neighbors[indexTwo]);

            if (compareResult < 0)
            {
                neighbors[neighborCount++] = g1.neighbors[indexOne++];
                continue;
            }
            if (compareResult == 0)
            {
                // shared neighbor: keep only one copy
                neighbors[neighborCount++] = g1.neighbors[indexOne++];
                indexTwo++;
                continue;
            }
            neighbors[neighborCount++] = g2.neighbors[indexTwo++];
        }
        // At most one list has entries left, and they all come after everything merged so far.
        if (indexOne < g1.neighborCount)
        {
            System.arraycopy(g1.neighbors, indexOne,
                                     neighbors, neighborCount,
                                     g1.neighborCount - indexOne);
            neighborCount += g1.neighborCount - indexOne;
        } else
        if (indexTwo < g2.neighborCount)
        {
            final int numToCopy = g2.neighborCount - indexTwo;
            System.arraycopy(g2.neighbors, indexTwo,
                                     neighbors, neighborCount,
                                     numToCopy);
            neighborCount += numToCopy;
        }

    }

    /*** Adds a neighbor to the group, keeping the neighbors sorted.  Does
      *  nothing if it is already present.
      */
    public final void addNeighbor(BoardPoint point)
    {
        int low = 0, high = this.neighborCount;
        // Binary search; on exit low is the first index whose entry comes after point, which is
        // the insertion point.
        while (low != high)
        {
            final int mid = (low + high) >> 1;
            final int compareResult = this.neighbors[mid].difference(point);

            if (compareResult == 0)
                return;

            if (compareResult < 0)
                low = mid + 1;
            else
                high = mid;
        }

        if (low < this.neighborCount)
        {
            if (this.neighbors[low].equals(point))
                return;

            // Shifts the tail right by one. If the array is full, this copy or the store below
            // throws ArrayIndexOutOfBoundsException.
            System.arraycopy(this.neighbors, low,
                                     this.neighbors, low+1,
                                     this.neighborCount - low);
        }

        this.neighbors[low] = point;
        this.neighborCount++;
    }

    /*** Clear the neighbors of a group
     */
    public final void clearNeighbors()
    {
        // Old references stay in the array but are ignored past neighborCount.
        this.neighborCount = 0;
    }

    /*** Removes a certain neighbor of the group
     */
    public final void removeNeighbor(BoardPoint point)
    {
        int low = 0, high = this.neighborCount;
        while (low != high)
        {
            final int mid = (low + high) >> 1;
            final int compareResult = this.neighbors[mid].difference(point);

            if (compareResult == 0)
            {
                low = mid;
                break;
            }

            if (compareResult < 0)
                low = mid + 1;
            else
                high = mid;
        }

        // low is the match, or the insertion point when point is absent; in that case nothing
        // changes.
        if (low < this.neighborCount)
        {
            if (this.neighbors[low].equals(point))
            {
                this.neighborCount--;

                System.arraycopy(this.neighbors, low+1,
                                         this.neighbors, low,
                                         this.neighborCount - low);
            }
        }
    }

    /** Returns a stone from this group suitable for using as
     *  an identifier for the group. */
    public final BoardPoint getFirstStone()
    {
        // This is the smallest stone in sort order, so the same set of stones gives the same
        // identifier whatever the merge order.
        return stones[0];
    }

    /*** Iterates over all stones in the group.
      *
      *  @return an iterator that returns the BoardPoints of this group.
      */
    public final Iterator stoneIterator()
    {
        // The iterator reads the group's own array, not a copy.
        return new StoneIterator(stones, stones.length);
    }


    /*** Get the number of stones in this block
      *  @return the number of stones of this color in the group
      */
    public final int stoneCount() { return stones.length; }

    // hashCode and equals are built off of the stones list and color.
    public final int hashCode() { return hash; }

    public final boolean equals(Object other)
    {
        if (other == this)
            return true;
        if (other == null || !(other instanceof StoneGroup2))
            return false;
        final StoneGroup2 o = (StoneGroup2) other;
        // Neighbors are not compared. Because stones is kept sorted, groups with the same stones
        // match however they were merged.
        if (!(o.color == color && Arrays.equals(stones, o.stones)))
        {
            return false;
        }

        return true;
    }
}
