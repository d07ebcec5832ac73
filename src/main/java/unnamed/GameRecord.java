/*
 * Holds one record decoded from a little-endian binary reader: an id, three Player entries, komi,
 * a result code and packed flag bytes. It turns those codes into text and file names. Static
 * helpers pack and unpack the type byte (type 0 to 6 in the low seven bits, private flag in bit
 * 7). They also map a result code onto a pattern in the Messages string table. Records sort by
 * descending gameId, and equality and hashing use only the class and gameId.
 */
package unnamed;

import java.text.MessageFormat;
import java.util.Locale;

public final class GameRecord
implements Comparable {

    //
    // Static methods
    //

    public static final byte encodeFlags(int gameType, boolean isPrivate) {

        // Types outside 0..6 throw, the same range decodeGameType accepts; e.g. type 3 private
        // encodes to 0x83.
        if (gameType < 0 || gameType >= 7) {
            throw new RuntimeException();
        }
        else if (isPrivate) {
            return (byte)(gameType | 0x80);
        }
        else {
            return (byte)gameType;
        }
    }

    public static final int decodeGameType(int i) {

        // Masks off bit 7 before the range check, so 0x83 and 0x03 both give 3; the exception text
        // holds the masked value.
        if ((i &= 0x7f) >= 7) {
            throw new RuntimeException(Integer.toString(i));
        }
        return i;
    }

    public static final boolean hasHighBit(int i) {
        return ((i & 0x80) != 0) ? true : false;
    }

    public static final Player getOtherName(GameRecord rec, Player name) {
        return rec.otherName(name);
    }

    public static final boolean isValidNameIndex(int i) {
        // True for any index up to 2, matching the three-slot names array.
        return (i <= 2) ? true : false;
    }

    public static final String formatResult(int i) {
        return formatMessage(Messages.getStrings(), Locale.getDefault(), i);
    }

    public static final String formatMessage(
        String[] array, Locale locale, int result
    ) {

        Object[] arguments;
        (arguments = new Object[2])[0] = new Integer(result > 0 ? 0 : 1);
        arguments[1] = new Float(Math.abs(result * 0.5));
        int res = 0;
        // The exact codes 0, 16386, 16387 and 16389 each have their own pattern; ±16384, ±16385
        // and ±16388 share one pattern per magnitude; any other code uses pattern 197.
        switch (result) {
            case 0: {
                res = 201;
                break;
            }
            case 16386: {
                res = 196;
                break;
            }
            case 16387: {
                res = 203;
                break;
            }
            case 16389: {
                res = 202;
                break;
            }
            default: {
                res = 197;
                switch (result) {
                    case 16388: {
                        res = 199;
                        break;
                    }
                    case -16388: {
                        res = 199;
                        break;
                    }
                    case 16385: {
                        res = 198;
                        break;
                    }
                    case -16385: {
                        res = 198;
                        break;
                    }
                    case 16384: {
                        res = 200;
                        break;
                    }
                    case -16384: {
                        res = 200;
                        break;
                    }
                }
                break;
            }
        }
        MessageFormat format = new MessageFormat(array[res]);
        format.setLocale(locale);
        return format.format(arguments);
    }

    //
    // Instance fields
    //

    public final long gameId;
    private final Player[] names = new Player[3];
    public final int category;
    public final int sequence;
    public final float komi;
    private final short resultCode;
    public final int gameType;
    public final boolean isPrivate;
    public final boolean hasResult;
    public final boolean hidden;
    public final String fileBase;
    public final int duplicateIndex;
    public final boolean marked;

    //
    // Methods
    //

    public GameRecord(String fileBase, LittleEndianReader reader) {
        gameId = reader.readLong();
        byte flags;
        isPrivate = hasHighBit(
            flags = reader.readByte()
        );
        // Sign extension from readByte is harmless because the mode is masked to 7 bits: 0x83,
        // read as -125, gives mode 3, private.
        gameType = decodeGameType(flags);
        sequence = reader.readByte();
        duplicateIndex = reader.readShort();
        names[0] = new Player(reader);
        names[1] = new Player(reader);
        names[2] = new Player(reader);
        // Keeps the low 12 bits of the short as a signed value and halves it: low bits of 13 give
        // 6.5, and all twelve bits set give -0.5.
        komi = (reader.readShort() << 20 >> 20) * 0.5f;
        // The third name is kept only for types 0 and 1; getFileName tests it for null.
        if (gameType != 0 && gameType != 1) { names[2] = null; }
        resultCode = reader.readShort();
        // Code 16387 is the one value treated as no result; formatMessage and getResultKind also
        // give it its own branch.
        hasResult = resultCode != 16387;
        byte extra;
        // Bit 7 marks hidden, bit 6 marked, and the low six bits hold the category.
        hidden = ((extra = reader.readByte()) & 0x80) != 0;
        marked = (extra & 0x40) != 0;
        category = extra & 0x3f;
        this.fileBase = fileBase;
        // Consumes and discards the record's last byte so the reader ends after this record.
        reader.readByte();
    }

    public final int compareTo(Object obj) {
        GameRecord rec = (GameRecord)obj;
        // Larger ids compare as smaller, so sorting gives descending gameId.
        if (gameId < rec.gameId) { return 1; }
        else if (gameId > rec.gameId) { return -1; }
        else { return 0; }
    }

    private Player otherName(Player name) {
        // Uses Player.equals; any argument other than names[1] yields names[1].
        return (name.equals(names[1])) ? names[0] : names[1];
    }

    public final boolean equals(Object obj) {
        return (obj != null && obj.getClass().equals(getClass())
                && gameId == ((GameRecord)obj).gameId
        ) ? true : false;
    }

    public final int hashCode() {
        // Mixes the low word, multiplied by a constant, with the high word; equal ids give equal
        // hashes, consistent with equals.
        return (int)gameId * -1640524983 + (int)(gameId >> 32);
    }

    public final Player getName(int index) { return names[index]; }

    public final String getFileName() {
        StringBuffer buffer = new StringBuffer();
        // With no third name: the second name, then '-' and the first name if they differ; then
        // '-' and duplicateIndex+1 when positive. E.g. first name a, second b, duplicateIndex 1
        // gives b-a-2.sgf.
        if (names[2] == null) {
            buffer.append(names[1].name);
            if (!names[1].equals(names[0])) {
                buffer.append('-').append(names[0].name);
            }
        }
        else { buffer.append(names[2].name); }
        if (duplicateIndex > 0) { buffer.append('-').append(duplicateIndex + 1); }
        buffer.append(".sgf");
        return buffer.toString();
    }

    public final String getResultText() { return formatResult(resultCode); }

    public final int indexOfName(Player name) {
        // For types 0 and 1 only the third name is checked: a match gives 1 and anything else 2.
        // Otherwise names[1] gives 1, names[0] gives 0 and no match gives 2.
        if (gameType <= 1) {
            if (name.equals(names[2])) { return 1; }
            else { return 2; }
        }
        else if (name.equals(names[1]))
            { return 1; }
        else if (name.equals(names[0]))
            { return 0; }
        else
            { return 2; }
    }

    public final void writeRecord(ServerConnection sink) {
        Packet packet;
        (packet = new Packet((short)1051)).writeName(fileBase);
        packet.writeLong(gameId);
        sink.send(packet);
    }

    public final int getResultKind() {
        // Same split as formatMessage: the four special codes give 2, other positive codes 0 and
        // other negative codes 1, matching formatMessage's {0} argument.
        if (resultCode == 16386
            || resultCode == 16387
            || resultCode == 16389
            || resultCode == 0
        ) {
            return 2;
        }
        else if (resultCode > 0) {
            return 0;
        }
        else {
            return 1;
        }
    }

    public final boolean isFileCopy() {
        // True only for a negative duplicateIndex on a record not flagged hidden.
        return (duplicateIndex < 0 && !hidden) ? true : false;
    }

}
