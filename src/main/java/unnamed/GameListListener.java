/*
 * Applies room events to a game list window's model: six event codes add the event's owner, code
 * 45 removes it, code 48 refreshes the comment box for the selected game, and code 57 adds a newly
 * reported room.
 */
package unnamed;

public final class GameListListener implements Listener {
	private final GameListWindow outer;
	public GameListListener(GameListWindow window) {
		outer = window;
	}
	public final void onEvent(CacheKey event) {
		GameRoom game;
		switch(event.index) {
		case 38:
		case 39:
		case 40:
		case 42:
		case 46:
		case 47:
			GameListWindow.getGames(outer).add(event.owner);
			break;
		case 45:
			GameListWindow.getGames(outer).remove(event.owner);
			break;
		case 48:
			if(event.owner == GameListWindow.getSelectedGame(outer)) {
				GameListWindow.getCommentBox(outer).setText((String)event.extra);
				GameListWindow.getCommentBox(outer).setCaretPosition(0);
			}
			break;
		case 57:
			game = (GameRoom)event.extra;
			// Rooms where isOpen() is true are listed only for users at level 4 or above, the same
			// rule selectType uses.
			if(
				(!game.isOpen() || GameListWindow.getApp(outer).getSelf().getLevel() >= 4)
				&& GameListWindow.getActiveFlags(outer)[game.getType()]
			) {
				/*
				* Add it only if its type is currently shown
				*/
				game.addListener(this);
				GameListWindow.getGames(outer).add(game);
				GameListWindow.getGames(outer).sort();
			}
			break;
		}
	}
}
