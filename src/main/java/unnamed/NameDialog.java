package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;

/**
 * Alias change dialog.
 */
public final class NameDialog extends FramePanel implements ActionListener
{
	// Gadgets
	private final JButton        cancelButton;
	private final PromptField nameField;


	// Stuff
	private final ClientSession cs;


	/**
	 * Create a new dialog to allow the user to change nicknames.
	 */
	public NameDialog(ClientSession session, AppFrame parentFrame) {
		super(Messages.getString(306), parentFrame);
		cs = session;

		// The field starts with our own name.
		content.add(new JLabel(Messages.getString(363)));
		// The field starts with our own name followed by ": ".
		content.add("x=0", nameField = new PromptField(cs.getSelf().name+": ",
			40, this));

		cancelButton = addButton(Messages.getString(8), this);
		addButton(Messages.getString(16), this);

		pack();
		setVisible(true);
	}


	/**
	 * Handles an event.
	 */
	public final void actionPerformed(ActionEvent ev) {
		String newName;

		if (ev.getSource() != cancelButton && (newName = nameField.getText())
		    .length() > 0 && !newName.equals(cs.getSelf().name+": "))
			cs.sendAnnouncement(newName);

		// Every action closes the dialog, whichever button was pressed.
		dispose();
	}


	/**
	 * Give the nickname field the focus.
	 */
	public final void onFirstPaint() {
		// Focus is asked for on first paint, after the dialog is shown.
		nameField.requestFocus();
	}
}
