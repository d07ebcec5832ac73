/*
 * Queues a Runnable to run later on the Swing event dispatch thread.
 */
package unnamed;

import javax.swing.SwingUtilities;

public final class UiThreadPoster
{
    public final void post(final Runnable runnable) {
        SwingUtilities.invokeLater(runnable);
    }
}
