/*
 * Reads one length-prefixed record from a stream into memory and decodes little-endian values from
 * it at a moving position. Every read method advances position by the bytes it consumes; callers
 * must stay within remaining(), since reads past the end throw ArrayIndexOutOfBoundsException.
 */
package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public final class LittleEndianReader {
	private final byte[] data;
	private int position = 0;

	public LittleEndianReader(InputStream in) throws IOException {
		// The two-byte length counts itself, so a prefix of 10 leaves 8 body bytes; the loop keeps
		// reading until all arrive or the stream ends.
		int size = in.read() | (in.read() << 8);
		size -= 2;
		if (size < 0) throw new EOFException();
		data = new byte[size];
		int offset = 0;
		do {
			int nread = in.read(data, offset, size - offset);
			if (nread < 0) throw new EOFException();
			offset += nread;
		} while (offset < size);
	}

	public final int remaining() {
	    return data.length - position;
	}
	
	public final String readRemainingString() {
		return readChars((data.length - position) / 2);
	}
	
	public final String readStringUntilNull() {
		StringBuffer sb = new StringBuffer();
		for (;;) {
			char c = (char) (
						(data[position] & 0xff) + (data[position + 1] << 8));
			position += 2;
			if (c == 0) break;
			sb.append(c);
		}
		return sb.toString();
	}
	
	/**
	 * Always consumes 2 * nread bytes but keeps only the characters before the first zero, so A,
	 * 0, B yields A.
	 */
	public final String readChars(int nread) {
		boolean stop = false;
		StringBuffer sb = new StringBuffer(nread);
		for (int j = 0; j < nread; j++) {
			char c = (char) ((data[position] & 0xff) + (data[position + 1] << 8));
			position += 2;
			stop |= (c == 0);
			if (!stop) sb.append(c);
		}
		return sb.toString();
	}
	
	public final String readFixedAscii(int nread) {
		boolean stop = false;
		StringBuffer sb = new StringBuffer(nread);
		for (int i = 0; i < nread; ++i) {
			char c = (char) (data[position + i] & 0xff);
			stop |= (c == 0);
			if (!stop) sb.append(c);
		}
		position += nread;
		return sb.toString();
	}	
	public final String readName() {
		return readFixedAscii(10);
	}
	
	public final boolean readBoolean() {
		return (data[position++] & 1) == 1 ? true : false;
	}
	
	public final byte readByte() {
		return data[position++];
	}
	
	public final short readShort() {
		short result = (short)
			((data[position] & 0xff) + (data[position + 1] << 8));
		position += 2;
		return result;
	}

	/**
	 * The top byte is left unmasked so it carries the sign into the result.
	 */
	public final int readInt() {
		int result = 
			(data[position] & 0xff) +
			((data[position + 1] & 0xff) << 8) +
			((data[position + 2] & 0xff) << 16) +
			(data[position + 3] << 24);
		position += 4;
		return result;
	}

	public final long readLong() {
		long result = 0;
		for (int i = 0; i < 8; i++) {
			result += (data[position++] & 0xffL) << (i * 8);
		}
		return result;
	}
}
