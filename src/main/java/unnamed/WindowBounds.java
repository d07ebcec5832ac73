package unnamed;

/**
 * The default window hooks of AppFrame: bounds are always restored and are saved under the
 * frame's bounds key.
 */
public class WindowBounds {
    public boolean restore(final AppFrame frame) {
        return true;
    }

    public void save(final AppFrame frame) {
        String boundsKey = frame.getBoundsKey();
        if (boundsKey != null)
            Settings.setObject(boundsKey, frame.getBounds());
    }
}
