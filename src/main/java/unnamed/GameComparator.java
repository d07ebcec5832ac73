/*
 * Orders a mixed list of Integer type headers and GameRoom entries by type number, with each
 * type's header before its rooms and rooms ordered by their own compareTo.
 */
package unnamed;

import java.util.Comparator;

public final class GameComparator implements Comparator {
	GameComparator() {}

	public final int             compare(
		Object             o1,
		Object             o2
	) {
		int t1, t2;
		GameRoom room1;
		if(o1 instanceof Integer) {
			room1 = null;
			t1 = ((Integer)o1).intValue();
		} else {
			t1 = (room1 = (GameRoom)o1).getType();
		}

		GameRoom room2;
		if(o2 instanceof Integer) {
			room2 = null;
			t2 = ((Integer)o2).intValue();
		} else {
			t2 = (room2 = (GameRoom)o2).getType();
		}

		if(t1 == t2) {
			// Two headers of the same type compare equal, and a header sorts ahead of any room of
			// its type.
			if(room1 == null) {
				return room2 == null ? 0 : -1;
			} else if(room2 == null) {
				return 1;
			} else {
				return room1.compareTo(room2);
			}
		} else {
			return t1 - t2;
		}
	}
}
