package unnamed;

/**
 * By default a handler allows no undo and is inactive; its controller can never be set.
 */
public abstract class MoveHandler {

    public abstract int evaluate(
        BoardPoint pt, int color, boolean base
    );
    public boolean allowsUndo() { return false; }

    public abstract void apply(BoardPoint pt, int color, boolean base);

    public boolean isActive() { return false; }

    /** Not supported. */
    public final void setController(BoardController controller) {
        throw new UnsupportedOperationException();
    }

}
