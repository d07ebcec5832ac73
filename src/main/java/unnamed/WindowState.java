/*
 * Saves and restores a window's extended state under its bounds key plus 'f', doing nothing for
 * null keys.
 */
package unnamed;

import java.awt.Frame;

public final class WindowState extends WindowBounds {
    public WindowState() {
        new AppFrame().getExtendedState();
    }

    public final boolean restore(AppFrame w) {
        String key;
        if ((key = w.getBoundsKey()) == null) {
            return true;
        } else {
            int state = Settings.getInt(key + 'f', 0);
            w.setExtendedState(state);
            // True unless the restored state is maximized both ways.
            return (state & Frame.MAXIMIZED_BOTH) == 0;
        }
    }

    public final void save(AppFrame w) {
        String key;
        int state;
        // An iconified state is never saved, and plain bounds are saved only when not maximized.
        if ((key = w.getBoundsKey()) != null && ((state = w.getExtendedState()) & Frame.ICONIFIED) == 0) {
            Settings.setInt(key + 'f', state);
            if ((state & Frame.MAXIMIZED_BOTH) == 0) {
                super.save(w);
            }

        }
    }
}
