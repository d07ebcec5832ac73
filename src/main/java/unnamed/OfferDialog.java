package unnamed;

/**
 * A room offered by a registered user (the rooms menu): the room form, empty, with the user as
 * its owner.
 */
public final class OfferDialog extends RoomPropertiesDialog {
    public OfferDialog(ClientSession session, MainFrame parent) {
        super(Messages.getString(339), session, null, session.getSelf().name, parent);
    }
}
