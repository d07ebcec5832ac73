package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * The game tree of a watched game as the server holds it. The server sends it in board packets:
 * 0x4405 (the first, or a fresh send), 0x4428 (the first, with the game's history loaded) and
 * 0x4406 (a change). This client sends its own edits in 0x4406 too (PendingBuffer, loadTree), in
 * the same form; the tree here changes only when the server sends them back.
 * <p>
 * After the game's key a board packet is a list of commands to its end. Nodes have int ids; the
 * root, which holds no move, is 0, and the first node under it holds the rules. In a client's
 * 0x4406 a node it makes has a negative id, counted down from -1 in each packet, which the server
 * replaces by its own.
 * <pre>
 *   0  int parent, int id       make a node, the parent's last child
 *   1  int id                   make it the current node
 *   2  int id, property         add the property to the node
 *   3  int id, property         remove the property from the node
 *   4  int id                   remove the node and those under it
 *   5  byte seats               the seats (bit 0 seat 0, bit 1 seat 1) that accepted the score
 * </pre>
 * A property is its byte type, then by type:
 * <pre>
 *   0                           the rules block (below)
 *   2, 10                       byte colour, text
 *   3                           byte colour, int rank
 *   14, 17, 22                  byte colour, point
 *   15, 16, 20, 21, 23, 30      point
 *   18                          byte colour, int stones, long seconds (bits of the double)
 *   19                          point, text
 *   25                          byte kind, long score (bits of the double)
 *   26, 27                      int
 *   34                          byte seat, short count, int x count
 *   any other                   text
 * </pre>
 * A text is UTF-16LE ending in a 0 unit; a point is byte x, byte y (-1, -1 for a pass). The rules
 * block, which also ends a settings packet (GameSettings.write): byte ruleset, byte size, byte
 * handicap, short komi x 2, byte time system, int main time, int byo-yomi time, short byo-yomi
 * periods, short byo-yomi stones. Accepting the score (commit) is client packet 0x4408, the key
 * alone.
 */
public final class BoardState {
    public final GameTree tree = new GameTree();
    /** The first board packet was 0x4428. */
    public boolean historyLoaded = false;
    /** The last clock the server sent (0x440A), and whether it runs. */
    public int clock;
    public boolean clockRunning;
    public boolean nameVisible = true;
    final Game game;
    private final HashMap nodes = new HashMap();
    private final HashMap ids = new HashMap();
    private int accepted = 0;
    /** While set, the user looks at another node and the server's current node is not followed. */
    private boolean editable = false;

    public BoardState(Game game) {
        this.game = game;
        nodes.put(new Integer(0), tree.root);
        ids.put(tree.root, new Integer(0));
    }

    public final void readUpdate(LittleEndianReader in, short type) {
        if (type == 0x4428)
            historyLoaded = true;
        while (in.remaining() > 0) {
            int command = in.readByte();
            if (command == 5) {
                accepted = in.readByte();
                continue;
            }
            GameNode node = nodeAt(in.readInt());
            switch (command) {
            case 0:
                Integer id = new Integer(in.readInt());
                GameNode child = tree.addChild(node);
                nodes.put(id, child);
                ids.put(child, id);
                break;
            case 1:
                if (!editable)
                    tree.setCurrent(node);
                break;
            case 2:
                node.addProperty(readProperty(in));
                break;
            case 3:
                node.removeProperty(readProperty(in));
                break;
            case 4:
                tree.removeNode(node);
                break;
            }
        }
    }

    public final GameNode nodeAt(int id) {
        return (GameNode) nodes.get(new Integer(id));
    }

    final int idOf(GameNode node) {
        return ((Integer) ids.get(node)).intValue();
    }

    public final boolean applyClock(int clock, boolean running, boolean low, int seat) {
        this.clock = clock;
        clockRunning = running;
        // Only a seated player is told that the time runs short.
        return low && seat != 2;
    }

    public final void setNameVisible(boolean visible) {
        nameVisible = visible;
    }

    public final void setEditable(boolean editable) {
        this.editable = editable;
    }

    /** The seat has accepted the score. */
    public final boolean hasAccepted(int seat) {
        return (accepted & (1 << seat)) != 0;
    }

    /** The score still waits for the seat. */
    public final boolean isAwaitingAcceptance(int seat) {
        return !hasAccepted(seat);
    }

    public final void commit() {
        game.registry.send(game.newPacket((short) 0x4408));
    }

    public final PendingBuffer newBatch() {
        return new PendingBuffer(this);
    }

    /** The line from the root to the current node, to come back to after a replay. */
    public final ArrayList saveMoves() {
        ArrayList line = new ArrayList();
        for (GameNode node = tree.current; node != null; node = node.parent)
            line.add(0, node);
        return line;
    }

    public final void restoreMoves(ArrayList line) {
        tree.setCurrent((GameNode) line.get(line.size() - 1));
    }

    /** Sends a tree loaded here (an opened file) to the server, as this game's tree. */
    public final void loadTree(GameTree loaded) {
        Packet out = game.newPacket((short) 0x4406);
        HashMap made = new HashMap();
        made.put(loaded.root, new Integer(0));
        for (GameNode.NodeIterator it = loaded.nodeIterator(); it.hasNext();) {
            GameNode node = it.nextNode();
            if (node.parent != null) {
                out.writeByte((byte) 0);
                out.writeInt(((Integer) made.get(node.parent)).intValue());
                Integer id = new Integer(-made.size());
                made.put(node, id);
                out.writeInt(id.intValue());
            }
            for (Iterator props = node.propertyIterator(); props.hasNext();) {
                out.writeByte((byte) 2);
                out.writeInt(((Integer) made.get(node)).intValue());
                writeProperty((NodeProperty) props.next(), out);
            }
        }
        game.registry.send(out);
    }

    static final void writeProperty(NodeProperty p, Packet out) {
        out.writeByte((byte) p.type);
        switch (p.type) {
        case 0:
            writeRules(p.getRules(), out);
            return;
        case 2: case 10:
            out.writeByte((byte) p.getValue());
            out.writeString(p.getText());
            return;
        case 3:
            out.writeByte((byte) p.getValue());
            out.writeInt(p.getInt());
            return;
        case 14: case 17: case 22:
            out.writeByte((byte) p.getValue());
        case 15: case 16: case 20: case 21: case 23: case 30:
            out.writePoint(p.getPoint());
            return;
        case 18:
            out.writeByte((byte) p.getValue());
            out.writeInt(p.getInt());
            out.writeLong(Double.doubleToLongBits(p.getDouble()));
            return;
        case 19:
            out.writePoint(p.getPoint());
            out.writeString(p.getText());
            return;
        case 25:
            out.writeByte((byte) p.getValue());
            out.writeLong(Double.doubleToLongBits(p.getDouble()));
            return;
        case 26: case 27:
            out.writeInt(p.getValue());
            return;
        case 34:
            out.writeByte((byte) p.getValue());
            out.writeShort((short) p.getValues().length);
            for (int i = 0; i < p.getValues().length; i++)
                out.writeInt(p.getValues()[i]);
            return;
        default:
            out.writeString(p.getText());
        }
    }

    static final NodeProperty readProperty(LittleEndianReader in) {
        int type = in.readByte();
        switch (type) {
        case 0:
            Rules rules = new Rules();
            readRules(rules, in);
            return new NodeProperty(0, rules);
        case 2: case 10:
            return new NodeProperty(type, in.readByte(), in.readStringUntilNull());
        case 3:
            return new NodeProperty(type, in.readByte(), in.readInt());
        case 14: case 17: case 22:
            return new NodeProperty(type, in.readByte(), readPoint(in));
        case 15: case 16: case 20: case 21: case 23: case 30:
            return new NodeProperty(type, readPoint(in));
        case 18:
            return new NodeProperty(type, in.readByte(), in.readInt(), Double.longBitsToDouble(in.readLong()));
        case 19:
            return new NodeProperty(type, readPoint(in), in.readStringUntilNull());
        case 25:
            return new NodeProperty(type, in.readByte(), Double.longBitsToDouble(in.readLong()));
        case 26: case 27:
            return new NodeProperty(type, in.readInt());
        case 34:
            int seat = in.readByte();
            int[] values = new int[in.readShort()];
            for (int i = 0; i < values.length; i++)
                values[i] = in.readInt();
            return new NodeProperty(type, seat, values);
        default:
            return new NodeProperty(type, in.readStringUntilNull());
        }
    }

    private static BoardPoint readPoint(LittleEndianReader in) {
        int x = in.readByte();
        int y = in.readByte();
        return x < 0 ? BoardPoint.INVALID : BoardPoint.at(x, y);
    }

    /** Reads the rules block of a settings packet or a rules property. */
    public static final void readRules(Rules rules, LittleEndianReader in) {
        rules.setType(in.readByte());
        rules.setSize(in.readByte());
        rules.setHandicap(in.readByte());
        rules.setKomi(in.readShort() * 0.5f);
        rules.setTimeSystem(in.readByte());
        rules.setMainTime(in.readInt());
        rules.setByoYomiTime(in.readInt());
        rules.setByoYomiPeriods(in.readShort());
        rules.setByoYomiStones(in.readShort());
    }

    public static final void writeRules(Rules rules, Packet out) {
        out.writeByte((byte) rules.ruleSet);
        out.writeByte((byte) rules.size);
        out.writeByte((byte) rules.handicap);
        out.writeShort((short) Math.round(rules.komi * 2));
        out.writeByte((byte) rules.timeSystem);
        out.writeInt(rules.getMainTime());
        out.writeInt(rules.getByoYomiTime());
        out.writeShort((short) rules.getByoYomiPeriods());
        out.writeShort((short) rules.getByoYomiStones());
    }
}
