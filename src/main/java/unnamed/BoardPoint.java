package unnamed;

import java.util.Iterator;

/**
 * The one-and-only Point class - representing a point on the Board.
 * This class is immutable! It is singly-instanced.
 * It is possible to quickly determine if two points are equal instances
 * this way.
 */
public final class BoardPoint implements Comparable {

	/**
	 * The point cache - contains 1 instance per possible
	 * point. One big block indexed with x + y*38.
	 * I.e. it's indexed by y first, then x.
	 */
	private static final BoardPoint cache[] = new BoardPoint[38 * 38];

	static {
		// Index i holds (i % 38, i / 38), e.g. 39 is (1, 1).
		for (int i = 0; i < cache.length; i++)
			cache[i] = new BoardPoint(i % 38, i / 38);
	}

	/**
	 * Cache index offsets of the neighbors of a point: above, left, right
	 * and below.
	 */
	private static final int offsets[] = {-38, -1, 1, 38};

	/**
	 * X-coordinate of the point.
	 */
	public final int x;

	/**
	 * Y-coordinate of the point.
	 */
	public final int y;

	/**
	 * Invalid point - singular constant with coordinates (-1, -1); it is not
	 * in the cache.
	 */
	public static final BoardPoint INVALID = new BoardPoint(-1, -1);

	/**
	 * Get the one point instance for the coordinates given.
	 */
	public static final BoardPoint at(int x, int y) {
		if ((x < (0)) || (y < (0)) || (x >= 38) || (y >= 38))
			throw new IllegalArgumentException();

		return cache[x + y * 38];
	}

	/**
	 * Return the difference between this and another point.
	 * Not absolute -- it is signed.
	 */
	public final int difference(BoardPoint other) {
		// Rows are compared first. Only the sign is meaningful: (5, 2) against (1, 3) gives -1.
		if (y == other.y)
			return x - other.x;
		else
			return y - other.y;
	}

	/**
	 * Point comparison -- compares rows first, then columns.
	 */
	public final int compareTo(Object o) {
		return difference((BoardPoint) o);
	}

	/**
	 * Point equality... Two points are equal if they're the same instance.
	 */
	public final boolean equals(Object o) {
		// Identity is enough because at() always returns the cached instance. INVALID equals only
		// itself.
		if (this == (o))
			return true;
		else
			return false;
	}

	/**
	 * Return an iterator of all neighbors for this point on a board of the
	 * given size.
	 */
	public final Iterator neighbors(final int size) {
		if (x < 0 || x > (size - 1) || y > (size - 1))
			throw new IllegalArgumentException();

		return new Iterator() {

			/**
			 * Neighbor bitmask - bits {0, 1, 2, 3} <-> {North, West, East, South}
			 */
			private final int mask;

			/**
			 * Neighbor iterator index - {0, 1, 2, 3} <-> {North, West, East,
			 * South}
			 */
			private int index = 0;

			/**
			 * Neighbor iterator point - the point that the neighbors returned
			 * surround.
			 */
			private final BoardPoint origin = BoardPoint.this;

			{
				// A bit is set only for a neighbor that lies on the board. Corner (0, 0) on size
				// 19 gives 4 | 8 = 12.
				int m = 0;

				if (y > 0)
					m |= (1);
				if (x > 0)
					m |= (2);
				if (x < size - 1)
					m |= (4);
				if (y < size - 1)
					m |= (8);
				mask = m;
			}

			public final boolean hasNext() {
				// True while some set bit is at or above index, since that bit alone is at least 1
				// << index.
				return (1 << index) <= mask;
			}

			public final Object next() {
				// Skips the directions that are off the board.
				while ((mask & (1 << index)) == 0) {
					if (++index > 4)
						throw new IllegalStateException();
				}
				// Index is advanced past the returned neighbor.
				return cache[origin.x + origin.y * 38 + offsets[index++]];
			}

			public final void remove() {
				throw new UnsupportedOperationException();
			}
		};
	}

	/**
	 * Produce a string containing the label for this point: the column as
	 * letter(s), skipping 'I', then the row counted from the bottom of a
	 * board of the given <CODE>size</CODE>.
	 */
	public final String toLabel(int size) {
		// Points with a negative x, such as INVALID, get a fixed message instead of a label.
		if (x < 0)
			return Messages.getString(23);

		// x = 8 would be 'I' and becomes 'J'. x = 25 goes past 'Z' and wraps to "AA". Row: y = 18
		// on size 19 gives "A1".
		char col = (char) (x + (int) 'A');

		if (col >= 'I') // Skip the letter I
			col++;

		StringBuffer buf = new StringBuffer();

		if (col > 'Z') {
			col = (char) (col - 26);
			if (col >= 'I') // Skip the letter I
				col++;
			buf.append(col).append(col);
		} else {
			buf.append(col);
		}
		return buf.append(size - y).toString();
	}

	/**
	 * Private point constructor to force instancing through cache.
	 */
	private BoardPoint(int x, int y) {
		this.x = x;
		this.y = y;
	}
}
