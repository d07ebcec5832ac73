package unnamed;

import java.awt.Component;

/**
 * A new room for a player (moderators: the player list's menu, with the player's name as owner,
 * or the advanced menu with no name): the room form, empty.
 */
public final class ItemDialog extends RoomPropertiesDialog {
    public ItemDialog(String owner, ClientSession session, Component parent) {
        super(Messages.getString(owner == null ? 375 : 374), session, null, owner, parent);
    }
}
