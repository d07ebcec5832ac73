/*
 * Packs bits, most significant first, into bytes and collects them in a 2048-byte packet buffer
 * whose first two bytes hold a big-endian length. writeBits fills currentByte and moves it into
 * the buffer after eight bits. flushPacket pads any partial byte with zero bits, writes the header
 * and the whole buffer, then restarts after the header.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

public final class BitOutputStream extends BitPacker
{

  private OutputStream out;
  private byte[]       packetBuffer = new byte[2048];
  private int          bufferLength;
  private byte         currentByte;
  private int          bitCount;

  public BitOutputStream(OutputStream out)
  {
    this.out = out;
    bufferLength = 2;
  }

  public final void skipBits(int n)
  {
    throw new UnsupportedOperationException();
  }

  public final void flushPacket()
  {
    try
    {
      if (bitCount > 0)
      {
        appendByte();
      }
      // The length includes the two header bytes: three data bytes give bufferLength 5 and a
      // header of 0x00 0x05.
      packetBuffer[0] = (byte)(bufferLength >> 8);
      packetBuffer[1] = (byte) bufferLength;
      out.write(packetBuffer, 0, bufferLength);
      out.flush();
      bufferLength = 2;
    }
    catch (IOException e)
    {
      throw new SessionException(e.toString());
    }
  }

  public final void writeBits(int data, int bits)
  {
    while (bits > 0)
    {
      // Bits are taken from bit bits-1 down to 0; writeBits(5, 3) on an empty byte sets its top
      // three bits to 101.
      currentByte |= ((data >> --bits) & 1) << (7 - bitCount);
      if (++bitCount == 8)
      {
        appendByte();
      }
    }
  }

  private void appendByte()
  {
    try
    {
      packetBuffer[bufferLength++] = currentByte;
      currentByte = 0;
      bitCount = 0;
    }
    catch (ArrayIndexOutOfBoundsException e)
    {
      throw new SessionException("Overlarge audio packet");
    }
  }

}
