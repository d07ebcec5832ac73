/*
 * Frame that shows a message in a JOptionPane with one button per option string and becomes
 * visible as soon as it is constructed. The shorter constructors fill in a warning icon with a
 * fixed title, the single default option and no listener. A click on any button disposes the
 * frame. When a listener was given, it is then told which option was chosen through the action
 * command.
 */
package unnamed;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JOptionPane;

public class MessageDialog3 extends AppFrame implements ActionListener {

    /**
     * Single button used when no options are passed; its label is read from Messages when the
     * class loads.
     */
    private static final String[] defaultOptions = {
        Messages.getString(16)
    };
    private final JButton[] buttons;
    private ActionListener listener = null;

    public MessageDialog3(String message) {
        this(message, (Component) null);
    }

    public MessageDialog3(String message, Component parent) {
        this(Messages.getString(561), message, JOptionPane.WARNING_MESSAGE, parent);
    }

    public MessageDialog3(String title, String message, int messageType) {
        this(title, message, messageType, null, defaultOptions, null);
    }

    public MessageDialog3(String title, String message, int messageType, Component parent) {
        this(title, message, messageType, parent, defaultOptions, null);
    }

    public MessageDialog3(
            String title,
            String message,
            int messageType,
            Component parent,
            String[] options,
            ActionListener listener) {
        super(title, parent);
        this.listener = listener;
        buttons = new JButton[options.length];
        for (int index = 0; index < options.length; index++) {
            buttons[index] = new JButton(options[index]);
            // The option label doubles as the action command, which is how the listener learns the
            // choice.
            buttons[index].setActionCommand(options[index]);
            buttons[index].addActionListener(this);
        }
        WrappedTextArea area;
        area = new WrappedTextArea(message, 30);
        area.setOpaque(false);
        // Because the buttons are passed as options, they replace the pane's own buttons, so
        // YES_NO_OPTION does not decide which buttons appear.
        setContentPane(new JOptionPane(area,
                messageType, JOptionPane.YES_NO_OPTION, null, buttons));

        packRelativeTo(parent);
        setResizable(false);
        setVisible(true);
    }

    @Override
	public final void actionPerformed(ActionEvent event) {
        // The frame is disposed before the listener runs, so any button closes it, with or without
        // a listener.
        dispose();
        if (listener != null) {
            Object source = event.getSource();

            for (int index = 0; index < buttons.length; index++) {
                if (buttons[index] == source) {
                    // The forwarded event has this frame as its source and the clicked option's
                    // label as its command.
                    listener.actionPerformed(
                        new ActionEvent(
                            this,
                            ActionEvent.ACTION_PERFORMED,
                            buttons[index].getActionCommand()));

                    return;
                }
            }
        }
    }

    /**
     * The index follows the order of the options array; an out-of-range index throws
     * ArrayIndexOutOfBoundsException.
     */
    public final JButton getButton(int index) {
        return buttons[index];
    }
}
