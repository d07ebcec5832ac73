/*
 * Handles the remove-account menu item. It reads the target player's name from the menu at click
 * time and shows a question dialog with two choices, sending sendRemoveAccount for that name only
 * when the first choice is picked.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

/**
 * Asks for confirmation before acting on the selected player.
 *
 */
public final class ConfirmRemoveListener implements ActionListener {
    private final ClientSession controller;

    private final ChannelPopupMenu menu;

    public ConfirmRemoveListener(final ChannelPopupMenu menu, final ClientSession controller) {
        this.menu = menu;
        this.controller = controller;
    }

    public final void actionPerformed(final ActionEvent ev) {
        final String playerName = ((Player) ChannelPopupMenu.getMenu(this.menu).target).name;
        new MessageDialog3(Messages.getString(384), Messages.formatObject(471, playerName), JOptionPane.QUESTION_MESSAGE, null, new String[] {Messages.getString(56), Messages.getString(8)}, new ActionListener() {
            private final String name;
            {
                // The name is captured when the dialog opens, so retargeting the menu in the
                // meantime changes nothing.
                this.name = playerName;
            }
            public final void actionPerformed(final ActionEvent event) {
                if (event.getActionCommand().equals(Messages.getString(56)))
                    ConfirmRemoveListener.getController(ConfirmRemoveListener.this).sendRemoveAccount(this.name, 0, null);
            }
        });
    }

    public static final ClientSession getController(final ConfirmRemoveListener listener) {
        return listener.controller;
    }
}
