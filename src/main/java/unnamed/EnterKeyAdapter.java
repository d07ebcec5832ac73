/*
 * Runs a PromptField's enter action when Enter or Return is pressed in it, passing the field's
 * text as the action command.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.SwingUtilities;

public final class EnterKeyAdapter extends KeyAdapter {
	private final PromptField owner;
	
	public EnterKeyAdapter(PromptField owner) {
		this.owner = owner;
	}
	
	public final void keyPressed(KeyEvent event) {
		char key = event.getKeyChar();
		if (key == '\n' || key == '\r') {
			// The text is captured now, but the action runs later on the event thread, after the
			// current key event is handled.
			final String typed = this.owner.getText();
			SwingUtilities.invokeLater(new Runnable() {
				private final String text = typed;
				private final EnterKeyAdapter adapter;
				{this.adapter = EnterKeyAdapter.this;}
				public final void run() {
					PromptField.getEnterAction(EnterKeyAdapter.getOwner(this.adapter)).actionPerformed(new ActionEvent(EnterKeyAdapter.getOwner(this.adapter), ActionEvent.ACTION_PERFORMED, this.text));
				}
			});
		}
	}
	public static final PromptField getOwner(EnterKeyAdapter self) {
		return self.owner;
	}
}
