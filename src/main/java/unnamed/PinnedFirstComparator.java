/*
 * Orders players so those whose key is in the pinned set come first; within a group the blank
 * separator row leads and the rest fall back to the base comparison.
 */
package unnamed;

import java.util.HashSet;

public final class PinnedFirstComparator extends Comparator2 {
    private HashSet pinnedKeys;

    public PinnedFirstComparator(final HashSet pinnedKeys) {
        this.pinnedKeys = pinnedKeys;
    }

    public final int compare(final Object first, final Object second) {
        // A null on either side skips the pinned test.
        if ((first == null) || (second == null)) return super.compare(first, second);
        final boolean firstPinned = this.pinnedKeys.contains(((Player) first).key());
        if (firstPinned != this.pinnedKeys.contains(((Player) second).key())) return firstPinned ? -1 : 1;
        else if (first == NodeCellRenderer.blankNode) return -1;
        else if (second == NodeCellRenderer.blankNode) return 1;
        else return super.compare(first, second);
    }
}
