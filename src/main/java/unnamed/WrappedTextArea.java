package unnamed;

import javax.swing.JTextArea;
import javax.swing.UIManager;

/**
 * A text area that wraps lines.
 */
public final class WrappedTextArea extends JTextArea
{
	/**
	 * Create a wrapped text area with an information message.
	 */
	public WrappedTextArea(String text, int widthInColumns) {
		super(text);
		setLineWrap(true);
		setWrapStyleWord(true);
		// The width below is two thirds of the font height per column: a height of 15 with 40
		// columns gives 400 pixels.
		setEditable(false);

		// width derived from the font height
		setSize(UIManager.getInt("org.igoweb.fontH")*2 *
		         widthInColumns/3, 1);

		setBackground(UIManager.getColor("org.igoweb.stdBg"));
	}
}
