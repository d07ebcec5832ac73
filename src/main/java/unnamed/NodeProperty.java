package unnamed;

import java.util.Arrays;

/**
 * One property of a game tree node. The type numbers follow SgfFile's code table (0 rules, 14 move,
 * 17 setup stone, 19 label, 24 comment, ...). Immutable and compared by value, so nodes may share
 * instances. The value held depends on the constructor: a point, a small int (the colour or index),
 * a second int, a double, a text, the rules or an int array.
 */
public final class NodeProperty {
    public final int type;
    private final int value;
    private final int intValue;
    private final double doubleValue;
    private final String text;
    private final BoardPoint point;
    private final Rules rules;
    private final int[] values;

    private NodeProperty(int type, int value, int intValue, double doubleValue, String text,
            BoardPoint point, Rules rules, int[] values) {
        this.type = type;
        this.value = value;
        this.intValue = intValue;
        this.doubleValue = doubleValue;
        this.text = text;
        this.point = point;
        this.rules = rules;
        this.values = values;
    }

    public NodeProperty(int type, Rules rules) { this(type, 0, 0, 0, null, null, rules, null); }

    public NodeProperty(int type, String text) { this(type, 0, 0, 0, text, null, null, null); }

    public NodeProperty(int type, int value) { this(type, value, value, 0, null, null, null, null); }

    public NodeProperty(int type, BoardPoint point) { this(type, 0, 0, 0, null, point, null, null); }

    public NodeProperty(int type, BoardPoint point, String text) {
        this(type, 0, 0, 0, text, point, null, null);
    }

    public NodeProperty(int type, int index, BoardPoint point) {
        this(type, index, 0, 0, null, point, null, null);
    }

    public NodeProperty(int type, int index, String text) {
        this(type, index, 0, 0, text, null, null, null);
    }

    /** Type 25: result kind and score (above 0 for White, below 0 for Black). */
    public NodeProperty(int type, int kind, double amount) {
        this(type, kind, kind, amount, null, null, null, null);
    }

    public NodeProperty(int type, int index, int intValue) {
        this(type, index, intValue, 0, null, null, null, null);
    }

    /** Type 18: colour, stones left and seconds left. */
    public NodeProperty(int type, int index, int intValue, double doubleValue) {
        this(type, index, intValue, doubleValue, null, null, null, null);
    }

    public NodeProperty(int type, int index, int[] values) {
        this(type, index, 0, 0, null, null, null, values);
    }

    public BoardPoint getPoint() { return point; }

    public boolean isPoint() { return point != null; }

    /** The colour or index, or the int of the (type, int) form. */
    public int getValue() { return value; }

    /** The rank of type 3, the stones of 18, the kind of 25, the value of 26 and 27. */
    public int getInt() { return intValue; }

    public double getDouble() { return doubleValue; }

    public String getText() { return text; }

    public Rules getRules() { return rules; }

    public int[] getValues() { return values; }

    public int getFlags() { return value; }

    /** The type writes its colour into the SGF code (PB/PW, B/W, AB/AW/AE, ...). */
    public boolean isColorDependent() { return takesIndex(type); }

    /** Whether the type is made with a colour or index: the types whose SGF code holds '?'. */
    public static boolean takesIndex(int type) {
        switch (type) {
        case 2: case 3: case 10: case 14: case 17: case 22:
            return true;
        }
        return false;
    }

    /** Whether the type changes the position or the clocks, which BoardSync follows. */
    public boolean isPresent() {
        switch (type) {
        case 0: case 14: case 16: case 17: case 18: case 26:
            return true;
        }
        return false;
    }

    /** Cell flags of a type 19 label: 2, label shown. */
    public int cellFlags() { return 2; }

    public boolean equals(Object o) {
        if (!(o instanceof NodeProperty)) return false;
        NodeProperty p = (NodeProperty) o;
        return type == p.type && value == p.value && intValue == p.intValue &&
            doubleValue == p.doubleValue && point == p.point &&
            (text == null ? p.text == null : text.equals(p.text)) &&
            (rules == null ? p.rules == null : rules.equals(p.rules)) &&
            Arrays.equals(values, p.values);
    }

    public int hashCode() {
        return ((type * 31 + value) * 31 + intValue) * 31 + (point == null ? 0 : point.hashCode()) +
            (text == null ? 0 : text.hashCode());
    }

    public String toString() {
        return "NodeProperty[" + type + "," + value + "," + intValue + "," + doubleValue + "," +
            (point == null ? "" : point.x + ":" + point.y) + "," + (text == null ? "" : text) +
            (rules == null ? "" : ",size " + rules.size) + "]";
    }
}
