/*
 * Abstract move policy for a board: subclasses report hover state and play moves at a point and
 * color; delay and passing default to off.
 */
package unnamed;

public abstract class MoveHandler {

    public abstract int hoverState(
        BoardPoint pt, int color, boolean base
    );
    public boolean needsDelay() { return false; }

    public abstract void play(BoardPoint pt, int color, boolean base);

    public boolean allowsPass() { return false; }

    /** Not supported. */
    public final void setController(BoardController controller) {
        throw new UnsupportedOperationException();
    }

}
