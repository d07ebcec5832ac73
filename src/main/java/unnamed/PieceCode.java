/*
 * Maps a point colour (1, 2 or 0), a set of flag bits and a slash type to a one-letter piece code.
 * The cases are checked in a fixed order and the first match wins. The ghost bit 0x800 decides
 * before anything else. The slash bit 8 with a smart mark can give R or S. Everything else falls
 * to one chain keyed on colour, the last-move bit 4, inverse 0x20, bubble 0x400, smart 0x200,
 * conflict 0x100 and slashType. When nothing matches, the code is 'Y'.
 */
package unnamed;

public final class PieceCode {
    /**
     *  Returns the one-letter code of the piece graphic for the given
     *  stone color, flag bits and slash type.
     */
    public static final char codeFor(int pieceColor, int flags, short slashType) {
        // Bits 1 and 2 qualify the bubble and smart marks. Bit 1 alone also chooses between the
        // paired slash letters.
        final boolean blackMark = (flags & 1) > 0;
        final boolean last = (flags & 4) > 0;
        final boolean inverse = (flags & 0x20) > 0;
        final boolean ghost = (flags & 0x800) > 0;
        final boolean bubbleBlack = (flags & 0x400) > 0 && (flags & 1) > 0;
        final boolean bubbleWhite = (flags & 0x400) > 0 && (flags & 2) > 0;
        final boolean bubble = (flags & 0x400) > 0;
        final boolean smart = (flags & 0x200) > 0;
        final boolean markBlack = smart && (flags & 1) > 0;
        final boolean markWhite = smart && (flags & 2) > 0;
        final boolean smartConflict = (flags & 0x100) > 0;
        final boolean slash = (flags & 8) > 0;

        if(ghost)
        {
            // Under the ghost bit, colours 1 and 2 give E and F. Colour 0 gives G or H by bubble
            // side, and anything else gives I.
            if(pieceColor == 1)
                return 'E';
            else if(pieceColor == 2)
                return 'F';
            else if(pieceColor == 0 && bubbleBlack)
                return 'G';
            else if(pieceColor == 0 && bubbleWhite)
                return 'H';
            else
                return 'I';
        }
        else if(slash)
        {
            // An example is colour 0 with flags 0x209 (smart, bit 1, slash), which gives 'R'.
            // Without a smart mark, control falls through to the chain below.
            if(pieceColor == 0 && markBlack == true)
                return 'R';
            else if(pieceColor == 0 && markWhite == true)
                return 'S';
        }
        // Bubble codes J and K need smart clear. Colour 0 with flags 0x601 skips them and ends at
        // 'Y', and adding 0x100 makes it 'V'.
        if(pieceColor == 1 && last == false)
            return 'A';
        else if(pieceColor == 2 && last == false)
            return 'B';
        else if(pieceColor == 1 && last == true && inverse != true)
            return 'C';
        else if(pieceColor == 2 && last == true && inverse != true)
            return 'D';
        else if(pieceColor == 0 && bubbleBlack == true && inverse != true && smart == false)
            return 'J';
        else if(pieceColor == 0 && bubbleWhite == true && inverse != true && smart == false)
            return 'K';
        else if(pieceColor == 0 && slashType == 15001)
        {
            // slashType 15001 and 15002 give the same pair, P when bit 1 is set and Q otherwise.
            if(blackMark == true)
                return 'P';
            else
                return 'Q';
        }
        else if(pieceColor == 0 && slashType == 15002)
        {
            if(blackMark == true)
                return 'P';
            else
                return 'Q';
        }
        else if(pieceColor == 0 && slashType == 15006)
        {
            // slashType 15006 gives T when bit 1 is set and U otherwise.
            if(blackMark == true)
                return 'T';
            else
                return 'U';
        }
        else if(pieceColor == 0 && bubbleBlack == true && inverse == true)
            return 'L';
        else if(pieceColor == 0 && bubbleWhite == true && inverse == true)
            return 'M';
        else if(pieceColor == 1 && last == true && inverse == true)
            return 'N';
        else if(pieceColor == 2 && last == true && inverse == true)
            return 'O';
        else if(pieceColor == 0 && bubble == true && smartConflict == true)
            return 'V';
        else if(pieceColor == 0 && slashType == 15001)
        {
            if(blackMark == true)
                return 'P';
            else
                return 'Q';
        }
        else if(pieceColor == 0 && slashType == 15002)
        {
            if(blackMark == true)
                return 'P';
            else
                return 'Q';
        }
        else if(pieceColor == 0 && slashType == 15006)
        {
            if(blackMark == true)
                return 'T';
            else
                return 'U';
        }
        else
            return 'Y';
    }
}
