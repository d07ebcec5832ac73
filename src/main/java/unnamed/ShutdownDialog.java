/*
 * A dialog that collects an announcement text and a shutdown countdown in seconds. It is built,
 * packed and shown by its constructor. On OK it checks the countdown, sends the announcement when
 * it is non-empty, and asks the ClientSession to schedule the shutdown. Any other button only
 * closes it.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;

public final class ShutdownDialog extends FramePanel implements ActionListener {

    private final PromptField messageField = new PromptField("WARNING: Server will shut down in 30 seconds.");
    private final PromptField countdownField = new PromptField("30");
    private final JButton okButton;
    private final ClientSession owner;

    public ShutdownDialog(ClientSession owner, AppFrame frame) {
        super(Messages.getString(511), frame);
        this.owner = owner;
        content.add("xSpan=2", new WrappedTextArea(Messages.getString(305), 30));
        content.add("x=0,xSpan=1", new JLabel(Messages.getString(415)));
        content.add("xGrow=t", messageField);
        content.add("x=0,xGrow=f", new JLabel(Messages.getString(526)));
        content.add(countdownField);
        okButton = addButton(Messages.getString(16), this);
        addButton(Messages.getString(8), this);
        setResizable(false);
        pack();
        setVisible(true);
    }

    public final void actionPerformed(ActionEvent e) {
        Object source;
        if ((source = e.getSource()) == okButton) {
            final String message = messageField.getText();
            final String countdownText = countdownField.getText();
            int shutdownWait;
            try {
                // The countdown must be a whole number. For example, "abc" and "-5" both show an
                // error and leave the dialog open, while "0" is accepted.
                shutdownWait = Integer.parseInt(countdownText);
            }
            catch (NumberFormatException nf) {
                // -1 lets one check reject both unparsable and negative input.
                shutdownWait = -1;
            }
            if (shutdownWait < 0) {
                new MessageDialog3(Messages.formatObject(310, countdownText));
                return;
            }
            // An empty message skips the announcement but still schedules the shutdown.
            if (message.length() > 0)
                owner.sendAnnouncement(message);
            owner.scheduleShutdown(shutdownWait);
        }
        dispose();
    }

    /**
     * The message field gets focus once the dialog is first painted.
     */
    public final void onFirstPaint() { messageField.requestFocus(); }

}
