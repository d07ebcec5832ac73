/*
 * Holds one pattern's three bit lines with rotation and reflection values, and remaps the line
 * bits through rotateTable so PatternTable can build rotated and reflected copies.
 */
package unnamed;

//****************************************
public final class PatternVariant
//****************************************
{
  public short patternId;
  public long lineA, lineB, lineC;
  public short rotation, reflection;

  /**
   * Both tables have 24 entries, so rotation and reflection must stay within 0 to 23 when they are
   * looked up.
   */
  public static final short[] rotateTable = 
  {
    4, 9, 13, 18, 23,
    3, 8, 12, 17, 22,
    2, 7, 16, 21,
    1, 6, 11, 15, 20,
    0, 5, 10, 14, 19,
  };

  public static final short[] reflectTable =
  {
    4,   3, 2, 1, 0,
    9,   8, 7, 6, 5,
    13, 12, 11,  10, 
    18, 17, 16, 15, 14,
    23, 22, 21, 20, 19,
  };

  //*********************************
  public PatternVariant
  //*********************************
    (short patternId, long a, long b, long c,
     short rotation, short reflection)
  //*********************************
  {
    this.lineA = a;
    this.lineB = b;
    this.lineC = c;
    this.patternId = patternId;
    this.rotation = rotation;
    this.reflection = reflection;
  }

  //*************************************************
  public final long spreadBits(long bits)
  //*************************************************
  {
    long transform = 0;
    for (int i = 0;i < 24;i++)
    {
      if ((bits & 1) > 0)
      {
	// Bit i moves to bit rotateTable[i]. Example: an input of 1 becomes 1 << 4, which is 16. Only
	// the low 24 input bits are read.
	transform |= (1 << rotateTable[i]);
      }
      bits >>= 1;
    }
    return transform;
  }
}
