package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.Timer;
import javax.swing.UIManager;

public final class BlinkingLabel extends JLabel {
	public BlinkingLabel() {}
	/** The timer that does blinking. */
	private Timer blinkTimer = null;

	/**
	 * Create a BlinkingLabel with custom text and different horizontal alignment.
	 * @param label         the text to display
	 * @param alignment     One of the following constants defined in
	 *                      SwingConstants: LEFT, CENTER, RIGHT, LEADING
	 *                      or TRAILING.
	 */
	public BlinkingLabel(String label, int alignment) {
		super(label, alignment);
	}

	/**
	 *  Turn blinking on or off.  The label will blink by alternating its
	 *  foreground color between the standard background color and the
	 *  normal label foreground color.
	 *  @param blinking Indicates whether blinking should be on or off
	 */
	public final void setBlinking(boolean blinking) {
		if (blinking) {
			// Enabling twice keeps the single existing timer.
			if (blinkTimer == null) {
				// Starts on the background color, matching lit = true; every 500 ms tick flips lit
				// and swaps the color.
				setForeground(UIManager.getColor("org.igoweb.stdBg"));
				blinkTimer = new Timer(500, new ActionListener() {
					/** The current state. */
					private boolean lit = true;

					public final void actionPerformed(ActionEvent e) {
						lit = !lit;
						setForeground(UIManager.getColor(lit ? "org.igoweb.stdBg"
							                             : "Label.foreground"));
					}
				});
				blinkTimer.start();
			}
		} else {
			if (blinkTimer != null) {
				blinkTimer.stop();
				blinkTimer = null;
				// Restores the normal color so the label is not left in its background-colored
				// phase.
				setForeground(UIManager.getColor("Label.foreground"));
			}
		}
	}

	public final void removeNotify() {
		// Stops the timer when the label leaves its hierarchy; blinking must be turned on again
		// after it is re-added.
		this.setBlinking(false);
		super.removeNotify();
	}
}
