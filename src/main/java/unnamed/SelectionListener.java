package unnamed;

import java.util.Map;

/**
 * Event extra must be an entry of a Long time key and a Player. Both the key and the player's
 * timestamp go to requestRecentGames.
 */
public final class SelectionListener implements Listener {
    private final ClientSession model;

    public SelectionListener(DateRangePanel panel, ClientSession model) {
        this.model = model;
    }

    public final void onEvent(CacheKey key) {
        Map.Entry entry = (Map.Entry)key.extra;
        this.model.requestRecentGames(((Long)entry.getKey()).longValue(), ((Player)entry.getValue()).timestamp);
    }
}
