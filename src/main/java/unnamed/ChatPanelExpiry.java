package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;

/**
 * Timer callback that removes a parked chat view from the cache.
 */
public final class ChatPanelExpiry implements ActionListener { 
	private final HashMap cache;
	public final BaseWriter view;
	private final String key;
	
	/**
	 * Create an entry that removes itself from the cache when its timer fires.
	 * @param cache The cache in which ChatPanelExpiry references are stored.
	 * @param view The BaseWriter instance for the ChatPanel we are managing.
	 * @param key The index in the cache to access this instance.
	 */
	public ChatPanelExpiry(HashMap cache, BaseWriter view, String key) {
		this.cache = cache;
		this.view = view;
		this.key = key;
	}
	
	public final void actionPerformed(ActionEvent e) {
		// Removes only if the key still maps to this instance, so a newer entry stored under the
		// same key survives.
		if (cache.get(key) == this) cache.remove(key);
	}
}
