package unnamed;

/**
 * A game handed over to a new game's window while the window that asked for it still watches its
 * own (GameWindow.replayHistory). Both windows share it until the new game's owner answers: going
 * to the node the new game was at accepts, which the server is told as an approval; any other node
 * or edit refuses.
 */
public final class UndoRequest {
    /** The new game's tree. */
    public final GameTree tree;
    private final GameNode node;
    private final Game game;
    private boolean done = false;

    public UndoRequest(Game game, Game host) {
        this.game = game;
        tree = game.board.tree;
        node = tree.current;
    }

    public boolean isDone() {
        return done;
    }

    public GameNode getNode() {
        return node;
    }

    public void respond(boolean accept) {
        done = true;
        if (accept)
            game.sendUndoAck();
    }
}
