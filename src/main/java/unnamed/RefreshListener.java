/*
 * Re-reads the panel's entries from the session map on events with index 79 or 80, ignoring all
 * others.
 */
package unnamed;

public final class RefreshListener implements Listener {
    private final DateRangePanel panel;

    public RefreshListener(DateRangePanel panel) {
        this.panel = panel;
    }

    public final void onEvent(CacheKey key) {
        if (key.index == 79 || key.index == 80) {
            DateRangePanel.refreshFromModel(this.panel);
        }

    }
}
