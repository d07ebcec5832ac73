package unnamed;

/** Shows the warnings of a file just read, over the window that holds it. */
public final class GameLoader {
    private GameLoader() {
    }

    /** Does nothing when there are no warnings (null). */
    public static void attach(String warnings, DocumentFrame frame) {
        if (warnings != null)
            new MessageDialog3(warnings, frame);
    }
}
