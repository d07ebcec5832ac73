/*
 * Identifies a board position for lookups by its packed stone colours, the board's hash and a ko
 * state. Two keys are equal only when both the colours and the ko state match.
 */
package unnamed;

import java.util.Arrays;

//******************************************************************
public final class PositionKey
//******************************************************************
{
  private final int[] state;
  private final int boardHash;
  private final int koState;

  //----------------------------------------------------------
  public PositionKey(GoBoard board, Rules rules, int koState)
  //----------------------------------------------------------
  {
    this.state = board.packColors();
    this.boardHash = board.hash;
    // Under ko type 1 every key gets ko state 2, so positions that differ only in the ko state
    // passed in compare equal.
    if (rules.getKoType() == 1)
      this.koState = 2;
    else
      this.koState = koState;
  }

  //----------------------------------------------------------
  public final int hashCode()
  //----------------------------------------------------------
  {
    // equals ignores boardHash. Keys that are equal therefore need boards with the same hash value
    // for the hash contract to hold.
    return boardHash+koState;
  }

  //----------------------------------------------------------
  public final boolean equals(Object obj)
  //----------------------------------------------------------
  {
    if (obj == this)
      return true;
    if (obj == null ||
	!obj.getClass().equals(getClass()))
    {
      return false;
    }
    PositionKey other = (PositionKey)obj;
    // Compares the packed colours element by element, not by array reference.
    return koState == other.koState && Arrays.equals(state, other.state);
  }
}
