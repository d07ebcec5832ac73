package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

/**
 * The undo record of a board change: the capture counts and ko state before it, the groups that
 * left the board (undo puts them back) and the groups that entered it (undo takes them off).
 */
public class StoneDelta {
    /** Ko point before the change. */
    public final BoardPoint koPoint;
    /** Ko colour before the change. */
    public final int koColor;
    private final int[] captures;
    private final ArrayList added = new ArrayList();
    private final ArrayList removed = new ArrayList();

    public StoneDelta(int[] captures, BoardPoint koPoint, int koColor) {
        this.captures = captures.clone();
        this.koPoint = koPoint;
        this.koColor = koColor;
    }

    /** Capture count of the colour before the change. */
    public final int getCaptures(int color) {
        return captures[color];
    }

    /** The group left the board. A group that entered within this change just drops out. */
    public final void addStone(StoneGroup2 group) {
        if (!removed.remove(group))
            added.add(group);
    }

    /** The group entered the board. A group that left within this change just drops out. */
    public final void removeStone(StoneGroup2 group) {
        if (!added.remove(group))
            removed.add(group);
    }

    public final Iterator addedIterator() {
        return added.iterator();
    }

    public final Iterator removedIterator() {
        return removed.iterator();
    }

    /** Adds a later change to this one; the state before this one is kept. */
    public void merge(StoneDelta d) {
        for (Iterator i = d.removed.iterator(); i.hasNext(); )
            removeStone((StoneGroup2) i.next());
        for (Iterator i = d.added.iterator(); i.hasNext(); )
            addStone((StoneGroup2) i.next());
    }

    protected static final Iterator iteratorOf(ArrayList list) {
        return list == null ? Collections.emptyIterator() : list.iterator();
    }
}
