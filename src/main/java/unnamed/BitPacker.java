/*
 * Reads and writes bit fields, most significant bit first, through a byte array that grows as
 * needed. skipBits, readBits and writeBits all move one shared cursor, made of a byte index and a
 * bit offset from 0 to 7.
 */
package unnamed;

public class BitPacker {
    private byte[] buffer = new byte[1];
    private int bytePos, bitPos;


    public void skipBits(final int bits) {
        // Example: skipping 11 bits from bitPos 6 adds 1 byte and 3 bits, giving bitPos 9, which
        // the carry below turns into bitPos 1 and one more byte.
        bytePos += bits >> 3;
        bitPos += bits & 7;
        if (bitPos > 7) {
            bitPos -= 8;
            ++bytePos;
        }
    }


    public int readBits(int len) {
        int val = 0;
        while (len != 0) {
            val = (val<<1) | ((buffer[bytePos] & 0xff) >> (7-bitPos)) & 1;
            ++bitPos;
            if (bitPos == 8) {
                bitPos = 0;
                ++bytePos;
            }
            --len;
        }
        return val;
    }


    public void writeBits(final int val, int len) {
        // Doubles the array until the byte holding the last bit to be written is in range.
        while (bytePos + ((len + bitPos) >> 3) >= buffer.length) {
            System.err.println("Buffer too small to pack bits");
            byte[] newBuffer = new byte[buffer.length * 2];
            System.arraycopy(buffer, 0, newBuffer, 0, buffer.length);
            buffer = newBuffer;
        }
        int x = val;
        while (len > 0) {
            buffer[bytePos] |= (x>>(len-1) & 1) << (7-bitPos);
            ++bitPos;
            if (bitPos == 8) {
                bitPos = 0;
                ++bytePos;
            }
            --len;
        }
    }

}
