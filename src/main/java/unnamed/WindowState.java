package unnamed;

public final class WindowState extends WindowBounds {
    public WindowState() {
        new AppFrame().getExtendedState();
    }

    /**
     * Returns true, meaning stored bounds should still be applied, unless the saved state is
     * maximized in either direction (bits 2 or 4). With no key it returns true.
     */
    public final boolean restore(AppFrame w) {
        String key;
        if ((key = w.getBoundsKey()) == null) {
            return true;
        } else {
            int n = Settings.getInt(key + 'f', 0);
            w.setExtendedState(n);
            return (n & 6) == 0;
        }
    }

    public final void save(AppFrame w) {
        String key;
        int n;
        // Iconified frames (bit 1) save nothing, and bounds are saved only when the frame is not
        // maximized.
        if ((key = w.getBoundsKey()) != null && ((n = w.getExtendedState()) & 1) == 0) {
            Settings.setInt(key + 'f', n);
            if ((n & 6) == 0) {
                super.save(w);
            }

        }
    }
}
