/*
 * Shows a window listing known game rooms under seven Integer type headers, which the user toggles
 * to show or hide each type's rooms. selectType adds or removes one type's rooms and registers
 * gameListener on each room it shows. GameListListener, using that same listener, feeds server
 * changes back through the static accessors. Selecting a room fills the status label and comment
 * box and enables the buttons, and selecting it again subscribes to it. A one-minute timer
 * re-requests the rooms of each active type, and dispose stops the timer and detaches the listener
 * from the session and from each known room.
 */
package unnamed;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JScrollPane;
import javax.swing.Timer;
import javax.swing.UIManager;

public final class GameListWindow extends FramePanel
	implements ActionListener
{
	/**
	 * Per type, indexed 0 to 6: whether its rooms are currently shown in the list.
	 */
	private final boolean[] activeFlags = new boolean[7];
        /**
         * Per type: whether its rooms were already requested once, so enabling the type again does
         * not send another request.
         */
        private final boolean[] loadedFlags = new boolean[7];
	private final AppFrame owner;
	private final ClientSession app;
	private final Listener gameListener = new GameListListener(this);

        /**
         * Holds the headers and the shown rooms, sorted by GameComparator so each room sits under
         * its type header.
         */
        private final ListModel2 listModel = new ListModel2(new GameComparator());

	private final FilterPanel filterPanel = new FilterPanel();
	private final WrappedTextArea commentBox = new WrappedTextArea("", 5);
	private final JLabel statusLabel = new JLabel(" ");
	/**
	 * Fires actionPerformed every 60 000 ms with this window as the source.
	 */
	private final Timer refreshTimer = new Timer(60 * 1000, this);
	private final ContextMenu popupMenu;
	private final JMenuItem openItem;
	/**
	 * Room shown in the status label and comment box; any type toggle resets it to null.
	 */
	private GameRoom selectedGame;
	private final JMenuItem propertiesItem;
	private final JMenuItem removeItem;
	private JButton openButton;
	private JButton propertiesButton;

	public GameListWindow(ClientSession client, AppFrame owner) {
		super(Messages.getString(549), owner);

		app = client;
		this.owner = owner;

		popupMenu = new ContextMenu();
		popupMenu.setLabel(Messages.getString(493));

		openItem = new JMenuItem(Messages.getString(401));
		popupMenu.add(openItem);
		openItem.addActionListener(this);

		propertiesItem = new JMenuItem(Messages.getString(358));
		removeItem = new JMenuItem(Messages.getString(347));

		// The seven headers go in first, and every type starts hidden and not yet loaded.
		for(int i = 0; i < 7; ++i) {
			listModel.add(new Integer(i));
			activeFlags[i] = false;
                        loadedFlags[i] = false;
		}
		// Builds the popup for the current user level before the list pane is given it.
		updateMenu();

		ListPane listPane = new ListPane(
			filterPanel,
			10,
			new GameChangeListener(this),
			listModel
		);
		listPane.setPopupHandler(popupMenu);
		content.add("xGrow=t,yGrow=t", listPane);

		statusLabel.setFont(
			UIManager.getFont("Label.font").deriveFont(Font.BOLD)
		);
		content.add("x=0,yGrow=f", statusLabel);

		JScrollPane pane = new JScrollPane(commentBox,
			JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
			JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		pane.setPreferredSize(new Dimension(10,
			6 * statusLabel.getFont().getSize()));
		content.add("x=0,yGrow=f", pane);
		commentBox.setMinimumSize(new Dimension(10, 10));

		openButton = addButton(Messages.getString(571), this);
		openButton.setEnabled(false);

                // Only users at level 4 or above get a Properties button; otherwise
                // propertiesButton stays null, which selectType and selectGame check for.
                if(client.getSelf().getLevel() >= 4) {
			propertiesButton =
				addButton(Messages.getString(357), this);
			propertiesButton.setEnabled(false);
		}

		// This button has no branch of its own in actionPerformed, so clicking it reaches the
		// final else and disposes the window.
		addButton(Messages.getString(8), this);

		pack();

		ComponentFactory.installOn(client, this);
		setVisible(true);

		refreshTimer.start();

		app.addListener(gameListener);
	}

	/**
	 * Brings the popup in line with the user's level: at level 4 or above, Properties and Remove
	 * are added after the lone Open item; below that level, everything after Open is removed. A
	 * component count of 1 means only Open is present, so the items and their listeners are added
	 * just once.
	 */
	public final void updateMenu() {
                if(app.getSelf().getLevel() >= 4) {
			if(popupMenu.getComponentCount() == 1) {
				popupMenu.addSeparator();
				popupMenu.add(propertiesItem);
				popupMenu.addSeparator();
				popupMenu.add(removeItem);
				propertiesItem.addActionListener(this);
				removeItem.addActionListener(this);
			}
		} else {
			while(popupMenu.getComponentCount() > 1) {
				popupMenu.remove(1);
			}
		}
	}

	/**
	 * Dispatches on the event source; any unmatched source, such as the close button, disposes the
	 * window.
	 */
	public final void actionPerformed(ActionEvent e) {
		Object src = e.getSource();

		if(src == openItem) {
			((GameRoom)popupMenu.target).sendSubscribe();
		} else if(src == propertiesItem) {
			new RoomPropertiesDialog(app, (GameRoom)popupMenu.target, this);
		} else if(src == removeItem) {
			((GameRoom)popupMenu.target).sendLeave();
		} else if(src == refreshTimer) {
			// Only the types currently shown are refreshed.
			for(int i = 0; i < 7; ++i) {
				if(activeFlags[i]) {
					app.requestRooms(i);
				}
			}
		} else if(src == openButton) {
			if(selectedGame != null) {
				selectedGame.sendSubscribe();
			}
		} else if(src == propertiesButton) {
			if(selectedGame != null) {
				new RoomPropertiesDialog(app, selectedGame, owner);
			}
		} else {
			dispose();
		}
	}

	public final String getBoundsKey() {
		return "e7q{]Q_Z";
	}

	/**
	 * Both the session and the rooms must be unhooked, because selectType and event code 57 attach
	 * gameListener to individual rooms.
	 */
	public final void dispose() {
		refreshTimer.stop();
		app.removeListener(gameListener);
		Iterator it = app.getKnownRooms().iterator();
		while(it.hasNext()) {
			((GameRoom)it.next()).removeListener(gameListener);
		}
		super.dispose();
	}

	/**
	 * Toggles one type's visibility. Any selection is dropped first, and the buttons, label and
	 * comment box are disabled, so nothing keeps pointing at a room that may leave the list.
	 */
	private void selectType(int type) {
		selectedGame = null;
		openButton.setEnabled(false);
		if(propertiesButton != null) {
			propertiesButton.setEnabled(false);
		}
		statusLabel.setEnabled(false);
		commentBox.setEnabled(false);

		if(activeFlags[type]) {
			/*
			* Disable
			*/
			Iterator it = listModel.iterator();
			while(it.hasNext()) {
				Object obj;
				GameRoom room;
				if((obj = it.next()) instanceof GameRoom
					&& (room = (GameRoom)obj).getType() == type
				) {
					it.remove();
					room.removeListener(gameListener);
				}
			}

			activeFlags[type] = false;
			filterPanel.setSelected(type, false);
		} else {
			/*
			* Enable
			*/
                        if(!loadedFlags[type])
                        {
                            loadedFlags[type] = true;
                            // The first enable of a type asks the server for its rooms; later
                            // enables reuse getKnownRooms and rely on the timer and room events.
                            app.requestRooms(type);
                        }
			Iterator it = app.getKnownRooms().iterator();
			while(it.hasNext()) {
				GameRoom game = (GameRoom)it.next();
				// Same visibility rule as event code 57 in GameListListener.
				if((!game.isOpen() || app.getSelf().getLevel() >= 4)
					&& game.getType() == type
				) {
					listModel.add(game);
					game.addListener(gameListener);
				}
			}
			activeFlags[type] = true;
			filterPanel.setSelected(type, true);
		}

		// Re-sorts so that added rooms land under their header.
		listModel.sort();
	}

	private void selectGame(GameRoom game) {
		// Example: clicking room A selects it, and clicking A again sends a subscribe instead of
		// reselecting it.
		if(selectedGame == game) {
			/*
			* Selecting the same game again opens it
			*/
			game.sendSubscribe();
		} else {
			selectedGame = game;
			statusLabel.setEnabled(true);
			statusLabel.setText(game.name);
			openButton.setEnabled(true);
			if(propertiesButton != null) {
				propertiesButton.setEnabled(true);
			}
			commentBox.setEnabled(true);
			commentBox.setText(game.getTopic());
		}
	}

    /**
     * These static accessors give the listener classes access to private state; they return the
     * live field objects, so changes made through them affect the window.
     */
    public static final boolean[] getActiveFlags(GameListWindow window) {
        return window.activeFlags;
    }

    public static final ListModel2 getGames(GameListWindow window) {
        return window.listModel;
    }

    public static final ClientSession getApp(GameListWindow window) {
        return window.app;
    }

    public static final GameRoom getSelectedGame(GameListWindow window) {
        return window.selectedGame;
    }

    public static final WrappedTextArea getCommentBox(GameListWindow window) {
        return window.commentBox;
    }

    public static final void selectTypeOf(GameListWindow window, int type) {
        window.selectType(type);
    }

    public static final void selectGameOf(GameListWindow window, GameRoom room) {
        window.selectGame(room);
    }

}
