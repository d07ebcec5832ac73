/*
 * Routes a list-pane selection to its window: an Integer payload toggles that game type, and any
 * other payload is selected as a GameRoom.
 */
package unnamed;

public final class GameChangeListener implements Listener {
	private final GameListWindow outer;
	public GameChangeListener(GameListWindow window) {
		outer = window;
	}
	public final void onEvent(CacheKey e) {
		if(e.extra instanceof Integer) {
			GameListWindow.selectTypeOf(outer, ((Integer)e.extra).intValue());
		} else {
			GameListWindow.selectGameOf(outer, (GameRoom)e.extra);
		}
	}
}
