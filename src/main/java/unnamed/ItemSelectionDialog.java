/*
 * Shows one pre-checked box per GameSettings entry, each labelled with its player order, player
 * name, handicap and komi. The constructor needs at least 2 entries, or at least 1 when the
 * "version.beta" config entry is present. With fewer, it shows message 444, leaves every field
 * null and never shows the dialog. The Ok button applies the same minimum to the checked boxes. It
 * then sends a start-game request through the room handler for each checked entry and leaves the
 * game session. Any other button just disposes the dialog.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;

/**
 * An option dialog with a check box for each of several game settings
 */
public final class ItemSelectionDialog extends FramePanel
	implements ActionListener
{
	/** The items being selected from */
	private final GameSettings[] items;

	/** The check boxes for the items */
	private final JCheckBox[] checkBoxes;

	/** The Ok button */
	private final JButton okButton;

	/** The game session */
	private final Game session;

	/** The room handler */
	private final GameRoom handler;

	/**
	 * Construct a new ItemSelectionDialog
	 */
	public ItemSelectionDialog(JFrame parent, Collection settings, GameRoom room, Game game)
	{
		super(Messages.getString(576), parent);
		session = game;
		handler = room;

		// Minimum count example: with no "version.beta" config and one settings entry, 1 < 2 takes
		// this branch.
		if (settings.size() < (Config.getConfig("version.beta")==null?2:1)) {
			items = null;
			checkBoxes = null;
			okButton = null;
			new MessageDialog3(Messages.getString(444), this);
		}

		else {
			items = new GameSettings[settings.size()];
			checkBoxes = new JCheckBox[items.length];

			JComponent content = this.content;
			content.add("xGrow=t,yGrow=t", new WrappedTextArea(
				Messages.getString(527), 40));

			Iterator i = settings.iterator();
			int idx = 0;
			while (i.hasNext()) {
				// Iteration order pairs items[idx] with checkBoxes[idx]. The cast means every
				// element of the collection must be a GameSettings.
				items[idx] = (GameSettings)i.next();
				checkBoxes[idx] = new JCheckBox(
					Messages.formatArgs(577, 
					new Object[] {new Integer(
					items[idx].playerOrder),
					items[idx].player.getName(),
					new Integer(
					items[idx].handicap),
					new Float(items[idx].komi)}));
				checkBoxes[idx].setSelected(true);
				content.add("x=0,yGrow=f", checkBoxes[idx]);
				idx++;
			}

			addButton(Messages.getString(404), this);
			okButton = addButton(Messages.getString(16), this);
			pack();
			setResizable(false);
			setVisible(true);
		}
	}


	/**
	 * @see ActionListener#actionPerformed(ActionEvent)
	 */
	public final void actionPerformed(ActionEvent evt)
	{
		// Ok
		if (evt.getSource() == okButton) {
			int i, cnt=0;

			for (i=0; i < items.length; i++)
				if (checkBoxes[i].isSelected()) cnt++;

			// Example: with three boxes and one checked but no beta config, 1 < 2 shows the
			// message. The return skips dispose, so the user can check more boxes.
			if (cnt < (Config.getConfig("version.beta")==null?2:1)) {
				// Too few selected; keep the dialog open
				new MessageDialog3(Messages.getString(444), this);
				return;
			}

			else {
				for(i=0; i < items.length; i++)
					if (checkBoxes[i].isSelected())
						handler.sendStartGame(
							items[i], session);
				// Runs only after every start-game request for this session has been sent.
				session.leave();
			}
		}

		// Reached by Ok with enough boxes checked and by any other button.
		dispose();
	}
}
