/*
 * A fixed-size dialog that shows a title message, two given text lines and a line for the score
 * difference, closed by its only button.
 */
package unnamed;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;

public final class ScoreDialog extends FramePanel implements ActionListener
{
    public ScoreDialog(final String[] lines, final Component parent, float difference, final String title) {
        super(Messages.getString(387), parent);
        this.content.add("xGrow=t", new WrappedTextArea(Messages.formatObject(381, title), 30));
        // lines needs at least two entries.
        this.content.add("x=0", new JLabel(lines[0]));
        this.content.add("x=0", new JLabel(lines[1]));
        JLabel label;
        // Zero has its own message. Otherwise args[0] is 0 for a positive and 1 for a negative
        // difference, args[1] the absolute value and args[2] its plural form. E.g. -2.5 gives {1,
        // 2.5, pluralForm(2.5)}.
        if (difference == 0.0f) {
            label = new JLabel(Messages.getString(497));
        }
        else {
            final Object[] args = new Object[3];
            if (difference > 0.0f) {
                args[0] = new Integer(0);
            }
            else {
                args[0] = new Integer(1);
                difference = -difference;
            }
            args[1] = new Float(difference);
            args[2] = new Integer(PluralForms.pluralForm(difference));
            label = new JLabel(Messages.formatArgs(498, args));
        }
        this.content.add("x=0", label);
        this.addButton(Messages.getString(16), this);
        this.packRelativeTo(parent);
        this.setResizable(false);
        this.setVisible(true);
    }
    
    @Override
    public final void actionPerformed(final ActionEvent actionEvent) {
        // The button press disposes the dialog.
        this.dispose();
    }
}
