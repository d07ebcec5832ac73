package unnamed;

import java.util.HashSet;

public final class PinnedFirstComparator extends Comparator2 {
    private HashSet pinnedKeys;

    public PinnedFirstComparator(final HashSet pinnedKeys) {
        this.pinnedKeys = pinnedKeys;
    }

    /**
     * Pinned players sort before unpinned ones. Within a group the blank node comes first, and the
     * rest, plus nulls, defer to the superclass.
     */
    public final int compare(final Object obj1, final Object obj2) {
        if ((obj1 == null) || (obj2 == null)) return super.compare(obj1, obj2);
        final boolean player = this.pinnedKeys.contains(((Player) obj1).key());
        if (player != this.pinnedKeys.contains(((Player) obj2).key())) return player ? -1 : 1;
        else if (obj1 == NodeCellRenderer.blankNode) return -1;
        else if (obj2 == NodeCellRenderer.blankNode) return 1;
        else return super.compare(obj1, obj2);
    }
}
