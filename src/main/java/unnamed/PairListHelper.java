package unnamed;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;

/**
 * The answer to one request the server numbers (the short of messages 0x25 to 0x2A; the server's
 * own text about it comes as a message of its own). This window asks the user: Yes sends the
 * answer with the text typed (packet 35, ClientSession.sendPair, under the user's name and the
 * request's number), No sends nothing. While open it is kept in the session's pendingRequests under
 * its number, so that the server settling the request (accept, decline) closes it.
 */
public final class PairListHelper extends FramePanel implements ActionListener {
    private final ClientSession session;
    private final Short requestId;
    private final PromptField textField = new PromptField(30, this);
    private final JButton yesButton;

    public PairListHelper(ClientSession session, Component parent, short requestId) {
        super(Messages.getString(584), parent);
        this.session = session;
        this.requestId = new Short(requestId);
        content.add("xGrow=t", new WrappedTextArea(Messages.getString(585), 30));
        content.add("x=0", textField);
        yesButton = addButton(Messages.getString(56), this);
        addButton(Messages.getString(57), this);
        close(session, requestId);
        session.pendingRequests.put(this.requestId, this);
        packRelativeTo(parent);
        ComponentFactory.installOn(session, this);
        setVisible(true);
    }

    public final void actionPerformed(ActionEvent e) {
        if (e.getSource() == yesButton || e.getSource() == textField)
            session.sendPair(session.getSelf().name, textField.getText(), requestId.shortValue());
        dispose();
    }

    public final void dispose() {
        if (session.pendingRequests.get(requestId) == this)
            session.pendingRequests.remove(requestId);
        super.dispose();
    }

    /** The server took the request: its window, if open, closes. */
    public static final void accept(ClientSession session, short requestId) {
        close(session, requestId);
    }

    /** The server refused the request (its text says why): its window, if open, closes. */
    public static final void decline(ClientSession session, short requestId) {
        close(session, requestId);
    }

    private static void close(ClientSession session, short requestId) {
        Object open = session.pendingRequests.get(new Short(requestId));
        if (open instanceof PairListHelper)
            ((PairListHelper) open).dispose();
    }
}
