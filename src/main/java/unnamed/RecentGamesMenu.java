package unnamed;

import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.TreeSet;

import javax.swing.JMenuItem;

/**
 * A context menu listing recent games.  It is filled by populateMenu
 * right before it is shown.
 */
public final class RecentGamesMenu extends ContextMenu {
    /**
     * The TreeSet keeps games in their natural order, which is also the order of the menu items.
     */
    private final ClientSession gameManager;

    private final TreeSet games = new TreeSet();
    private final ArrayList dependentComponents = new ArrayList();


    /**
     * Creates a context menu initially empty of games.
     */
    public RecentGamesMenu(ClientSession gm) {
	gameManager = gm;
	// Every event on the local player's own channel carries a collection of game records in
	// ev.extra.
	gm.openChannel(gm.getSelf(), new Listener() {
	    public final void onEvent(CacheKey ev) {
		updateGames((Collection) ev.extra);
	    }
	});
    }


    /**
     * Adds a dependent component that will be disabled when this context
     * menu is empty.
     */
    public final void addDependentComponent(Component c) {
	dependentComponents.add(c);
	// Takes the current state at once, so no update is needed to set it.
	c.setEnabled(!games.isEmpty());
    }


    /**
     * Remove a dependent component.
     */
    public final void removeDependentComponent(Component c) {
	dependentComponents.remove(c);
    }


    private void updateGames(Collection newGames) {
	boolean empty = games.isEmpty();
	for (Iterator i = newGames.iterator(); i.hasNext(); ) {
	    GameRecord gr = (GameRecord) i.next();
	    // Records with gameType 0, 1 or 6 are never listed.
	    if (gr.gameType == 0 || gr.gameType == 1 || gr.gameType == 6) {
		continue;
	    }

	    // Removing first lets a newer record replace an equal one already held. A record that is
	    // finished or is a file copy is dropped and not re-added.
	    games.remove(gr);
	    if (!gr.hasResult && !gr.isFileCopy()) games.add(gr);
	}

	boolean newEmpty = games.isEmpty();
	// Dependents are touched only when the set changes between empty and non-empty.
	if (newEmpty == empty) return;
	for (Iterator i = dependentComponents.iterator(); i.hasNext(); ) {
	    ((Component) i.next()).setEnabled(!newEmpty);
	}
    }


    /**
     * Populate the context menu and show it relative to the parent.
     */
    public final void populateMenu(Component parent, final GameRoom room) {
	removeAll();
	Collection occupants = room.occupants;
	Player self = gameManager.getSelf();
	for (Iterator j = games.iterator(); j.hasNext(); ) {
	    final GameRecord gr = (GameRecord) j.next();
	    JMenuItem item = new JMenuItem(Messages.formatArgs(
		565, new Object[] { gr.getName(1).name,
					gr.getName(0).name,
					new Date(gr.gameId) }));

	    // The opponent of the local player
	    Player opponent = gr.getName(1);
	    if (opponent.equals(self)) opponent = gr.getName(0);
	    // Hidden games are always enabled. Any other game is disabled when gameType is 5 or more
	    // and the room is locked, or when gameType is above 2 and the opponent is neither in the
	    // room nor marked.
	    item.setEnabled(gr.hidden ||
		!(gr.gameType >= 5 &&
		    room.isLocked()) &&
		!(gr.gameType > 2 &&
		    !occupants.contains(opponent) && !gr.marked));
	    if (gr.hidden) {
		item.setFont(item.getFont().deriveFont(Font.BOLD));
	    }

	    add(item);
	    item.addActionListener(new ActionListener() {
		public final void actionPerformed(ActionEvent ev) {
		    // A hidden game is applied as an update rather than sent as an invite.
		    if (gr.hidden) {
			gameManager.applyUpdate(gr);
			return;
		    }

		    room.sendInvite(gr, gr.isPrivate);
		}
	    });
	}
	super.showRelativeTo(parent);
    }
}
