package unnamed;

import java.util.HashSet;

/**
 * A HashSet that broadcasts GameEvents. GameEvents' <tt>index</tt> values
 * can be 0 for addition and 1 for removal. The <tt>extra</tt> value is
 * the added or removed object.
 */

public final class ObservableSet extends HashSet {

    /**
     * Events fire only when the set actually changes. A duplicate add or a remove of an absent
     * element fires nothing and returns false.
     */
    public final boolean add(Object o) {
        if (super.add(o)) {
            fireChange(EVENT_ADDITION, o);
            return true;
        }
        else
            return false;
    }

    public final boolean remove(Object o) {
        if (super.remove(o)) {
            fireChange(EVENT_REMOVAL, o);
            return true;
        }
        else
            return false;
    }

    public static final int EVENT_ADDITION = 0;
    public static final int EVENT_REMOVAL = 1;

    public final void addListener(Listener l) {
        this.listeners = CompositeListener.combine(this.listeners, l);
    }

    public final void removeListener(Listener l) {
        this.listeners = CompositeListener.remove(this.listeners, l);
    }

    /**
     * Only add and remove fire events. Clearing or removing through an iterator changes the set
     * silently.
     */
    private void fireChange(int index, Object value) {
        if (this.listeners != null)
            this.listeners.onEvent(new CacheKey(this, index, value));
    }

    /** Event multicaster */
    private transient Listener listeners = null;
}
