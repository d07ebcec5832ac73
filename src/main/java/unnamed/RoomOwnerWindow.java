package unnamed;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;

/**
 * The owner's list of names for a room (GameRoom.ownerList). Add and Remove go to the server
 * (GameRoom.sendStatus: true adds, false removes); the list shows what the server announces back
 * (room event 44). The window closes when the room is left (event 9).
 */
public final class RoomOwnerWindow extends FramePanel {
    private final GameRoom room;
    private final WordListPanel view;
    private final Listener roomListener = new Listener() {
        public final void onEvent(CacheKey event) {
            if (event.index == 44)
                view.setWords((Collection) event.extra);
            else if (event.index == 9)
                dispose();
        }
    };

    public RoomOwnerWindow(ClientSession session, final GameRoom room, ChatRoomPanel panel) {
        super(room.name, panel);
        this.room = room;
        view = new WordListPanel(session);
        content.setLayout(new BorderLayout());
        content.add(view);
        addButton(Messages.getString(12), new ActionListener() {
            public final void actionPerformed(ActionEvent event) {
                dispose();
            }
        });
        view.setListener(new Listener() {
            public final void onEvent(CacheKey event) {
                room.sendOwnerListChange(event.index == 0, (String) event.extra);
            }
        });
        view.setWords(room.ownerList);
        room.addListener(roomListener);
        packRelativeTo(panel);
        ComponentFactory.installOn(session, this);
        setVisible(true);
    }

    public final Dimension getDefaultPreferredSize() {
        Dimension pref = super.getDefaultPreferredSize();
        pref.height *= 2;
        return pref;
    }

    public final void dispose() {
        room.removeListener(roomListener);
        super.dispose();
    }
}
