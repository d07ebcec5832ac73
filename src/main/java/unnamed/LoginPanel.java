/*
 * Login form with a message-of-the-day pane above name and password fields, and Login and Guest
 * buttons, plus a Cancel button in standalone mode. A valid name is stored with the password in
 * public fields, saved to Settings, and the controls are disabled. The listener is then notified
 * with the command "Login", while Cancel sends "Cancel". A guest login passes a null password.
 * setControlsEnabled turns the buttons back on and restores the message of the day.
 */
package unnamed;

import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

public final class LoginPanel extends JPanel
{
    private boolean enabled;
    private final PromptField nameField = new PromptField(10);
    private final JPasswordField passwordField = new JPasswordField(10);
    private final JButton loginButton;
    private final JButton guestButton;
    private final JButton cancelButton;
    private final MotdPane panel;
    public ActionListener listener;
    public String userName = null;
    public String password = null;

    private boolean focusRequested = false;



    public LoginPanel(ActionListener listener)
    {
	super(new CellGridLayout());
	setOpaque(false);

	// Starts true so that the first setControlsEnabled(false) takes effect.
	enabled = true;
	this.listener = listener;

	panel = new MotdPane();
	add("xGrow=t,yGrow=t", panel);

	// This local panel hides the MotdPane field for the rest of the constructor.
	JPanel panel = AppFrame.createPanel(new CellGridLayout());
	add("x=0,yGrow=f", panel);

	WrappedTextArea description = new WrappedTextArea(Messages.getString(410), 25);
	panel.add("xSpan=2", description);
	panel.add("x=0,xSpan=1", new JLabel(Messages.getString(428)));
	panel.add("xGrow=t", nameField);
	nameField.setText(Settings.getString(".Zu`kdP&", ""));

	panel.add("x=0,xGrow=f", new JLabel(Messages.getString(458)));
	panel.add(passwordField);
	// Enter in the password field chooses the mode by content: an empty field logs in as guest,
	// anything else logs in with the password.
	passwordField.addActionListener
        (new ActionListener()
        {
            public final void actionPerformed(ActionEvent e)
            {
		if (passwordField.getPassword().length == 0)
		    loginAsGuest();
		else
		    loginWithPassword();
            }
        });

	// The stored password is filled in only when this boolean setting is true; attemptLogin checks
	// the same flag before saving.
	if (Settings.getBoolean("m'~8UDTe", false))
	    passwordField.setText(Settings.getString("W'*Diq8", ""));

	JPanel buttonPanel = new JPanel(new CellGridLayout());
	buttonPanel.setOpaque(false);
	add("x=0", buttonPanel);

	buttonPanel.add
	("xGrow=t", loginButton = new JButton
	 (new AbstractAction(Messages.getString(16))
	 {
	     public final void actionPerformed(ActionEvent e)
	     {
		 loginWithPassword();
	     }
	 }));

	buttonPanel.add(guestButton = new JButton
	       (new AbstractAction(Messages.getString(393))
	       {
		   public final void actionPerformed(ActionEvent e)
		   {
		       loginAsGuest();
		   }
	       }));

	if (Messages.isStandalone())
	{
	    cancelButton = new JButton
	    (new AbstractAction(Messages.getString(8))
	    {
		// Captures the listener when the button is built, so a later change to the public listener
		// field does not redirect Cancel.
		private final ActionListener listener = LoginPanel.this.listener;

		public final void actionPerformed(ActionEvent e)
		{
		    listener.actionPerformed
		    (new ActionEvent(LoginPanel.this, ActionEvent.ACTION_PERFORMED, "Cancel"));
		}
	    });
	    buttonPanel.add(cancelButton);
	}
	else
	    cancelButton = null;
    }



    private void loginWithPassword()
    {
	attemptLogin(nameField.getText(), new String(passwordField.getPassword()));
    }



    private void loginAsGuest()
    {
	attemptLogin(nameField.getText(), null);
    }



    private void attemptLogin(String name, String password)
    {
	// The fields are set before the event, so a listener reading userName and password sees this
	// attempt's values. An invalid name instead shows message 309 with the name and 10, and leaves
	// the controls enabled.
	if (Player.isValidName(name))
	{
	    userName = name;
	    this.password = password;

	    Settings.setString(".Zu`kdP&", name);
	    if (password != null && Settings.getBoolean("m'~8UDTe", false))
				    Settings.setString("W'*Diq8", password);
	    Settings.setString(".Zu`kdP&", name);

	    setControlsEnabled(false);

	    listener.actionPerformed
	    (new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "Login"));
	}
	else
	    new MessageDialog3(Messages.formatArgs(309, new Object[] {
            name, new Integer(10) }));
    }



    public final void setControlsEnabled(boolean enabled)
    {
	// Does nothing when the state is unchanged. Disabling shows message 349 in the pane, except in
	// standalone mode; enabling always restores the message of the day. Only the buttons change,
	// and the text fields stay editable.
	if (enabled != this.enabled)
	{
	    this.enabled = enabled;

	    if (enabled)
	    {
		panel.showMotd();
	    }
	    else if (!Messages.isStandalone())
		panel.showText(Messages.getString(349));

	    loginButton.setEnabled(enabled);
	    guestButton.setEnabled(enabled);
	    if (cancelButton != null)
		cancelButton.setEnabled(enabled);
	}
    }



    public final void paint(Graphics g)
    {
	super.paint(g);

	// paint runs many times, so this flag limits the request to the first call.
	if (!focusRequested)
	{
	    focusRequested = true;

	    // Request focus for the name field once, after the first paint.
	    SwingUtilities.invokeLater
	    (
		new Runnable()
		{
		    public final void run()
		    {
			nameField.requestFocus();
		    }
		});
	}
    }
}
