package unnamed;

import java.util.ArrayList;

/**
 * A list of listeners that is itself a Listener; events go to members in the order they were
 * added.
 */
public final class CompositeListener 
		extends ArrayList 
		implements Listener 
{
	private static final Listener[] EMPTY_LISTENERS = {};
	
	private CompositeListener() {
		super();
	}
	
	public final void onEvent(CacheKey key) {
		Listener[] listeners;
		synchronized (this) {
			// Snapshot under the lock, so listeners can add or remove during dispatch. Callbacks
			// run outside the lock.
			listeners = (Listener[]) toArray(EMPTY_LISTENERS);
		}
		for (int i = 0; i < listeners.length; i++) {
			listeners[i].onEvent(key);
		}
	}
	
	/**
	 * Combine two listeners into a CompositeListener.
	 * @param current	The current listener.
	 * @param added 	The listener you wish to add.
	 * @return			The new composite listener.
	 */
	public static final Listener combine(Listener current, Listener added) {
		// A single listener stays unwrapped until a second one is added.
		if (current == null) return added;
		if (current instanceof CompositeListener) {
			// Changes the existing composite in place, so everyone holding it sees the addition.
			synchronized (current) {
				((CompositeListener) current).add(added);
			}
			return current;
		}
		CompositeListener cl = new CompositeListener();
		cl.add(current);
		cl.add(added);
		return cl;
	}
	
	/**
	 * Remove toRemove from current.
	 * @param current	The current listener.
	 * @param toRemove	The listener you wish to remove.
	 * @return			The remaining listener, or null if current was null
	 * 					or was toRemove.
	 */
	public static final Listener remove(Listener current, Listener toRemove) {
		if (current == null) return null;
		// Compared by identity.
		if (current == toRemove) return null;
		if (current instanceof CompositeListener) {
			synchronized (current) {
				CompositeListener cc = (CompositeListener) current;
				// Removes only the first match, so a listener added twice stays once.
				cc.remove(toRemove);
				// Collapses to the single remaining listener. An emptied composite is returned as
				// is, not as null.
				if (cc.size() == 1) {
					return (Listener) cc.get(0);
				}
				return cc;
			}
		}
		return current;
	}
}
