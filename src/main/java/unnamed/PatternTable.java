/*
 * Holds a small grid of cell states around a cursor, matches it against fixed tables of bit
 * patterns, and turns the stored indices of the matched row into board points. A caller sets the
 * cursor with setPosition, appends states with addCell, and calls matchPattern, matchPatternLarge
 * or matchPatternTable. Only after that should it read getTargetPoint, getTargetPointG or
 * getTargetPointH, which rely on the mode, orientation and indices left by the match. Each matcher
 * packs the cells into three masks: one for state 1, one for state 2 and one for every other
 * state. A row matches when all its mask bits are covered, with the colours as given or swapped.
 * The constructor also builds a list of rotated and reflected PatternVariant objects from
 * bitMasks.
 */
package unnamed;

import java.awt.Point;
import java.util.Vector;

//*****************************************************
public final class PatternTable
//*****************************************************
{
  /**
   * Centre that the target points are offset from; set by setPosition.
   */
  public int cursorX, cursorY;
  /**
   * mode records which matcher ran last (1, 3 or 0) and picks the offset rule in the
   * getTargetPoint methods. indexA, indexB and indexC are copied from each table row as it is
   * tested, so after a failed match they hold the last row's values.
   */
  public int mode, orientation, indexA, indexB, indexC;

  public int[] cells;
  /**
   * fillCount is the next free slot in cells; cursor is the patternsC row where matchPatternTable
   * resumes.
   */
  public int fillCount, cursor;
  public Vector transforms;

  public static final long[][] bitMasks = 
  {
    { 
      0x50E0,
      0x100,
      0x18C00,
      0x7,
      0xd,
    }
  };
   
  /**
   * Each row reads as: result, mask for one colour, mask for the other colour, mask of cells that
   * must be neither, then indexA and indexB.
   */
  public static final int[][] patternsA =
  {
    {
      0xb,
      0xc800600,
      0x222000,
      0x4cc800,
      8,
      21,
    },
      
    {
      0xb,
      0x1030,
      0x444400,
      0x23310,
      25,
      12,
    }
  };

  /**
   * Same layout as patternsA, plus indexC in the last column; matched against 25 cells.
   */
  public static final int[][] patternsB =
  {
    {              
      0x1f,
      0xc40180,
      0,
      0x33000,
      6,
      10,
      0,
    },
      
    {
      0x20,
      0x2d20,
      0,
      0x10c2,
      11,
      13,
      0,
    }
  };

  public static final short[][] patternsC =
  {
    { 
      1,  
      0x303,  
      0,  
      0x30,  
      1,      
      6,       
      4,       
    },
      
    {
      1,
      0x55,
      0,
      0x22,
      3,
      4,
      6,
    },
      
    {
      9,
      0x243,
      0,
      0x30,
      3,
      6,
      0,
    },
      
    {
      9,
      0x612,
      0,
      0x60, 
      1,
      4,
      0, 	
    },
      
    {
      5,
      0x515,
      0,
      0x62,
      5,
      7,
      0,
    },
      
    {
      5,
      0x515,
      0,
      0x260,
      0,
      2,
      0,
    },
      
    {
      5,
      0x705, 
      0, 
      0x32,
      1,
      5,
      0,
    },
      
    {
      5,
      0x507,
      0,
      0x24,
      2,
      7,
      0,
    },
      
    {
      2,
      0x213,
      0x100,
      0x460,
      1,
      4,
      0,
    },
      
    {
      2,
      0x56,
      0x1,
      0x320,
      3,
      4,
      0,
    },
      
    {
      2,
      0x642, 
      0x4, 
      0x31,
      1,
      6,
      0,
    },
      
    {
      2,
      0x350,
      0x400, 
      0x260, 
      3,
      4,
      0,
    },
      
    {
      2,
      0x246,
      0x400,
      0x130,	 
      1,
      6,
      0,
    },
      
    {
      2,
      0x53, 
      0x4, 
      0x320, 
      3,
      4,
      0,
    },

    {
      2,
      0x312,
      0x1,
      0x64,
      1,
      6,
      0,
    },
      
    {
      2,
      0x650,
      0x100,
      0x23,
      3,
      4,
      0,
    },
      
    {		
      14, 
      0x305,
      0x440,
      0x32,
      1,
      7,
      0,
    },
      
    {
      15,
      0x415,
      0x300,
      0x62, 
      5,
      7,
      0,	 
    },
      
    {
      16,
      0x506,
      0x11,
      0x260,
      0,
      5,
      0,
    },
      
    {		
      17,  
      0x541,  
      0x6,  
      0x230, 
      0,
      2,
      0,
    },
      
    {
      18, 
      0x605,
      0x110,
      0x62,
      0, 
      5,
      0,
    },	
      
    {
      19,
      0x514,
      0x3,
      0x260,
      0,
      2,
      0,
    },
      
    {
      20,
      0x503, 
      0x44,
      0x230,
      2,
      7,
      0,
    },
      
    {
      21,
      0x145,
      0x600,
      0x32,
      5,
      7,
      0,
    },
      
    {
      22,
      0x302,
      0x400,
      0x71,
      1,
      6,
      0,
    },
      
    {
      23,
      0x51,
      0x100,
      0x226,
      3,
      4,
      0,
    },
      
    {		
      24,
      0x206, 
      0x1, 
      0x470, 	
      1,
      6,
      0,
    },
      
    {
      25,
      0x450,
      0x4,
      0x322,
      0,
      4,
      0,
    },
      
    {
      26,
      0x602,
      0x100,
      0x74,
      0,
      6,
      0,
    },
      
    {
      27,
      0x150,
      0x1,
      0x622,	
      3,
      4,
      0,
    },
      
    {		
      28,
      0x203,
      0x4,
      0x170, 
      1,
      6,
      0,
    },
      
    {
      29,
      0x54, 
      0x400, 
      0x223,
      3,
      4,
      0,
    },
      
    {		
      3,  
      0x12,  
      0,  
      0x21, 
      4,  
      6,  
      7,  
    },  
      
    {  
      3,
      0x210,
      0,
      0x120,
      1,
      4,
      2,
    },
      
    {
      6,
      0x240,
      0x400,
      0x33,
      1,
      3,
      0,
    },
      
    {
      6,
      0x210, 
      0x100,
      0x66, 
      1,
      4,
      0,
    },
      
    {
      6,
      0x12, 
      0x1,
      0x660,   
      4,
      6,
      0,
    },
      
    {
      6,
      0x42,
      0x4,
      0x330, 
      3,
      6,
      0, 
    },
      
    {
      7,
      0x202,  
      0, 
      0x555,	 
      1,
      6,
      0,
    },
      
    {
      7,
      0x50,	
      0,
      0x707, 
      3,
      4,
      0,
    },

  };
   
  /**
   * Cells around index 12 when cells hold a 5-wide grid row by row, as mode 3 reads them. The
   * order matches deltaX and deltaY, so index 6 pairs with the offset (-1, -1).
   */
  public static final int[] sampleIndices =
  {
    6, 7, 8, 
    11,   13,
    16,17,18,
  };		

  public static final int[] deltaX = 
  {
    -1, 0, 1, 
    -1,    1,
    -1, 0, 1,
  };

  public static final int[] deltaY = 
  {
    -1,-1,-1,
    0,      0,
    1,1,1,
  };
    
  public final void setPosition(int x, int y)
  {
    this.cursorX = x;
    this.cursorY = y;
    // Restarts filling, so the next addCell writes cells[0].
    fillCount = 0;
  }

  public static final void printWord(int v)
  {
    // Example: 0x1234 gives a high byte of 0x12, printed with one digit as "2", then "34".
    int hi = v / 256;
    int lo = v % 256;
    printHex(hi, 1);
    printHex(lo, 2);
  }
    
  public static final void printInt(int v)
  {
    int vc = v;
    printHex(vc / 256, 2);
    printHex(vc % 256, 2);
  }


  public static final char[] HEX_DIGITS =
  { 
    '0', '1', '2', '3', '4', '5','6','7','8','9',       
    'a','b','c','d','e','f'
  };

  public static final void printHex(int v, int digits)
  {
    // Only the low byte is printed. With digits 2 the high nibble comes first; any other value
    // prints just the low nibble. Example: 0x1ab with 2 gives "ab".
    v &= 0xff;
    int hi = v / 16;
    int lo = v % 16;
    if (digits == 2)
      System.out.print(HEX_DIGITS[hi]);
    System.out.print(HEX_DIGITS[lo]);
  }    


  public final Point getTargetPoint()
  {
    if (this.mode == 0)
    {
      // Mode 0 indexes the eight neighbour offsets, so indexA must be 0 to 7.
      return new Point(PatternTable.deltaX[this.indexA]+this.cursorX,
		       PatternTable.deltaY[this.indexA]+this.cursorY);
    }
    else if (this.mode == 3)
    {
      // Mode 3 reads indexA as a position in a 5-wide grid, mirrored about the cursor. indexA 8 is
      // column 3, row 1, giving (cursorX-1, cursorY+1).
      return new Point((this.cursorX+2) - (this.indexA % 5),
		       (this.cursorY+2) - (this.indexA / 5));
    }
    else
    {
      // Mode 1 reads indexA as column and row in a 4-wide grid, then turns the offset by
      // orientation. Example: indexA 6 gives dx 2 and dy 1, and orientation 0 yields (cursorX+1,
      // cursorY+2).
      int dx = this.indexA % 4;
      int dy = this.indexA / 4;
      return rotateOffset(this.cursorX, this.cursorY, 
			  dx, dy, this.orientation);
    }
  }

  public final Point rotateOffset(int cx, int cy, int dx, int dy, int orientation)
  {
    int rdx = 0, rdy = 0;
    // The four orientations swap or negate the offset. Any other value leaves rdx and rdy at 0 and
    // returns the cursor itself.
    switch (orientation)
    {
    case 0:
      rdx = dy;
      rdy = dx;
      break;
    case 1:
      rdx = -dx;
      rdy = dy;
      break;
    case 2:
      rdx = -dy;
      rdy = -dx;
      break;
    case 3:
      rdx = dx;
      rdy = -dy;
      break;
    }
    return new Point(cx+rdx, cy+rdy);		
  }

  public final Point getTargetPointG()
  {
    if (this.mode == 0)
    {
      return new Point(PatternTable.deltaX[this.indexB]+this.cursorX,
		       PatternTable.deltaY[this.indexB]+this.cursorY);
    }
    else if (this.mode == 3)
    {
      return new Point((this.cursorX+2) - (this.indexB % 5),
		       (this.cursorY+2) - (this.indexB / 5));
    }
    else
    {
      int dx = this.indexB % 4;
      int dy = this.indexB / 4;
      return rotateOffset(this.cursorX, this.cursorY, 
			  dx, dy, this.orientation);
    }
  }

  public final Point getTargetPointH()
  {
    if (this.mode == 0)
    {
      return new Point(PatternTable.deltaX[this.indexC]+this.cursorX,
		       PatternTable.deltaY[this.indexC]+this.cursorY);
    }
    else if (this.mode == 3)
    {
      // Mode 3 puts the third point on the cursor itself, whatever indexC holds.
      return new Point(this.cursorX,
		       this.cursorY);
    }
    else
    {
      int dx = this.indexC % 4;
      int dy = this.indexC / 4;
      return rotateOffset(this.cursorX, this.cursorY, 
			  dx, dy, this.orientation);
    }
  }

  // Packs the cells into three bit masks (state 1, state 2, anything else)
  // and tests them against the table, also with states 1 and 2 swapped.
  public final int matchPattern(int orientation)
  {
    this.mode = 1;
    this.orientation = orientation;
    int a = 0, b = 0, c = 0;
    // The first cell ends up in the highest bit: cells[0] becomes bit 31 and cells[31] becomes bit
    // 0.
    for (int i = 0;i < 32; i++)
    {
      a <<= 1;
      b <<= 1;
      c <<= 1;
      int state = this.cells[i];
      if (state == 1)
	a |= 1;
      else if (state == 2)
	b |= 1;
      else
	c |= 1;
    }
    for (int i = 0;i < PatternTable.patternsA.length; i++)
    {
      int cb = patternsA[i][1], cw = patternsA[i][2], 
	e = patternsA[i][3];
      int total = cb | cw | e;
      this.indexA = patternsA[i][4];
      this.indexB = patternsA[i][5];
      // Every bit of total must be set: cb cells hold state 1, cw cells hold state 2, and e cells
      // hold something else. Bits outside total are not checked.
      if (((a & cb) | (b & cw) | (c & e)) == total)
      {
	return patternsA[i][0];
      }
      // The same test with the two colour masks swapped, so a row matches either colouring.
      if (((a & cw) | (b & cb) | (c & e)) == total)
      {
	return patternsA[i][0];
      }
    }
    return -1;
  }      
    		 
  public final int matchPatternLarge()
  {
    this.mode = 3;
    int a = 0, b = 0, c = 0;
    // Only 25 cells are read, so cells[0] lands in bit 24 and cells 25 to 31 are ignored.
    for (int i = 0; i < 25; i++)
    {
      int state = this.cells[i];
      a <<= 1;
      b <<= 1;
      c <<= 1;
      if (state == 1)
	a |= 1;
      else if (state == 2)
	b |= 1;
      else
	c |= 1;
    }
    for (int i = 0;i < PatternTable.patternsB.length; i++)
    {   	
      int cb = patternsB[i][1], cw = patternsB[i][2], 
	e = patternsB[i][3];
      int total = cb | cw | e;
      this.indexA = patternsB[i][4];
      this.indexB = patternsB[i][5];
      this.indexC = patternsB[i][6];
      int result = patternsB[i][0];
      if (((a & cb) | (b & cw) | (c & e)) == total)
	return result;
      if (((a & cw) | (b & cb) | (c & e)) == total)
	return result;
    }
    return -1;
  }

  public final int matchPatternTable(int startAt)
  {
    this.mode = 0;
    short a = 0, b = 0, c = 0;
    // A value of 0, or any value above 1000, restarts at row 0; any other value continues after
    // the previous match. Example: a call with 0 that matches row 3 leaves cursor at 4, and a
    // later call with 1 tests from row 4.
    if (startAt == 0 || startAt > 1000)
      this.cursor = 0;
    int i, k;
    for (i = 0; i < 8; i++)
    {
      k = 0;
      a <<= 1;
      b <<= 1;
      c <<= 1;
      // The eight neighbour samples are spread over 12 bits; these four samples get an extra
      // position, which counts as empty.
      if (i == 0 || i == 4 || i == 3 || i == 5)
      {
	// The padding bit is set before the sample, so the twelve bits read from the top as three rows
	// of four. The rows are: pad, samples 0, 1, 2; pad, sample 3, pad, sample 4; pad, samples 5,
	// 6, 7.
	c |= 1;
	a <<= 1;
	b <<= 1;
	c <<= 1;
      }
      int state = this.cells[PatternTable.sampleIndices[i]];
      if (state == 1)
	a |= 1;
      else if (state == 2)
	b |= 1;
      else
	c |= 1;
    }
    c |= 32;
    for (i = this.cursor;i < PatternTable.patternsC.length; i++)
    {
      short cb = patternsC[i][1];
      short cw = patternsC[i][2];
      short e = patternsC[i][3];
      short total = (short)(cb | cw | e);
      this.indexA = patternsC[i][4];
      this.indexB = patternsC[i][5];
      this.indexC = patternsC[i][6];
      int result = patternsC[i][0];
      // Advanced before the test, so a resumed search does not test the matched row again.
      this.cursor = i+1;
      if (((a & cb) | (b & cw) | (c & e)) == total)
      {
	return result;
      }
      if (((a & cw) | (b & cb) | (c & e)) == total)
      {
	return result;
      }
    }
    return -1;
  }      

  public PatternTable()
  {
    // Room for 32 cells, the most that matchPattern reads.
    cells = new int[32];
    fillCount = 0;
    this.transforms = new Vector(100);
    // bitMasks has one row, so this loop runs once and adds eight transforms.
    for (short i = 0;i < bitMasks.length;i++)
    {
      PatternVariant v = new PatternVariant
	(i,
	 bitMasks[i][0],
	 bitMasks[i][1],
	 bitMasks[i][2],
	 (short)bitMasks[i][3],
	 (short)bitMasks[i][4]);
      addTransforms(v, 1);
    }
  }

  public final void addTransforms(PatternVariant v, int startAt)
  {
    PatternVariant t = v;
    // Stores four successive rotations, reflects the result, then stores four more rotations:
    // eight entries per call.
    for (int i = 0;i < 2;i++)
    {
      for (int j = 0;j < 4;j++)
      {
	transforms.addElement(t);
	t = rotateVariant(t);
      }
      t = reflectVariant(t);
    }
  }

  public final PatternVariant rotateVariant(PatternVariant v)
  {
    // Each line goes through spreadBits, and rotation and reflection are each replaced by their
    // rotateTable entry.
    return new PatternVariant
      (v.patternId,
       v.spreadBits(v.lineA),
       v.spreadBits(v.lineB),
       v.spreadBits(v.lineC),
       PatternVariant.rotateTable[v.rotation],
       PatternVariant.rotateTable[v.reflection]);
  }

  public final PatternVariant reflectVariant(PatternVariant v)
  {
    // The lines go through spreadBits as in rotateVariant, while rotation and reflection are
    // looked up in reflectTable.
    return new PatternVariant
      (v.patternId,
       v.spreadBits(v.lineA),
       v.spreadBits(v.lineB),
       v.spreadBits(v.lineC),
       PatternVariant.reflectTable[v.rotation],
       PatternVariant.reflectTable[v.reflection]);
  }

  public final void addCell(int state)
  {
    // Past 32 cells this throws ArrayIndexOutOfBoundsException, so setPosition must reset
    // fillCount before each new grid.
    cells[fillCount++] = state;
  }
}
