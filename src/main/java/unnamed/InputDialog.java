/*
 * Dialog that asks for a player name and checks it with Player.isValidName. A valid name is
 * passed, trimmed, to the caller's listener as the action command of an event whose source is this
 * dialog, and then the dialog closes.
 */
package unnamed;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;

public final class InputDialog extends FramePanel implements ActionListener
{
    private final JButton cancelButton;
    private final PromptField inputField;
    private final ActionListener listener;

    public InputDialog
	(int promptKey, Component parent, ActionListener listener, ClientSession session)
    {
	this(promptKey, parent, "", listener, session);
    }

    public InputDialog
	(int promptKey, Component parent, String preset, ActionListener listener, ClientSession session)
    {
	super(Messages.getString(537), parent);

	this.listener = listener;
	content.add(new WrappedTextArea(Messages.getString(promptKey), 15));
	// The preset text pre-fills the field; the two-argument constructor passes an empty preset.
	content.add("x=0", inputField = new PromptField(preset, this));
	addButton(Messages.getString(16), this);
	cancelButton = addButton(Messages.getString(8), this);
	packRelativeTo(parent);

	setResizable(false);
        ComponentFactory.installOn(session, this);
	setVisible(true);
    }



    public final void actionPerformed(ActionEvent e)
    {
	// Cancel only closes the dialog, and the listener is never called.
	if (e.getSource() == cancelButton)
	    dispose();
	else
	{
	    String entry = inputField.getText().trim();

	    // An invalid name shows message 309 with the entry and 10 as arguments, and keeps the
	    // dialog open so the name can be corrected.
	    if (!Player.isValidName(entry))
	    {
		new MessageDialog3
		    (Messages.formatArgs
		     (309, new Object[] { entry,
					  new Integer(10) }), this);
		return;
	    }

	    listener.actionPerformed
		(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, entry));
	    dispose();
	}
    }



    public final void onFirstPaint()
    {
	// Focus is requested here rather than in the constructor, after the dialog has been shown.
	inputField.requestFocus();
    }
}
