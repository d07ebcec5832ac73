/*
 * Reads values from a byte stream most significant bit first, holding one byte at a time; bitsLeft
 * counts the bits of that byte already used, and 8 means the next read fetches a fresh byte.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class BitInputStream extends BitPacker {
   private final InputStream  input;
   private byte currentByte;
   private int bitsLeft = 8;

   public BitInputStream(InputStream input) {
      this.input = input;
   }

   public final void skipBits(int nbBits) {
      int availBits = nbBits + bitsLeft;
      // The current byte counts as one of the crossed bytes, so only skipBytes minus one are
      // skipped in the stream; with 3 bits used, skipping 14 gives 17, skips one byte and reads
      // the next at position 1.
      int skipBytes = availBits >> 3;

      if (skipBytes > 0) {
         if (skipBytes > 1)
            try {
               input.skipNBytes(skipBytes - 1);
            } catch (IOException ioe) {
               throw new SessionException(ioe.toString());
            }
         bitsLeft = availBits & 7;
         if (bitsLeft == 0)
            bitsLeft = 8;
         else
            readNextByte();
      } else
         bitsLeft = availBits;
   }

   public final void align() {
      bitsLeft = 8;
   }

   public final int readBits(int nbBits) {
      int result = 0;

      while (--nbBits >= 0) {
         if (bitsLeft == 8) {
            readNextByte();
            bitsLeft = 0;
         }
         result <<= 1;
         result |= (currentByte >> (7 - bitsLeft)) & 1;
         bitsLeft++;
      }
      return result;
   }

   private void readNextByte() {
      try {
         int next = input.read();
         // End of input and I/O errors both surface as the unchecked SessionException.
         if (next < 0) throw new SessionException("Unexpected EOF");
         currentByte = (byte) next;
      } catch (IOException ioe) {
         throw new SessionException(ioe.toString());
      }
   }

}
