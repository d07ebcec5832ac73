package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * One frame to the server, built field by field; LittleEndianReader reads the same forms. On the
 * wire a frame is a u16 length that counts its own two bytes, then the i16 type, then the fields
 * in the order written. Numbers are little-endian. A name is 10 bytes, one byte a char, padded
 * with 0 (a fixed string likewise, with its own width); writeChars pads UTF-16LE units with 0 to
 * its width; writeString is UTF-16LE ending in a 0 unit; write(String) is UTF-16LE with no end
 * mark, so it is the last field or the caller ends it. A point is two bytes, its x then its y;
 * BoardPoint.INVALID (a pass, or no point) is -1, -1.
 */
public final class Packet extends ByteArrayOutputStream {

    public Packet(short type) {
        writeShort(type);
    }

    /**
     * Writes the frame and flushes. count is threaded through every send of a connection; it
     * does not change the bytes.
     */
    public final int writeTo(OutputStream out, int count) throws IOException {
        int length = size() + 2;
        out.write(length);
        out.write(length >> 8);
        writeTo(out);
        out.flush();
        return count + 1;
    }

    public final void writeByte(byte value) { super.write(value); }

    public final void writeBoolean(boolean value) { super.write(value ? 1 : 0); }

    public final void writeShort(short value) {
        super.write(value);
        super.write(value >> 8);
    }

    public final void writeInt(int value) {
        writeShort((short) value);
        writeShort((short) (value >> 16));
    }

    public final void writeLong(long value) {
        writeInt((int) value);
        writeInt((int) (value >> 32));
    }

    public final void writeFixedString(String text, int width) {
        for (int i = 0; i < width; i++)
            super.write(i < text.length() ? text.charAt(i) : 0);
    }

    public final void writeName(String name) { writeFixedString(name, 10); }

    public final void writeChars(String text, int width) {
        for (int i = 0; i < width; i++)
            write(i < text.length() ? text.charAt(i) : '\u0000');
    }

    public final void write(char c) {
        super.write(c);
        super.write(c >> 8);
    }

    public final void write(String text) {
        for (int i = 0; i < text.length(); i++)
            write(text.charAt(i));
    }

    public final void writeString(String text) {
        write(text);
        write('\u0000');
    }

    public final void writePoint(BoardPoint point) {
        super.write(point.x);
        super.write(point.y);
    }

    public final void writeBytes(byte[] data, int offset, int length) { super.write(data, offset, length); }

    // The callers name some of the forms above a second way.
    public final void write(byte value) { writeByte(value); }
    public final void write(short value) { writeShort(value); }
    public final void write(long value) { writeLong(value); }
}
