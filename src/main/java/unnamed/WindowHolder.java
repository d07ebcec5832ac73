/*
 * Holds the current AppFrame. Showing a new one disposes the previous one first, and the
 * window-closed callback clears the reference so isOpen and bringToFront do not act on a closed
 * window.
 */
package unnamed;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

public final class WindowHolder extends WindowAdapter {

	public AppFrame window = null;

	public final void close() {
		if(this.window != null) {
			AppFrame oldWindow = this.window;
			// Cleared before dispose so the resulting windowClosed event finds no match.
			this.window = null;
			oldWindow.dispose();
		}
	}

	public final boolean isOpen() {
		return this.window != null;
	}

	public final boolean bringToFront() {
		if(this.window == null) {
			return false;
		}
		else {
			this.window.toFront();
			return true;
		}
	}

	public final void show(AppFrame newWindow) {
		this.close();
		this.window = newWindow;
		this.window.addWindowListener(this);
	}

	public final void windowClosed(WindowEvent event) {
		if(event.getSource() == this.window) {
			this.window = null;
		}

	}
}
