/*
 * Keeps a sorted player list with pinned players first, and keeps the blank row as a separator
 * only while both pinned and unpinned players are present.
 */
package unnamed;

import java.util.HashSet;

public final class PinnedListModel extends ListModel2 {
	private boolean hasSeparator = false;
	private HashSet pinnedKeys;

	public PinnedListModel(final HashSet pinnedKeys) {
		super(new PinnedFirstComparator(pinnedKeys));
		this.pinnedKeys = pinnedKeys;
	}

	@Override
	public final void resort() {
		super.resort();
		// A separator sorted to either end means one group is now empty, so it is removed and the
		// list is sorted again.
		if (this.hasSeparator) {
			if (this.get(0) == NodeCellRenderer.blankNode) {
				this.remove(0);
				this.hasSeparator = false;
				this.sort();
            }
            else if (this.get(this.size() - 1) == NodeCellRenderer.blankNode) {
                this.remove(this.size() - 1);
				this.hasSeparator = false;
				this.sort();
            }
        }
		else if ((this.size() > 1) && this.pinnedKeys.contains(((Player) this.get(0)).key()) && !this.pinnedKeys.contains(((Player) this.get(this.size() - 1)).key())) {
			this.add(NodeCellRenderer.blankNode);
			this.hasSeparator = true;
			this.sort();
		}
	}

	/**
	 * Returns the comparator's view pivot, not a position in the list.
	 */
	public final int getSeparatorIndex() {
		return ((PinnedFirstComparator) this.comparator).pivot;
	}

	public final void setPivot(final int pivot) {
		((PinnedFirstComparator) this.comparator).setPivot(pivot);
		this.sort();
	}
}
