package unnamed;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;

/** For getting text input from the user. */
public final class TextInputDialog extends FramePanel implements ActionListener
{
	private final BoardPoint point;
	private final PromptField input = new PromptField(this);
	private final JButton okButton;
	private final BaseWindow view;

	/** Create the dialog.
	 * @param point The point for the resulting property.
	 * @param view The view to send results to.
	 * @param parentFrame The frame which caused creation of this dialog. */
	public TextInputDialog(final BoardPoint point,
		 	       final BaseWindow view,
		 	       final Component parentFrame)
	{
		super(Messages.getString(76), view);
		this.point = point;
		this.view = view;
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
				view.addProperty(new NodeProperty(19,
							point, s));
		}
		// Every source, including cancel, closes the dialog.
		dispose();
	}
}
