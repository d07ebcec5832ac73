package unnamed;

/**
 * A batch of edits to a watched game's tree, sent as one client 0x4406 (see BoardState for the
 * commands) by flush. Properties go to owner, the node the batch is at; owner is null while that
 * is a node this batch makes.
 */
public final class PendingBuffer {
    public GameNode owner;
    private final BoardState board;
    private final Packet packet;
    private int target;
    private int made = 0;

    PendingBuffer(BoardState board) {
        this.board = board;
        packet = board.game.newPacket((short) 0x4406);
        moveTo(board.tree.current);
    }

    /** Makes the node current for everyone watching. */
    public final void applyNode(GameNode node) {
        packet.writeByte((byte) 1);
        packet.writeInt(board.idOf(node));
    }

    public final void moveTo(GameNode node) {
        owner = node;
        target = board.idOf(node);
    }

    /** Makes a new last child of the node, current too if asked, and moves the batch to it. */
    public final void addChild(GameNode parent, boolean select) {
        packet.writeByte((byte) 0);
        packet.writeInt(board.idOf(parent));
        packet.writeInt(target = --made);
        owner = null;
        if (select) {
            packet.writeByte((byte) 1);
            packet.writeInt(target);
        }
    }

    public final void addProperty(NodeProperty prop) {
        packet.writeByte((byte) 2);
        packet.writeInt(target);
        BoardState.writeProperty(prop, packet);
    }

    /** Takes the property off the node the batch is at. */
    public final void removeProperty(NodeProperty prop) {
        packet.writeByte((byte) 3);
        packet.writeInt(target);
        BoardState.writeProperty(prop, packet);
    }

    public final void flush() {
        board.game.registry.send(packet);
    }
}
