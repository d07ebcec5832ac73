/*
 * Holds the state of one point on a 21 by 21 grid whose outer ring, rows and columns 0 and 20,
 * borders a 19 by 19 playing area. reset fixes the point's flat index, its in-board neighbours, an
 * edge class and a diagonal quadrant, while the other fields are set by other code. Influence is a
 * signed potential, positive for colour 1, and several methods copy values into the GoBoard2 cell
 * at the same index.
 */
package unnamed;

public final class Intersection
{
	

	public Intersection(GoBoard2 a_board, int row, int column)
	{
		neighRow = new int[MAX_NEIGHBOURS];
		neighCol = new int[MAX_NEIGHBOURS];
		hash = new long[2];

		board = a_board;
		reset(row, column);
	}

	public final void reset(int r, int c)
	{
		row = r;
		column = c;
		// Row-major index; row 3, column 4 gives 67.
		index = 21 * row + column;
		neighborCount = 0;
		mark = 0;
		state = 0;
		potential = 0;
		visits = 0;
		if (row == 0 || row == 20 || column == 0 ||
				column == 20)
		{
			// Border points get state 16.
			state = 1 << 4;
		}

		// Border neighbours are skipped, so a corner point such as (1,1) gets 2 neighbours, other
		// edge points 3, and interior points 4; neighborCount was zeroed above, so a reused object
		// overwrites its old entries.
		addNeighbor(row + 1, column);
		addNeighbor(row, column + 1);
		addNeighbor(row - 1, column);
		addNeighbor(row, column - 1);

		edge = 0;
		if (row == 1 || row == 19 || column == 1 ||
				column == 19)
		{
			edge = 1;
		}
		if ((row == 1 || row == 19) &&
				(column == 1 || column == 19))
		{
			edge = 3;
		}
		if ((row == 2 || row == 18) &&
				(column == 2 || column == 18))
		{
			edge = 8;
		}
		if ((row == 3 || row == 17) &&
				(column == 3 || column == 17))
		{
			edge = 30;
		}

		// Edge points one step from a corner along the edge, such as (1,2), become 2; (2,2) is
		// already 8, because row 2 never set edge to 1.
		if (edge == 1 && (row == 2 || row == 18 || column == 2 || column == 18))
		{
			edge = 2;
		}

		// The diagonals column = row and column = 20 - row split the grid; (10,3) falls in
		// quadrant 1 and (10,17) in quadrant 3.
		if (column <= row && column < 20 - row)
			quadrant = 1;
		else if (column < row && column >= 20 - row)
			quadrant = 2;
		else if (column >= row && column > 20 - row)
			quadrant = 3;
		else
			quadrant = 4;
	}

	public final Intersection getNeighbor(int neighborNum)
	{
		return board.cellAt(neighRow[neighborNum], neighCol[neighborNum]);
	}

	public final int getGroupSize()
	{
		int size = 0;
		for (int i = 0; i < neighborCount; i++)
		{
			Intersection neighbour = getNeighbor(i);
			// Only neighbours with yose above 1000 are counted.
			if (neighbour.yose > 1000)
				size += neighbour.yose;
		}
		return size;
	}

	public final void saveToBoard()
	{
		board.cells[index].mark = mark;
		board.cells[index].potential = potential;
		board.cells[index].kind = kind;
		board.cells[index].yose = yose;
	}

	public final void setInfluence(int color)
	{
		potential = color == 1 ? BLACK_INF : -BLACK_INF;
		board.cells[index].potential = potential;
	}

	public final int getInfluenceSign()
	{
		if (potential > 0) return INF_BLACK;
		if (potential < 0) return INF_WHITE;
		return INF_EVEN;
	}
	
	public final int getInfluenceZone()
	{
		// Potentials within 41 of zero count as neutral.
		if (potential > -42 && potential < 42) return 0;
		if (potential > 0) return 1;
		if (potential < 0) return 2;
		return 0;
	}

	private void addNeighbor(int a_row, int column)
	{
		if (a_row == 0 || a_row == 20 || column == 0 ||
				column == 20)
		{
			return;
		}
		neighRow[neighborCount] = a_row;
		neighCol[neighborCount] = column;
		neighborCount++;
	}

	public final Intersection getMirror()
	{
		int showRow = row;
		int showCol = column;
		if (showRow == 2) showRow = 1;
		if (showRow == 18) showRow = 19;
		if (showCol == 2) showCol = 1;
		if (showCol == 18) showCol = 19;
		if (column == 1) showCol = 2;
		if (column == 19) showCol = 18;
		if (row == 1) showRow = 2;
		if (row == 19) showRow = 18;
		return board.cells[21 * showRow + showCol];
	}

	public final boolean isStrong(int color)
	{
		// The threshold is 500 on either side, and colours other than 1 and 2 are never strong.
		if (color == 1)
		{
			if (potential > STRONG_INF) return true;
		}
		else if (color == 2)
		{
			if (potential < -STRONG_INF) return true;
		}
		return false;
	}

	public int row, column, index, neighborCount, state, mark, edge;
	public int quadrant;
	public int potential, yose, visits, scratchA;
	public int flags, group, eyeFlags;
	public short kind;
	public int scratchB;
	public int neighRow[], neighCol[];
	public long[] hash;
	private GoBoard2 board;
	public final static int MAX_NEIGHBOURS = 4;
	public final static int BLACK_INF = 400;
	public final static int STRONG_INF = BLACK_INF + 100;
	public final static int INF_EVEN = 0;
	public final static int INF_BLACK = 1;
	public final static int INF_WHITE = 2;
}
