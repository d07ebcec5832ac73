/*
 * Copies a GoBoard and adds a bitmask of flags to every point, held in a short, so flag numbers 0
 * to 15 fit. The constructor replays the template's stones of colors 0 and 1 and copies its
 * capture counts. getState reports 2 for a point with flag 0 set, and otherwise the board color.
 */
package unnamed;

import java.util.Iterator;

public final class PointFlagBoard extends GoBoard {
    /**
     * Each side has size plus 2 entries, giving one spare row and column on every edge.
     */
    private final short[][] flags;

    public static final int offsetOf(int p) {
        return 0 + p + 1 + 1;
    }

    public PointFlagBoard(GoBoard template) {
        super(template.size);
        this.flags = new short[template.size + 2][template.size + 2];
        Iterator it = template.pointIterator();

        while (it.hasNext()) {
            BoardPoint point;
            int color;
            // Points of any other color are not replayed.
            if ((color = template.getColor(point = (BoardPoint) it.next())) == 1 || color == 0) {
                this.play(point, color, true, null);
            }

            this.captured[1] = template.getCaptured(1);
            this.captured[0] = template.getCaptured(0);
            this.flags[point.x + 1][point.y + 1] = 0;
        }

    }

    public final boolean hasFlag(BoardPoint point, int flag) {
        try {
            // A point outside the array returns false instead of throwing.
            if ((this.flags[point.x][point.y] & 1 << flag) != 0) {
                return true;
            }

            return false;
        } catch (ArrayIndexOutOfBoundsException exc) {
            return false;
        }
    }

    public final void setFlag(BoardPoint point, int flag, boolean on) {
        if (on) {
            this.flags[point.x][point.y] = (short) (this.flags[point.x][point.y] | 1 << flag);
        } else {
            // Clearing ANDs with the complement of the bit. For flag 3, 0x0008 becomes 0xFFF7.
            this.flags[point.x][point.y] = (short) (this.flags[point.x][point.y] & (1 << flag ^ 0xFFFFFFFF));
        }

    }

    public final void setFlagForAll(int flag, boolean on) {
        int size = this.size + 1;
        short mask = (short) (1 << flag);
        if (!on) {
            // For clearing, the mask is inverted once before the loop, so every entry is ANDed
            // with it.
            mask = (short) (mask ^ 0xFFFFFFFF);
        }

        for (int x = 0; x < size; x++) {
            for (int y = 0; y < size; y++) {
                if (on) {
                    this.flags[x][y] = (short) (this.flags[x][y] | mask);
                } else {
                    this.flags[x][y] = (short) (this.flags[x][y] & mask);
                }
            }
        }

    }

    public final int getState(BoardPoint point) {
        if (this.hasFlag(point, 0)) {
            return 2;
        } else {
            return this.getColor(point);
        }
    }

}
