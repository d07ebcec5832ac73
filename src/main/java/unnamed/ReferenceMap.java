package unnamed;

import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;

/**
 * HashMap whose values are held only through soft or weak references. Entries whose referent was
 * collected are swept lazily, whenever a put, get or remove meets a cleared reference.
 */
public final class ReferenceMap extends HashMap {
	/** If true, the values are stored in WeakReferences, otherwise SoftReferences are used. */
	private final boolean weakValues;

	/** Create a ReferenceMap with default soft values. */
	public ReferenceMap() {
		weakValues = false;
	}

	/**
	 *  Create a ReferenceMap with optionally weak values.
	 *  @param weakValues True to use weak values, false to use softs
	 */
	public ReferenceMap(boolean weakValues) {
		this.weakValues = weakValues;
	}

	/**
	 *  Associate a value with a key.
	 *  @param key The key
	 *  @param value The value
	 *  @return The previous value, or null.
	 */
	public final Object put(Object key, Object value) {
		Reference ref;
		ref = weakValues ? new WeakReference(value) : new SoftReference(value);
		Reference old;
		// super.put hands back the old Reference wrapper, not the value; null means the key was
		// new.
		if ((old  = ((Reference)super.put(key, ref))) == null)
			return null;
		Object oldValue;
		// A cleared reference shows at least one collected entry, so the whole map is swept.
		if ((oldValue = old.get()) == null)
			this.purgeCleared();
		return oldValue;
	}

	/**
	 *  Get the value associated with a key.
	 *  @param key The key
	 *  @return The value, or null if there isn't one.
	 */
	public final Object get(Object key) {
		Reference ref;
		if ((ref = ((Reference)super.get(key))) == null)
			return null;
		Object value;
		// Null here means collected; callers cannot tell that apart from an absent key.
		if ((value = ref.get()) == null)
			this.purgeCleared();
		return value;
	}

	public final Object remove(Object key) {
		Reference ref;
		if ((ref = ((Reference)super.remove(key))) == null)
			return null;
		Object value;
		if ((value = ref.get()) == null)
			this.purgeCleared();
		return value;
	}
	
	/**
	 *  Clear dead references.
	 */
	private void purgeCleared() {
		Iterator iter;
		iter = super.values().iterator();
		while (iter.hasNext()) {
			Reference ref;
			// Removing through the values iterator drops the whole entry.
			if ((ref = (Reference)iter.next()).get() == null)
				iter.remove();
		}
	}
}
