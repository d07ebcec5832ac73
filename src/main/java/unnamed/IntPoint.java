package unnamed;

/**
 * A mutable pair of ints with an extra state value.
 */
public final class IntPoint {
    public int x, y;
    /**
     * Starts at 0; all fields are public and read and written directly.
     */
    public int state = 0;

    public IntPoint(int x, int y) {
	this.x = x;
	this.y = y;
    }
}
