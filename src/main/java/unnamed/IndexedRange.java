/*
 * Holds a stone change with an index range, flags, a base point and a count, plus a list of
 * PositionKey items added one at a time. Merging combines the inherited change and concatenates or
 * adopts the other range's items.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Iterator;

public final class IndexedRange extends StoneDelta {
    public final int startIndex;
    public final int endIndex;
    public final BoardPoint base;
    private ArrayList items;
    public final int flags;
    public final int count;

    public IndexedRange(int[] indices, BoardPoint point, int destination, int startIndex, int endIndex, int flags, BoardPoint base, int count) {
        super(indices, point, destination);
        this.items = null;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
        this.flags = flags;
        this.base = base;
        this.count = count;
    }

    public final Iterator iterate() {
        return iteratorOf(this.items);
    }

    public final void add(PositionKey p) {
        // The list is created only on first add, with room for one item.
        if (this.items == null) {
            this.items = new ArrayList(1);
        }

        this.items.add(p);
    }

    public final void merge(StoneDelta d) {
        // Only another IndexedRange can be merged; any other kind fails the cast with
        // ClassCastException.
        merge((IndexedRange) d);
    }

    public final void merge(IndexedRange r) {
        super.merge(r);
        if (this.items == null) {
            // Adopts the other range's list object itself, so later adds here also grow that
            // range's list.
            this.items = r.items;
        } else if (r.items != null) {
            this.items.addAll(r.items);
        }

    }
}
