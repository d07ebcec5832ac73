package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

import javax.swing.AbstractListModel;

/**
 * A list model that keeps its elements sorted by a comparator (natural order without one) and
 * holds each element once: adding an element equal to one already held replaces it.
 */
public class ListModel2 extends AbstractListModel {
	public final Comparator comparator;
	private final ArrayList items = new ArrayList();

	public ListModel2() {
		this(null);
	}

	public ListModel2(Comparator comparator) {
		this.comparator = comparator;
	}

	public int getSize() {
		return items.size();
	}

	public Object getElementAt(int index) {
		return items.get(index);
	}

	public final int size() {
		return items.size();
	}

	public final Object get(int index) {
		return items.get(index);
	}

	public final boolean contains(Object o) {
		return items.contains(o);
	}

	public final Iterator iterator() {
		return items.iterator();
	}

	public final void add(Object o) {
		items.remove(o);
		int at = Collections.binarySearch(items, o, comparator);
		items.add(at < 0 ? -at - 1 : at, o);
		changed();
	}

	public final void addAll(Collection c) {
		for (Iterator i = c.iterator(); i.hasNext(); )
			add(i.next());
	}

	public final void remove(Object o) {
		if (items.remove(o))
			changed();
	}

	public final void remove(int index) {
		items.remove(index);
		changed();
	}

	public final void removeAll(Collection c) {
		if (items.removeAll(c))
			changed();
	}

	public final void clear() {
		items.clear();
		changed();
	}

	/** Sorts the elements again (the comparator may order them differently now) and shows them. */
	public final void sort() {
		resort();
		changed();
	}

	/** Puts the elements in the comparator's order; subclasses may adjust the result. */
	public void resort() {
		Collections.sort(items, comparator);
	}

	/** Redraws the row of an element, e.g. when it becomes or stops being the current one. */
	public final void setSelected(Object o) {
		int at = items.indexOf(o);
		if (at >= 0)
			fireContentsChanged(this, at, at);
	}

	private void changed() {
		fireContentsChanged(this, 0, Math.max(items.size() - 1, 0));
	}
}
