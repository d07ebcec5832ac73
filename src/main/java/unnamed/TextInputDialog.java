package unnamed;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;

/** For getting text input from the user. */
public final class TextInputDialog extends FramePanel implements ActionListener
{
	private final BoardPoint sender;
	private final PromptField input = new PromptField(this);
	private final JButton okButton;
	private final BaseWindow connection;

	/** Create the dialog.
	 * @param sender The sender for the resulting property.
	 * @param connection The connection to send results to.
	 * @param parentFrame The frame which caused creation of this dialog. */
	public TextInputDialog(final BoardPoint sender,
		 	       final BaseWindow connection,
		 	       final Component parentFrame)
	{
		super(Messages.getString(76), connection);
		this.sender = sender;
		this.connection = connection;
		content.add(new WrappedTextArea(Messages.getString(72), 20));
		content.add("x=0", input);
		okButton = addButton(Messages.getString(16), this);
		addButton(Messages.getString(8), this);
		packRelativeTo(parentFrame);
		setResizable(false);
		setVisible(true);
		// Focus is requested after the dialog is shown so typing goes straight to the field.
		input.requestFocus();
	}

	/** Handle an action event from the text field or the ok or cancel button. */
	public final void actionPerformed(final ActionEvent event)
	{
		Object o = event.getSource();
		// Pressing Enter in the field counts as OK. Empty text sends nothing.
		if (o==okButton || o==input) {
			String s = input.getText();
			if (s.length() > 0)
				connection.addProperty(new NodeProperty(19,
							sender, s));
		}
		// Every source, including cancel, closes the dialog.
		dispose();
	}
}
