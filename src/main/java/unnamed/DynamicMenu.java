package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

/**
 * A menu which populates itself with rooms when it pops up.
 */
public final class DynamicMenu extends JMenu {
    private final ClientSession manager;
    public int flags;
    private final Listener listener;
    private final int actionId;
    public Object data;


    /**
     * Creates a dynamic menu.  Items are enabled as follows.
     * <pre>
     * FLAG	ENABLED?
     * ---------------------------------------
     * 1	(flags & 1) != 0 || !room.isLocked();
     * 2	(flags & 2) != 0 || !room.isHidden();
     * </pre>
     */
    public DynamicMenu(String label, ClientSession mgr, int flags,
		       Listener l, int id, Object data) {
	super(label);
	manager = mgr;
	this.flags = flags;
	listener = l;
	actionId = id;
	this.data = data;
    }


    /**
     * Items are rebuilt each time the menu opens and removed when it closes, so listeners never
     * pile up across showings.
     */
    public final void setPopupMenuVisible(boolean show) {
	if (show) {
	    for (Iterator i = manager.getJoinedRoomIterator(); i.hasNext(); ) {
		final GameRoom room = (GameRoom) i.next();
		JMenuItem jmi = new JMenuItem(room.name);
		jmi.setEnabled(((flags & 1) != 0 ||
		    !room.isLocked()) && ((flags & 2) != 0 ||
		    !room.isHidden()));
		jmi.addActionListener(new ActionListener() {
		    public final void actionPerformed(ActionEvent ev) {
			// data is read when the item is clicked, so a change to the field while the menu is
			// open still takes effect.
			listener.onEvent(new CacheKey(room, actionId, data));
		    }
		});
		add(jmi);
	    }
	} else {
	    removeAll();
	}
	super.setPopupMenuVisible(show);
    }
}
