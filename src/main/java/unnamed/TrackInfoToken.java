/*
 * Parses constraint strings of comma-separated key=value pairs into a cell's position, span,
 * growth, border and fill for CellGridLayout. One instance serves a whole sequence of children,
 * and every field keeps its value until a later string sets it. advance moves x past the current
 * span, so a child with no constraint, or one naming no position, lands just right of the previous
 * one with the same span, fill and borders. The key names map to indices 0 to 8 in their listed
 * order, which the switch in parse relies on.
 */
package unnamed;

import java.util.HashMap;
import java.util.StringTokenizer;

public final class TrackInfoToken {

    //
    // Static fields
    //

    private static final HashMap keys = createKeys();

    private static HashMap createKeys() {

        HashMap map = new HashMap();
        int i = 0;
        StringTokenizer tokenizer= new StringTokenizer(
            "fill x xGrow xBorder xSpan y yGrow yBorder ySpan"
        );
        while (tokenizer.hasMoreElements()) {
            map.put(tokenizer.nextToken(), new Integer(i++));
        }
        return map;
    }

    //
    // Instance fields
    //

    public int x = 0;
    public int y = 0;
    public boolean xGrow = false;
    public boolean yGrow = false;
    /**
     * A border of -1 means the font line height, resolved by the layout.
     */
    public int xBorder = 2;
    public int yBorder = 2;
    public int xSpan = 1;
    public int ySpan = 1;
    /**
     * The default 15 sets all four fill bits, so the component stretches both ways.
     */
    public int fill = 15;

    //
    // Methods
    //

    public final void advance() { x += xSpan; }

    public final void parse(String string) {
        // A null string leaves every field as is, so the child reuses the previous settings.
        if (string == null) { return; }

        boolean xMentioned = false;
        boolean yMentioned = false;
        // '=' and ',' are both delimiters, so tokens alternate key and value; a key without a
        // value makes nextToken throw NoSuchElementException.
        for (
            StringTokenizer toker = new StringTokenizer(string, "=,");
            toker.hasMoreTokens();

        ) {
            Integer keyValue;
            if ((keyValue = (Integer)keys.get(toker.nextToken())) == null) {
                throw new RuntimeException(
                    "GCLayout: Unknown param in \"" +
                        string + "\"."
                );
            }
            String token = toker.nextToken();
            switch (keyValue.intValue()) {
                case 0: {
                    // Only the first character counts, and it replaces the whole mask: 'l' gives
                    // 1, which clears both vertical bits, so the component is also centred
                    // vertically. An unknown character leaves fill unchanged.
                    switch (token.charAt(0)) {
                        case '1': {
                            fill = 15;
                            break;
                        }
                        case '0': {
                            fill = 0;
                            break;
                        }
                        case 'l': {
                            fill = 1;
                            break;
                        }
                        case 'r': {
                            fill = 2;
                            break;
                        }
                        case 'h': {
                            fill = 3;
                            break;
                        }
                        case 't': {
                            fill = 4;
                            break;
                        }
                        case 'v': {
                            fill = 12;
                            break;
                        }
                        case 'b': {
                            fill = 8;
                            break;
                        }
                        default: {
                            continue;
                        }
                    }
                    continue;
                }
                case 1: {
                    int value = Integer.parseInt(token);
                    // Going back to column 0 without naming a row starts a new row.
                    if (!yMentioned
                        && value == 0
                        && x != 0
                    ) { ++y; }
                    // E.g. after a child at x=3, "x=0" alone moves to the next row, while
                    // "y=1,x=0" does not bump y.
                    x = value;
                    xMentioned = true;
                    continue;
                }
                case 2: {
                    // Only the exact value "t" turns growth on; any other value turns it off, and
                    // the setting carries over to later children.
                    xGrow = token.equals("t");
                    continue;
                }
                case 3: {
                    // 's' restores the default 2, 'l' selects -1 (font line height), and anything
                    // else must parse as an integer or parseInt throws.
                    switch (token.charAt(0)) {
                        case 's': {
                            xBorder = 2;
                            break;
                        }
                        case 'l': {
                            xBorder = -1;
                            break;
                        }
                        default: {
                            xBorder = Integer.parseInt(token);
                            break;
                        }
                    }
                    continue;
                }
                case 4: {
                    xSpan = Integer.parseInt(token);
                    continue;
                }
                case 5: {
                    y = Integer.parseInt(token);
                    yMentioned = true;
                    // Naming only a row restarts at column 0, while "x=2,y=1" keeps column 2.
                    if (!xMentioned) { x = 0; }
                    continue;
                }
                case 6: {
                    yGrow = token.equals("t");
                    continue;
                }
                case 7: {
                    // Same border rules as xBorder, applied below the row where the cell ends.
                    switch (token.charAt(0)) {
                        case 's': {
                            yBorder = 2;
                            break;
                        }
                        case 'l': {
                            yBorder = -1;
                            break;
                        }
                        default: {
                            yBorder = Integer.parseInt(token);
                            break;
                        }
                    }
                    continue;
                }
                case 8: {
                    ySpan = Integer.parseInt(token);
                    continue;
                }
                default: {
                    continue;
                }
            }
        }
    }

}
