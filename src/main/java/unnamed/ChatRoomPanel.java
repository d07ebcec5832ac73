/*
 * Runs the side panel for one joined game room, with its games board, message log, occupant list
 * and chat input. Room events reach handleRoomEvent through roomListener, which logs chat and
 * topic text, switches the owner-only action button, updates the occupant list, and on event 9
 * undoes every registration the constructor made. Button clicks, chat submission and the 60-second
 * refresh timer all arrive at actionPerformed, which turns them into requests on the room. The
 * room, session, games menu and main frame are shared with the rest of the client and are only
 * reached through their methods.
 */
package unnamed;

import java.awt.CardLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.SwingConstants;
import javax.swing.Timer;

public final class ChatRoomPanel extends SidePanel implements ActionListener {
    private final ClientSession session;
    private final MainFrame mainFrame;
    private final RecentGamesMenu gameMenu;
    private final BaseWriter messageLog;
    public final ChannelPopupMenu playerList;
    private final PromptField chatInput;
    private final JLabel titleLabel;
    private final JButton newGameButton, menuButton, helpButton;
    private final JPanel cardPanel;
    private JButton actionButton;
    private WindowHolder pendingDialog;
    private final Timer refreshTimer;
    private final GameRoom room;
    private final BoardMenu viewer;

    /**
     * Kept in a field so that case 9 can remove the same listener instance from the room.
     */
    private final Listener roomListener = new Listener() {
	public final void onEvent(CacheKey ev) { handleRoomEvent(ev); }
    };


    public ChatRoomPanel(GameRoom gr, ClientSession gm, MainFrame frame,
		    RecentGamesMenu gamesMenu) {
	super();
	new GroupSorter();

	session = gm;
	mainFrame = frame;
	gameMenu = gamesMenu;

	// The panel is registered under its room here, and case 9 removes that entry.
	session.pendingRequests.put(gr, this);

	messageLog = new BaseWriter(session, 100);

	gr.addListener(roomListener);

	menuButton = new JButton(Messages.getString(573));
	menuButton.setIcon(new SymbolIcon(2));
	menuButton.setHorizontalTextPosition(JButton.LEFT);
	gamesMenu.installClickListener(menuButton);
	newGameButton =
	    new JButton(Messages.getString(430));
	// A hidden room leaves both buttons disabled with no listener, and menuButton is never
	// registered as a dependent of the games menu.
	if (gr.isHidden()) {
	    newGameButton.setEnabled(false);
	    menuButton.setEnabled(false);
	} else {
	    newGameButton.addActionListener(this);
	    menuButton.addActionListener(this);
	    gamesMenu.addDependentComponent(menuButton);
	}
	helpButton = new JButton(Messages.getString(14));
	helpButton.addActionListener(this);

	room = gr;

	// Layout:
	// buttonPanel				xGrow=t,xSpan=2
	//   titleLabel				xGrow=t
	//   cardPanel				xGrow=f
	//     new JLabel()				card 1
	//     actionButton				card 2
	//   newGameButton, menuButton, nextButton, prevButton
	// JSplitPane					xGrow=t,yGrow=t
	//   viewer					top
	//   messageLog					bottom
	// playerList					xGrow=f
	// bottomPanel					xGrow=t,yGrow=f
	//   chatInput					xGrow=t
	//   helpButton					xGrow=f

	add("xGrow=t,xSpan=2", buttonPanel);
	buttonPanel.add("xGrow=t",
	    titleLabel = new JLabel(gr.name, SwingConstants.LEFT));
	Font f = titleLabel.getFont();
	// An open room gets an italic title and a special one a bold title; when both hold, italic
	// wins.
	if (gr.isOpen()) {
	    f = f.deriveFont(Font.ITALIC);
	    titleLabel.setFont(f);
	} else if (gr.isSpecial()) {
	    f = f.deriveFont(Font.BOLD);
	    titleLabel.setFont(f);
	}

	// Card "1" is an empty label and card "2" the action button; handleRoomEvent flips between
	// them with first and last.
	cardPanel = new JPanel(new CardLayout());
	buttonPanel.add("xGrow=f", cardPanel);
	cardPanel.add("1", new JLabel());
	cardPanel.add("2", actionButton = new JButton(Messages.getString(357)));

	buttonPanel.add(newGameButton);
	buttonPanel.add(menuButton);
	buttonPanel.add(nextButton);
	buttonPanel.add(prevButton);
	// Only prevButton is wired here, and it leaves the room through apply.
	prevButton.addActionListener(this);

	viewer = new BoardMenu(gr.games, session, 0);
	gr.addListener(viewer);
	JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, true,
	    viewer, messageLog);
	splitPane.setResizeWeight(.5);
	splitPane.setOneTouchExpandable(true);
	add("x=0,xGrow=t,yGrow=t,xSpan=1", splitPane);
	playerList = new ChannelPopupMenu(session, gr.occupants, null);
	add("xGrow=f", playerList);

	JPanel bottomPanel = new JPanel(new CellGridLayout());
	add("x=0,yGrow=f,xSpan=2,xGrow=t", bottomPanel);
	bottomPanel.add("xGrow=t", chatInput = new PromptField(this));
	bottomPanel.add("xGrow=f", helpButton);

	// Running the current topic through the case-48 path also falls into case 44, so the owner
	// card is set up without a separate call.
	handleRoomEvent(new CacheKey(null, 48, gr.getTopic()));

	refreshTimer = new Timer(60000, this);
	refreshTimer.start();
    }


    private void handleRoomEvent(CacheKey ev) {
	switch (ev.index) {
	case 41:
	case 49: {
	    String text = (String) ev.extra;
	    // Messages from others raise an activity notice
	    if (!text.startsWith(session.getSelf().name + ':')) {
		fireAction(0);
	    }
	    messageLog.appendStyled((String) ev.extra,
		ev.index == 41 ? 0 : 1, true);
	    break;
	}

	case 48:
	    String topic = (String) ev.extra;
	    if (topic != null && topic.length() > 0) {
		messageLog.appendStyled((String) ev.extra, 1, true);
	    }
	    // fall through

	case 44:
	    // The action button is only shown to the room owner
	    if (!session.getSelf().equals(room.getOwner())) {
		((CardLayout) cardPanel.getLayout()).first(cardPanel);
		pendingDialog = null;
		actionButton.removeActionListener(this);
	    } else {
		((CardLayout) cardPanel.getLayout()).last(cardPanel);
		// The null test adds the listener only once while ownership is repeatedly confirmed; a
		// second add would open two owner windows per click.
		if (pendingDialog == null) {
		    pendingDialog = new WindowHolder();
		    actionButton.addActionListener(this);
		}
	    }
	    break;

	case 46:
	    playerList.addEntry((Player) ev.extra);
	    break;

	case 47:
	    playerList.removeEntry((Player) ev.extra);
	    break;

	case 5:
	case 6:
	case 7:
	    ComponentFactory.showMessage(ev, this);
	    break;

	case 9:
	    // Undoes the constructor's registrations: pending entry, games-menu dependent, timer and
	    // both room listeners.
	    mainFrame.removePanel(this);

	    session.pendingRequests.remove(room);
	    gameMenu.removeDependentComponent(menuButton);

	    refreshTimer.stop();
	    room.removeListener(roomListener);
	    room.removeListener(viewer);
	    break;
	}
    }


    public final void actionPerformed(ActionEvent ev) {
	Object src = ev.getSource();

	if (src == chatInput) {
	    String text = chatInput.getText();
	    if (text.length() > 0) {
		// Text over 4078 characters is dropped, and a dialog shows the limit.
		if (text.length() > 4078) {
		    new MessageDialog3(
			Messages.formatInt(525, 4078));
		    chatInput.setText("");
		} else {
		    // A leading '!' from a level-3 player or the owner sends a warning with the '!'
		    // stripped and trimmed, so "! " alone sends nothing; otherwise the whole text,
		    // including any '!', goes out as plain chat.
		    if (text.charAt(0) == '!' &&
			    (session.getSelf().getLevel() >= 3 ||
			    session.getSelf().name.equals(room.getOwner()))) {
			text = text.substring(1).trim();
			if (text.length() > 0) room.sendWarning(text);
		    } else {
			room.sendMessage(text);
		    }
		    chatInput.setText("");
		}
	    }

	} else if (src == newGameButton) {

	    new GameSettingsDialog(session, room, null, this);

	} else if (src == menuButton) {

	    gameMenu.populateMenu(menuButton, room);

	} else if (src == helpButton) {

	    bV.showHelp("main.html#chatRoom");

	} else if (src == prevButton) {

	    apply();

	} else if (src == refreshTimer) {

	    // Fires every 60 seconds while the timer runs.
	    room.sendRefresh();

	} else if (src == actionButton) {

	    pendingDialog.show(new RoomOwnerWindow(session, room, this));

	}
    }


    public final String getTitle() { return room.name; }


    public final void startGame(final GameTree tree, String fileName, boolean isPrivate) {
	// The file name is stored before the request, so it is already present when the reply arrives.
	session.pendingRequests.put(GameWindow.HANDOFF_INFO_KEY, fileName);
	GameSettings gs = new GameSettings(tree.root.getChild(0).getRules());
	// A handicap above the 9 that GameSettings takes is cleared. The game type is always reset to 0.
	if (gs.handicap > 9) gs.setHandicap(0);
	gs.gameType = 0;
	gs.isPrivate = isPrivate;
	// On event 25 the tree is stored under HANDOFF_KEY next to the file name saved above; on event
	// 64 a message is shown over the main frame.
	room.sendRequestWith(gs, "", true, new Listener() {
	    public final void onEvent(CacheKey ev) {
		switch (ev.index) {
		case 25:
		    session.pendingRequests.put(
			GameWindow.HANDOFF_KEY, tree);
		    break;

		case 64:
		    ComponentFactory.createMessage(
			Messages.getString(224), 6,
			mainFrame);
		    break;
		}
	    }
	});
    }


    public final boolean canApply() { return false; }


    /**
     * Applying this panel means leaving the room.
     */
    public final void apply() { room.sendLeave(); }


    /**
     * Only the timer is stopped here; listeners and the pending entry go only on event 9.
     */
    public final void beforeDispose() { refreshTimer.stop(); }
}
