package unnamed;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.UIManager;

/**
 * A room's record: its name and type, its description, its owner and a five-character password.
 * OK sends the record (packet 794, ClientSession.sendRoomProperties) under the room's number and with its
 * open, hidden and locked flags. Opened on a listed room (administrators, from the room list) it
 * shows that room; ItemDialog and OfferDialog open it empty for a new room, numbered -1.
 */
public class RoomPropertiesDialog extends FramePanel implements ActionListener {
    private final ClientSession session;
    private final GameRoom room;
    private final PromptField nameField;
    private final JComboBox typeBox = new JComboBox();
    private final WrappedTextArea topicArea;
    private final PromptField ownerField;
    private final PromptField passwordField = new PromptField(5);
    private final JButton okButton;

    public RoomPropertiesDialog(ClientSession session, GameRoom room, Component parent) {
        this(Messages.getString(358), session, room, room.getOwner(), parent);
    }

    RoomPropertiesDialog(String title, ClientSession session, GameRoom room, String owner, Component parent) {
        super(title, parent);
        this.session = session;
        this.room = room;
        content.add("xSpan=2,xGrow=t", nameField = new PromptField(room == null ? "" : room.name, 20));
        content.add("xSpan=1,xGrow=f", typeBox);
        for (int i = 0; i < 7; i++)
            typeBox.addItem(Messages.getString(276 + i));
        typeBox.setSelectedIndex(room == null ? 0 : room.getType());
        topicArea = new WrappedTextArea(room == null ? "" : room.getTopic(), 30);
        topicArea.setEditable(true);
        topicArea.setBackground(UIManager.getColor("org.igoweb.inputBg"));
        content.add("x=0,xSpan=3,yGrow=t", new JScrollPane(topicArea,
            JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER));
        content.add("x=0,xSpan=1,yGrow=f,xGrow=f", new JLabel(Messages.getString(428)));
        content.add("xSpan=2,xGrow=t", ownerField = new PromptField(owner == null ? "" : owner, 10));
        content.add("x=0,xSpan=1,xGrow=f", new JLabel(Messages.getString(458)));
        content.add("xSpan=2,xGrow=t", passwordField);
        okButton = addButton(Messages.getString(16), this);
        addButton(Messages.getString(8), this);
        packRelativeTo(parent);
        ComponentFactory.installOn(session, this);
        setVisible(true);
    }

    /**
     * An invalid owner name keeps the dialog open with the same message InputDialog gives.
     */
    public final void actionPerformed(ActionEvent e) {
        if (e.getSource() == okButton) {
            String owner = ownerField.getText().trim();
            if (!Player.isValidName(owner)) {
                new MessageDialog3(Messages.formatArgs(309, new Object[] { owner, new Integer(10) }), this);
                return;
            }
            session.sendRoomProperties(nameField.getText().trim(), topicArea.getText(),
                room == null ? (short) -1 : room.slot, typeBox.getSelectedIndex(),
                room != null && room.isOpen(), room != null && room.isHidden(),
                room != null && room.isLocked(), owner, passwordField.getText());
        }
        dispose();
    }
}
