package unnamed;

/**
 * Receives the events of an EventSource (and of the other classes that hand on a CacheKey).
 */
public interface Listener {
	void onEvent(CacheKey event);
}
