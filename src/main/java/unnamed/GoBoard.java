package unnamed;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Random;
import java.util.Stack;

/**
 * A board class which maintains the positions of the stones on the board.
 * The board keeps an incremental Zobrist hash value, which represents the
 * board position, along with the capture counts and the ko point.
 */
public class GoBoard extends EventSource {

    /** Board size, or number of intersections on either side of the board. */
    public final int size;

    /** The color array for the board grid. This array contains color values
     * (0 and 1 for stones, 2 for empty), acting as a map to the stones on the board. */
    private final int[][] colors;

    /** The group array contains references to the stone containers that
     * represent the group to which each grid point belongs. */
    private final StoneGroup2[][] groups;

    /** Zobrist keys for computing hash. */
    private static final int[][][] zobristKeys = buildZobristKeys();

    /** Hash representation of board position. The hash is updated whenever
     * stones are added to or removed from the board. */
    public int hash = 0;

    /** Number of captured stones for each player color, where the indices are
     * stone colors. */
    public int[] captured = new int[2];

    /** Ko point, or <TT>null</TT> if there is no ko point. */
    public BoardPoint koPoint = null;

    /** Color of player whose turn is restricted by ko. */
    public int koColor;

    /** An array of board points */
    private final BoardPoint[] points;

    /** Creates a board of the indicated size. The created board is empty. */
    public GoBoard(int size) {
        this.size = size;
        colors = new int[size][size];
        groups = new StoneGroup2[size][size];

        // Points are stored row by row: index i + j*size holds (i, j). packColors and
        // pointIterator use this order.
        points = new BoardPoint[size*size];

        // New int arrays start at 0, which is a stone color, so resetBoard is what turns every
        // point to empty (2) here. It fires one point event per point, and points is not yet
        // filled at that moment.
        resetBoard();

        for (int j = 0; j < size; j++)
            for (int i = 0; i < size; i++)
                points[i + j*size] = BoardPoint.at(i, j);
    }

    /**
     * Adds a stone to the board grid, adjusting surrounding positions as
     * required. If the placement of the stone results in stone capture, the
     * appropriate counter in the board maintained count is updated. The board
     * ko point is updated to reflect the placement of the stone.
     *
     * <P>As side effects, this method may also change the color or group of
     * several other surrounding points and updates the Zobrist hash value to
     * reflect the new position.
     *
     * @param point      Point to place
     * @param color      Color of piece to place
     * @param countCaptures  If true, update capture tally and send an event.
     * @param delta      If non-null, add to this delta to represent the board change
     * @exception RuntimeException If the point is off the board or the color
     *   is not 0 or 1.
     * @return True on success, false if the point is already occupied
     */
    public final boolean play(BoardPoint point, int color, boolean countCaptures, StoneDelta delta) {
      return playMove(point, color, countCaptures, true, delta);
    }

    public final boolean playMove(BoardPoint point, int color, boolean countCaptures, boolean isPlay, StoneDelta delta) {
        // Coordinates must lie in 0..size-1 and the color must be 0 or 1; anything else throws
        // before the board is touched.
        if (point.x < 0 || point.x >= size ||
            point.y < 0 || point.y >= size ||
            (color != 0 && color != 1))
          throw new RuntimeException();

        // Only an empty point can take a stone
        if (getColor(point) != 2) {
          return false;
        }

        // The ko point from the previous move never survives a move; it is set again below only if
        // this move captures exactly one stone.
        koPoint = null;

        final int opponent = RankUtil.opponentOf(color);

        // Initialize temporary variables; build new stone group
        StoneGroup2 newGroup = new StoneGroup2(color, point);
        boolean needEvent = false;

        if (delta != null)
            delta.removeStone(newGroup);

        // Place the new stone and add the free neighbors to the SGC
        setColor(point, color, newGroup, isPlay);
        Iterator i = point.neighbors(size);
        while (i.hasNext()) {
            BoardPoint p = (BoardPoint) i.next();
            if (getColor(p) == 2)
                newGroup.addNeighbor(p);

            // If neighboring stone is of same color, merge the containers
            else if (getColor(p) == color) {
                StoneGroup2 oldGroup;
                // Two neighbors may belong to the same group; after the first merge the second one
                // already maps to newGroup and is skipped.
                if ((oldGroup = getGroup(p)) == newGroup)
                    continue;

                // The new stone fills what was a liberty of the old group.
                oldGroup.removeNeighbor(point);

                StoneGroup2 merged = new StoneGroup2(newGroup, oldGroup);
                if (delta != null) {
                    delta.addStone(newGroup);
                    delta.addStone(oldGroup);
                    delta.removeStone(merged);
                }
                newGroup = merged;

                // The merged container is new, so every stone in it must be pointed at it again;
                // otherwise getGroup returns a stale group.
                Iterator i2 = newGroup.stoneIterator();
                while (i2.hasNext())
                    setGroup((BoardPoint)i2.next(), newGroup);
            }

            // If neighboring stone is of opposite color, remove it from
            // its SGC. If it's captured, remove the group.
            else if (getColor(p) == opponent) {
                StoneGroup2 oldGroup = getGroup(p);

                oldGroup.removeNeighbor(point);
                // No liberties left means the opponent group is captured. A lone captured stone
                // makes its point the ko candidate for the opponent.
                if (oldGroup.neighborCount == 0) {
                    if (oldGroup.stoneCount() == 1) {
                        koPoint = oldGroup.getFirstStone();
                        koColor = opponent;
                    }

                    if (delta != null)
                        delta.addStone(oldGroup);

                    if (countCaptures)
                    {
                      // Capture counts change whenever countCaptures is set; the event fires only
                      // for real plays.
                      needEvent = isPlay;
                      captured[color] += oldGroup.stoneCount(); }

                    // Removing the captured stones gives their points back as liberties to the
                    // adjacent groups, including the new one, before the suicide test.
                    removeGroup(oldGroup, isPlay);
                }
            }
        }

        // Suicide test. It runs after all captures, so a move that captures is never suicide;
        // otherwise the whole new group is removed and credited to the opponent.
        if (newGroup.neighborCount == 0) {
            removeGroup(newGroup, isPlay);
            if (delta != null)
                delta.addStone(newGroup);

            if (countCaptures)
            {
              needEvent = isPlay;
              captured[opponent] += newGroup.stoneCount(); }
        }

        // if this newly placed piece has one liberty then it is where the ko point could occur
        if (koPoint != null &&
            (getGroup(point).neighborCount != 1 || getGroup(point).stoneCount() != 1)) {
                koPoint = null;
        }

        if (needEvent) {
          notifyState(1);
        }

        return true;
    }

    /**
     * Puts the stones of a group back on the board and rebuilds its
     * liberties and those of the neighboring groups.
     * @param group Stone group
     */
    private void refreshGroup(StoneGroup2 group, boolean isPlay) {
        // Build new neighbor list and set colors
        group.clearNeighbors();
        // All stones get their color first, so the liberty scan below never counts a stone of the
        // same group as empty.
        for (Iterator i = group.stoneIterator(); i.hasNext();)
            setColor((BoardPoint)i.next(), group.color, group, isPlay);

        for (Iterator i = group.stoneIterator(); i.hasNext();) {
            BoardPoint p = (BoardPoint)i.next();
            for (Iterator i2 = p.neighbors(size); i2.hasNext();) {
                BoardPoint n = (BoardPoint)i2.next();
                if (getColor(n) == 2)
                    group.addNeighbor(n);
                else {
                    StoneGroup2 ng = getGroup(n);
                    // Neighboring groups of other stones lose the point just filled as a liberty.
                    if (ng != null && ng != group)
                        ng.removeNeighbor(p);
                }
            }
        }
    }

    /**
     * Removes a stone container. Stones are removed (i.e. set to empty) and
     * their groups are erased; neighboring groups gain the freed liberties.
     * @param group      Group to remove
     */
    private void removeGroup(StoneGroup2 group, boolean isPlay) {
        group.clearNeighbors();

        // For each stone, clear it from the grids
        for (Iterator i = group.stoneIterator(); i.hasNext();) {
            BoardPoint point = (BoardPoint)i.next();
            // Stones are cleared one by one. Stones not yet cleared still belong to this group and
            // are skipped, so the group never gains its own points as liberties.
            setColor(point, 2, null, isPlay);
            for (Iterator i2 = point.neighbors(size); i2.hasNext();) {
                StoneGroup2 g = getGroup((BoardPoint)i2.next());
                if (g != null && !g.equals(group))
                    g.addNeighbor(point);
            }
        }
    }

    /**
     * Load the board state with a serialized delta, firing events for the
     * changes.
     *
     * @param delta Board position described as a delta from this position
     */
    public final void load(StoneDelta delta) {
      load(delta,true); }

    /**
     * The delta carries the ko point in koPoint, the ko color in koColor and the two capture
     * counts in getCaptures 0 and 1.
     */
    public void load(StoneDelta delta, boolean isPlay) {
        koPoint = delta.koPoint;
        koColor = delta.koColor;

        if (captured[0] != delta.getCaptures(0) || captured[1] != delta.getCaptures(1)) {
          captured[0] = delta.getCaptures(0);
          captured[1] = delta.getCaptures(1);
          // The capture event fires only when a count actually changed.
          if (isPlay)
            notifyState(1);
        }

        // Remove stones
        for (Iterator i = delta.removedIterator(); i.hasNext();)
            removeGroup((StoneGroup2)i.next(), isPlay);

        // Add stones
        for (Iterator i = delta.addedIterator(); i.hasNext();)
            refreshGroup((StoneGroup2)i.next(), isPlay);
    }

    /**
     * Returns the color of the stone in the grid at the given indices.
     * @param point Point on board to check
     * @return Color of stone, or 2 if no stone occupies the location
     */
    public final int getColor(BoardPoint point) {
        return colors[point.x][point.y]; }

    /**
     * Gets the group occupying a board location.
     * @param point Point to get group for
     */
    public final StoneGroup2 getGroup(BoardPoint point) {
        return groups[point.x][point.y];
    }

    private final void setGroup(BoardPoint point, StoneGroup2 group) {
        groups[point.x][point.y] = group;
    }

    /**
     * Sets color in both the color grid and the Zobrist hash keys.
     */
    private final void setColor(BoardPoint point, int color, StoneGroup2 group, boolean isPlay) {
        // The group is always written, even when the color stays the same.
        groups[point.x][point.y] = group;
       if (color != colors[point.x][point.y]) {
            // XOR takes out the key of the old color and puts in the key of the new one, so the
            // hash depends only on the current colors, not on the order of moves.
            hash ^= zobristKeys[point.x][point.y][color] ^
                zobristKeys[point.x][point.y][colors[point.x][point.y]];
            colors[point.x][point.y] = color;
            // Point events fire only on a real color change and only for plays.
            if (isPlay)
                notifyStateWithValue(0, point);
        }
  }

    /**
     * Returns the capture count stored for the given color.
     * @param color Color of stones to query
     * @return Number of captured stones
     */
    public final int getCaptured(int color) {
        return captured[color];
    }

    /**
     * Returns an iterator over the points on this board
     */
    public final Iterator pointIterator() {
        return Arrays.asList(points).iterator(); }

    /**
     * Reset everything. Events are fired for every change made.
     */
    public void clear() {
        koPoint = null;
        resetBoard(); }

    /** Reset the board: clear stones, reset captures to zero. */
    private void resetBoard() {
      if (captured[0] != 0 || captured[1] != 0) {
        captured[0] = 0;
        captured[1] = 0;
        notifyState(1);
      }

      for (int i = 0; i < size; i++)
        for (int j = 0; j < size; j++)
          if (colors[i][j] != 2) {
            colors[i][j] = 2;
            groups[i][j] = null;
            notifyStateWithValue(0, BoardPoint.at(i,j));
          }

      hash = 0;
    }

  /** Get the incremental hash value for this board. */
  public final int hashCode() {
    return hash; }

  /** Returns true if the specified coordinates are a ko point
      for the specified player. */
  public final boolean isKoPoint(BoardPoint koPoint, int koColor) {
    return (this.koPoint == koPoint && this.koColor == koColor); }

    /** Builds Zobrist keys for boards of up to 38x38 points; the key for
     *  an empty point is always 0.
     */
    private static int[][][] buildZobristKeys() {
      // The fixed seed gives the same keys on every run, so hashes are comparable across runs.
      // Boards larger than 38 would index past this table.
      Random zobGen = new Random(5);
      int[][][] zobrist = new int[38][38][3];
      for (int i = 0; i < 38; i++) {
        for (int j = 0; j < 38; j++) {
          zobrist[i][j][0] = zobGen.nextInt();
          zobrist[i][j][1] = zobGen.nextInt();
          zobrist[i][j][2] = 0; } }

      return zobrist; }

    /**
     * Packs a Go board into an array of integers.
     * Each grid intersection is stored in the integer array using only two bits. By
     * packing the grid into an array of integers in this manner, the resulting array
     * can be indexed and transferred with some degree of ease.
     * @return An integer array with the go board position packed into it
     */
    public final int[] packColors() {
        // Two bits per point, 16 points per int. A 19x19 board has 361 points, which needs
        // (361+15)/16 = 23 ints; point 17 lands in int 1 at bits 2-3.
        int[] grid = new int[((size*size)+15)/16];
        int count = 0;
        for (int j=0; j < points.length; j++) {
          int stone = getColor(points[j]);
          grid[count>>4] |= stone<<((count & 0x0F)<<1);
          count++;
        }
        return grid;
    }

    /**
     * Remove the stone at a point, replaying the rest of its group.
     */
    public void removeStone(BoardPoint point) {
        removeStone(point, null); }

    /**
     * Remove the stone at a point; the other stones of its group are
     * played again.  If delta is non-null, put the delta for any
     * changes in it.
     */
    public final void removeStone(BoardPoint point, StoneDelta delta) {
        if (point.x < 0 || point.x >= size ||
            point.y < 0 || point.y >= size)
          throw new RuntimeException();

        if (getColor(point) == 2)
          return;

        StoneGroup2 group = getGroup(point);
        if (delta != null)
            delta.addStone(group);
        // The group is lifted without point events, then its other stones are played again one by
        // one. This may split it into several groups and may capture. Only the final event below
        // is fired.
        removeGroup(group, false);
        for (Iterator i = group.stoneIterator(); i.hasNext();) {
            BoardPoint p = (BoardPoint)i.next();
            if (!p.equals(point))
                playMove(p, group.color, true, false, delta); }

        notifyStateWithValue(0, point);
    }

    /**
     * Allow opposite color to move at the current ko point,
     * overriding ko.
     */
    public final void clearKo() {
        koPoint = null; }

    /**
     * Finds all points on the board that are reachable from the given
     * point. Points whose color is set in the <TT>stopColors</TT> bit mask
     * will be considered unreachable and will stop the "flood fill"-like
     * search that this method implements. Points in <TT>blocks</TT> are
     * treated as empty points.
     *
     * <P>Elements in the returned iterator are of type <TT>BoardPoint</TT>.
     *
     * @param point         Starting point for the search
     * @param stopColors    Bit mask of colors that stop the search; a point
     *                      is blocked if bit <TT>1 << (its color)</TT> is set
     * @param blocks        Set of points treated as empty, or null
     */
    public final Iterator reachableIterator(BoardPoint point, int stopColors, HashSet blocks) {
        // Create a hash set and a stack
        final HashSet reachables = new HashSet();
        final Stack stack = new Stack();

  // The start point is tested by its own color; blocks apply only to the points reached from it.
  if ((stopColors & (1<<getColor(point))) == 0) {
            reachables.add(point);
            stack.push(point);
        }

        while (!stack.empty()) {
            point = (BoardPoint)stack.pop();
            for (Iterator i = point.neighbors(size); i.hasNext();) {
                BoardPoint p = (BoardPoint)i.next();
                int color = getColor(p);
                if (blocks != null && blocks.contains(p))
                    color = 2;

                // add returns false for a point already seen, so each point is pushed at most
                // once.
                if ((stopColors & (1<<color)) == 0 && reachables.add(p))
                    stack.push(p);
            }
        }

        return reachables.iterator();
    }

    /** Returns the line coordinates used for handicap stones on a board of
     *  the given size, or an empty array if the size is below 9.  Size 9
     *  uses line 2 instead of 3; odd sizes also get the center line.
     */
    public static final int[] distribute(int size) {
        // The argument is a board size. 19 gives {3, 15, 9}, 13 gives {3, 9, 6}, 9 gives {2, 6, 4}
        // and 10 gives {3, 6}.
        if (size < 9)
            return new int[] {};
        int[] lines = new int[2+size%2];
        lines[0] = (size == 9 ? 2 : 3);
        lines[1] = size-1 - lines[0];
        if (lines.length == 3)
            lines[2] = size/2;

        return lines;
    }
}
