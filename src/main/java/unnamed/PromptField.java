/*
 * Text field whose Enter key runs an action: the given listener, or by default moving focus to the
 * next component. All constructors funnel into the four-argument one. That constructor applies the
 * read-only background and attaches an EnterKeyAdapter, which fetches the action through
 * getEnterAction.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.plaf.ColorUIResource;

public final class PromptField extends JTextField {
	private final ActionListener enterAction;
	
	public PromptField() {
		this("", 1, true, null);
	}
	public PromptField(String text) {
		// The column count equals the initial text length.
		this(text, text.length(), true, null);
	}
	public PromptField(int columns) {
		this("", columns, true, null);
	}
	public PromptField(String text, int columns) {
		this(text, columns, true, null);
	}
	public PromptField(String text, boolean editable) {
		this(text, text.length(), editable, null);
	}
	public PromptField(String text, int columns, boolean editable) {
		this(text, columns, editable, null);
	}
	public PromptField(ActionListener listener) {
		this("", 1, true, listener);
	}
	public PromptField(String text, ActionListener listener) {
		this(text, text.length(), true, listener);
	}
	public PromptField(int columns, ActionListener listener) {
		this("", columns, true, listener);
	}
	public PromptField(String text, int columns, ActionListener listener) {
		this(text, columns, true, listener);
	}
	public PromptField(String text, int columns, boolean editable, ActionListener listener) {
		super(text, columns);
		if (!editable) {
			this.setEditable(false);
			// Sets the read-only colour even when the background is not a ColorUIResource, a case
			// setEditable would skip.
			this.setBackground(UIManager.getColor("org.igoweb.outputBg"));
		}
		if (listener == null) {
			this.enterAction = new ActionListener() {
				public final void actionPerformed(ActionEvent event) {
					PromptField.this.transferFocus();
				}
			};
		} else {
			this.enterAction = listener;
		}
		this.addKeyListener(new EnterKeyAdapter(this));
	}
	public final void setText(String text) {
		super.setText(text);
	}
	public final void setEditable(boolean isEditable) {
		if (isEditable != this.isEditable()) {
			super.setEditable(isEditable);
			// Only a ColorUIResource, the look-and-feel default, is swapped, so a background set
			// explicitly in code is kept; nothing happens when the editable state does not change.
			if (this.getBackground() instanceof ColorUIResource) {
				this.setBackground(UIManager.getColor(isEditable ? "org.igoweb.inputBg" : "org.igoweb.outputBg"));
			}
		}
	}
	public static final ActionListener getEnterAction(PromptField self) {
		return self.enterAction;
	}
}
