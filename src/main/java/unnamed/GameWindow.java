/*
 * Runs the window for one server game: the board, the chat, the player list, the menus and the
 * buttons. Server events reach handleServerEvent through gameListener, board-state changes reach
 * stateListener, and clicks come in through actionPerformed and the MoveHandler. Changes to the
 * tree go through a PendingBuffer. That buffer is either the shared one opened by beginBatch and
 * closed by commitBatch, or a new one flushed at once; every flush is followed by incrementBusy,
 * which keeps the board disabled until the scheduled callback runs. The constructor only stores
 * references, so initialize must be called afterwards to attach the tree and build the panels, and
 * buildPopupMenu builds the tool menu only once.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.KeyStroke;
import javax.swing.RepaintManager;

public class GameWindow extends BaseWindow
{
	/**
	 * Identity key in session.pendingRequests. case 25 stores this window under it, and
	 * replayHistory takes it out, where the value is either a GameTree to load or another
	 * GameWindow.
	 */
	public final static Object HANDOFF_KEY = new Object();
	/**
	 * Key for the String that replayHistory passes to showHelp when a GameTree arrives under
	 * HANDOFF_KEY.
	 */
	public final static Object HANDOFF_INFO_KEY = new Object();

	/**
	 * The last info dialog that was opened; showGameInfo disposes of it before it makes a new one.
	 */
	private GameInfoDialog infoDialog = null;
	/**
	 * Label of the confirming button in the resign dialog; actionPerformed resigns only when the
	 * returned action command equals it.
	 */
	private static final String actionCommand = Messages.getString(453);
	public final ClientSession session;

    private JMenuItem undoItem;
    private JMenuItem addFiveMinutesItem;
    private JMenuItem addOneMinuteItem;
    private JMenuItem challengeItem;

	public JMenuItem reviewItem;
	public JMenuItem exportItem;
	public JMenuItem serverItem;
    private JLabel infoLabel;
    public WordWrapWriter chatArea;
    private JButton resignButton;
    private JButton passButton;

    /**
     * Chat input line. Its action events come to actionPerformed, and appendCoord adds board
     * coordinates to its text.
     */
    private PromptField inputField = new PromptField(this);

    private JMenuItem openItem;
    private JMenuItem saveItem;
    private JMenuItem rejoinItem;
    private DynamicMenu requestItem;

	/**
	 * Holds the end-of-game and resign prompts; showScoring closes whatever it holds.
	 */
	private final WindowHolder dialogQueue = new WindowHolder();
	/**
	 * Holds the dialog that asks whether to accept the opponent's undo; promptUndo opens one only
	 * when none is open.
	 */
	private final WindowHolder promptQueue = new WindowHolder();
	/**
	 * Holds the resign confirmation; the answer comes back to actionPerformed with this holder's
	 * window as the source.
	 */
	private final WindowHolder confirmQueue = new WindowHolder();
    private final BoardState gameState;

	public Game game;

	/**
	 * Name of the user who holds editing ownership, or null when nobody does; setOwner is the only
	 * writer, and many enable checks require it to be null.
	 */
	private String ownerName = null;
	private ChannelPopupMenu playerPanel;
    /**
     * Stays null until buildPopupMenu creates it, and that null check keeps the menu from being
     * built twice.
     */
    private ToolPanel boardView = null;

	private JRadioButtonMenuItem releaseItem;

	private JMenuItem rejoinAcceleratorItem;
    private JMenuItem playerItem;
    private JCheckBoxMenuItem chatModeItem;
    /**
     * Name shown in playerItem and sent with sendOwner when that item is chosen; buildPopupMenu
     * sets it first, and setOwner can replace it.
     */
    private String playerName;
    /**
     * Seat from game.getSeat(). Seat value 2 gets no resign, pass, undo or time controls, and in
     * play it may only step through a replay.
     */
    private int gameMode;
    private MoveTree treeView;

	/**
	 * Nodes whose type-24 comment processEvent has already written to the chat; stays null until
	 * buildPopupMenu runs.
	 */
	private HashSet seenNodes;

    {
        new StringBuffer();
    }

	/** The menu may close a window whose board waits for no score. */
	public static final StatusRule statusRule = new StatusRule();

	public static final class StatusRule {
		public boolean matches(BoardController board) {
			return !board.isScoreMode();
		}
	}

	// The warning for emphasized points is shown only once.
	private static boolean confirmed = false;

	private JButton focusButton;
	/**
	 * Holds the focus buttons of open windows, not the windows themselves; removeNotify removes
	 * this window's button again.
	 */
	private static ArrayList openWindows = new ArrayList();

	/**
	 * Undo request shared with another window after a handoff in replayHistory;
	 * getPendingUndoState reports on it.
	 */
	private UndoRequest undoRequest;
	/**
	 * Non-null only between beginBatch and commitBatch; edit methods write into it when it is set,
	 * or else flush a buffer of their own.
	 */
	private PendingBuffer pendingBuffer;
	/**
	 * When set, commitBatch writes the two type-34 values from boardState before flushing.
	 */
	private boolean needsFlush;
	private JComponent sidePanel;
	private JComponent bannerPanel;
	/** Set in a replay, where a click on a stone goes to the node that played it. */
	boolean replaying;
	/**
	 * Number of flushed edits whose scheduled callback has not yet run; the board is disabled
	 * while this is above zero.
	 */
	private int busyCount;

	/**
	 * Stores the references only. It creates a focus button that brings the frame to the front
	 * when a stored boolean setting (default true) is on and the game is not a setup game, and
	 * registers that button in openWindows.
	 */
	public GameWindow(ClientSession session, Game game, BoardState gameState, final JFrame frame)
	{
		this.game = game;
		this.session = session;
		this.gameState = gameState;

		if (Settings.getBoolean(":14_`9Lf", true) && !game.isSetup()) {
			focusButton = new JButton(new AbstractAction(Messages.getString(325)) {
				public void actionPerformed(ActionEvent e) {
					frame.toFront();
				}
			});
			openWindows.add(focusButton);
		} else {
			focusButton = null;
		}
	}

	/**
	 * Must run after construction. It relies on attach to set up the base window's board state,
	 * tree and board panel, and the buttons and tree view used below must already exist by that
	 * time.
	 */
	public void initialize() {
		// The player list goes into the button row that attaching lays out. Then attaching matters:
		// the board state, tree and panels used below are reached through the base window.
		this.playerPanel = new ChannelPopupMenu(session, game.watchers, session.getSelf().equals(game.getOpponentColor()) && GameRecord.isValidNameIndex(game.gameType) ? game : null);
		super.attach(gameState.tree, new PanelLayout(this));
		header.add(BorderLayout.NORTH, bannerPanel = createPanel());

		this.chatArea = new WordWrapWriter(session);

		// Removed again in removeNotify.
		game.addListener(this.gameListener);

		buildMenuItems();

		this.boardState.addListener(this.stateListener);

		// treeView is made by createTreeView and must already exist at this point.
		this.treeView.view = this.chatArea;
		this.treeView.game = game;

		this.gameMode = game.getSeat();
		// Every seat except 2 plays moves straight from the tree view.
		treeView.alwaysPlay = gameMode != 2;

		// Installs the move handler only when the board panel has none yet.
		if (boardPanel.moveHandler == null) {
			boardPanel.setController(moveHandler);
		}

        // A seat's side item is disabled in game type 6 and whenever that seat's player is in the
        // watchers list.
        for (int seat = 1; seat >= 0; seat--) {
			getSideItem(seat).setEnabled(game.gameType != 6 && !game.watchers.contains(game.getPlayerColor(seat)));
		}

		// Created before refreshButtons, because refreshButtons can call buildPopupMenu, which
		// sets this item's enabled state.
		challengeItem = new JMenuItem(Messages.getString(391));
        challengeItem.setEnabled(false);

		refreshButtons();
		refreshPassButton();

		// For game type 2, refreshButtons has already built boardView, so setOwner and
		// updateMenuState can use it. A user who is not the owner is left with no tool selected
		// and the release item ticked.
		if (game.gameType == 2)
		{
			setOwner(this.ownerName);

			updateMenuState();
			if (!isOwner()) {
				boardView.selectTool(-1);
				if (releaseItem != null) {
					releaseItem.setSelected(true);
				}
			}
		}

		playerPanel.addItem(challengeItem);
		this.challengeItem.addActionListener(this);

		// Engine players get their details filled into the side panels.
		if (game.getPlayerColor(1).isEngine() || game.getPlayerColor(0).isEngine()) {
			refreshPlayerInfo();
		}

        // The sponsor banner appears only when there is a winner and the game type is above 2.
        if (game.hasWinner() && game.gameType > 2) {
            addSponsorBanner();
		}

		{
			// Editing is allowed for the owner, or for an observer while nobody owns the game.
			setEditingEnabled(isOwner() || (isObserver() && ownerName == null));

			getSideItem(0).warnEnabled = gameMode != 2;
			getSideItem(1).warnEnabled = gameMode != 2;

			// If the history is not loaded yet, server event 16 runs replayHistory later.
			if (this.gameState.historyLoaded) {
				this.replayHistory();
			}

			this.refreshView();
		}
	}

	/**
	 * The transparent row above the board. addSponsorBanner puts images at its two sides and
	 * setOwner puts the owner label at its end.
	 */
	public final JComponent createPanel() {
		JPanel bottomRow = new JPanel(new BorderLayout());
		bottomRow.setOpaque(false);
		return bottomRow;
	}

	/**
	 * Finds the action by comparing the event source with each control or dialog in turn; any
	 * source not matched here goes to the base window.
	 */
	public final void actionPerformed(ActionEvent e)
	{
		Object source;
		if ((source = e.getSource()) == this.resignButton)
		{
			// Closes an earlier resign confirmation so that only one is open at a time.
			if (this.confirmQueue != null) {
				this.confirmQueue.close();
			}

			String[] options = new String[] {Messages.getString(8), actionCommand};
			MessageDialog3 dialog = new MessageDialog3(Messages.getString(548), Messages.getString(486), JOptionPane.QUESTION_MESSAGE, this, options, this);

			this.confirmQueue.show(dialog);
		}
		else if (source == this.undoItem) { requestUndo(); }
		else if (source == this.addOneMinuteItem) { addTime(60); }
		else if (source == this.addFiveMinutesItem) { addTime(300); }
		else if (source == this.passButton) { passTurn(); }
		else if (source == this.inputField)
		{
			if (inputField.getText().length() > 0)
			{
				String msg;
				// Users of level 3 or higher send a line that starts with '!' as a status message,
				// without the '!' and trimmed. For example "! hello" sends "hello", while "!"
				// alone sends nothing. Every other line goes out as chat.
				if ((msg = inputField.getText()).charAt(0) == '!' && session.getSelf().getLevel() >= 3)
				{
					msg = msg.substring(1).trim();
					if (msg.length() > 0) game.sendStatus(msg);
				}
				else
				{
					game.sendChat(msg);
				}
				this.inputField.setText("");

				// In chat mode 2, a message sent outside one's turn is echoed locally.
				if (game.chatMode == 2 && !game.isMyTurn())
				{
					this.chatArea.writeWrapped(Messages.formatObject(614, msg) + '\n', 2, currentMoveNumber());
				}
			}
		}
		else if (source == this.confirmQueue.window)
		{
			this.confirmQueue.close();
			// Only the button whose label is actionCommand resigns; the other button just closes
			// the dialog.
			if (e.getActionCommand().equals(actionCommand))
			{
				resign();
			}
		}
		else if (source == this.challengeItem)
		{
			// Sends the player selected in the player list as the new owner.
			game.sendOwner((Player)this.playerPanel.getSelectedValue());
		}
		else if (source == this.promptQueue.window)
		{
			this.promptQueue.close();
			if (e.getActionCommand().equals(Messages.getString(16)))
			{
				game.sendUndoAccept();
			}
		}
		else if (source == this.openItem)
		{
			// Passes this window and its tree to the handler from ComponentFactory.
			ComponentFactory.getHandler().attachTree(this, this.tree);
		}
		else if (source == this.saveItem)
		{
			ComponentFactory.getHandler().setTree(this.tree);
		}
		else if (source == rejoinItem || source == rejoinAcceleratorItem)
		{
			// Both rejoin items ask for ownership for the local user.
			game.sendOwner(session.getSelf());
		}
		else if (source == releaseItem)
		{
			// Sends an empty owner name.
			game.sendOwner("");
		}
        else if (source == this.chatModeItem)
        {
            // Unchecked sends mode 0. Checked sends mode 2 for a level-2 user and mode 1 for
            // anyone else; a level-3 user, for example, gets mode 1.
            game.sendChatMode(chatModeItem.isSelected() ? (session.getSelf().getLevel() == 2 ? 2 : 1) : 0);
        }
        else if (source == this.playerItem)
        {
            game.sendOwner(playerName);
        }
		else
		{
			super.actionPerformed(e);
		}
	}

	public boolean isOwner() { return session.getSelf().equals(ownerName); }

	private void resign()
	{
		game.sendResign(); // user confirmed
	}

    /**
     * Seat 2, a game with a result, or a special game type: the user of the opponent colour in an
     * unfinished, non-teaching game is asked about resigning. Anyone else leaves at once, unless
     * an undo request is still pending, in which case promptEnd asks first. A playing seat in an
     * ordinary unfinished game gets a three-way warning instead; its text is 368 while scoring is
     * under way without a result, and 367 otherwise.
     */
    public void promptEndGame() {
        if (gameMode == 2 || game.hasResult() || game.isSpecialType()) {
            if (session.getSelf().equals(game.getOpponentColor()) && !game.finished && !game.isTeaching()) {
                promptResign();
            } else {
                int undoState;
                if ((undoState = getPendingUndoState()) != 0) {
                    promptEnd(undoState);
                } else {
					game.leave();
                }
            }
        } else {
            String[] options = new String[] {Messages.getString(454), Messages.getString(485), Messages.getString(307)};

            MessageDialog3 dialog = new MessageDialog3(Messages.getString(561),
                    Messages.getString(boardState.isScoreMode() && !game.hasResult() ? 368 : 367), JOptionPane.WARNING_MESSAGE, this, options,
                    new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                            if (e.getActionCommand().equals(Messages.getString(454))) {
                                // Leaving is direct unless the game is unfinished and the user
                                // holds the opponent colour; that user is asked about resigning
                                // instead.
                                if (game.finished || !session.getSelf().equals(game.getOpponentColor())) {
                                    game.leave();
                                } else {
                                    promptResign();
                                }
                            } else if (e.getActionCommand().equals(Messages.getString(485))) {
                                // The second button resigns before it leaves.
                                game.sendResign();
                                game.leave();
                            }
                        }
                    });

            dialogQueue.show(dialog);
        }
    }

	/**
	 * Three choices: the first resigns and then leaves, the second only leaves, and the third does
	 * nothing.
	 */
	private void promptResign() {
	    String[] options = new String[] {Messages.getString(56), Messages.getString(57), Messages.getString(58)};

	    MessageDialog3 dialog = new MessageDialog3(Messages.getString(575),
	            Messages.getString(574), JOptionPane.QUESTION_MESSAGE, this, options, new ActionListener() {
	                public void actionPerformed(ActionEvent e) {
	                    if (e.getActionCommand().equals(Messages.getString(56))) {
	                        game.sendResign();
	                        game.leave();
	                    } else if (e.getActionCommand().equals(Messages.getString(57))) {
	                        game.leave();
	                    }
	                }
	            });

	    dialogQueue.show(dialog);
	}

	/**
	 * state is 1 or 2 from getPendingUndoState and only picks the warning text; the first button
	 * leaves the game.
	 */
	private void promptEnd(int state) {
	    String[] options = new String[] {Messages.getString(56), Messages.getString(58)};

	    MessageDialog3 dialog = new MessageDialog3(Messages.getString(561),
	            Messages.getString(state == 1 ? 480 : 296), JOptionPane.WARNING_MESSAGE, this, options, new ActionListener() {
	                public void actionPerformed(ActionEvent e) {
	                    if (e.getActionCommand().equals(Messages.getString(56))) {
	                        game.leave();
	                    }
	                }
	            });

	    dialogQueue.show(dialog);
	}

	/**
	 * Gives 0 when there is no request or it is done, 2 when the request belongs to this window's
	 * own tree, and 1 when it belongs to another tree.
	 */
	private int getPendingUndoState() {
		return undoRequest == null || undoRequest.isDone() ? 0 : (undoRequest.tree == gameState.tree ? 2 : 1);
	}

	/**
	 * Shows an information dialog, then sends the request with the seat that RankUtil.opponentOf
	 * gives for gameMode.
	 */
	public final void requestUndo() {
		new MessageDialog3(Messages.getString(399), Messages.getString(610), JOptionPane.INFORMATION_MESSAGE, this);
		game.sendUndoRequest(RankUtil.opponentOf(this.gameMode));
	}

	/**
	 * Called with 60 or 300 from the menu items; the seat is the one RankUtil.opponentOf gives for
	 * gameMode.
	 */
	public final void addTime(int seconds) {
		game.sendAddTime(RankUtil.opponentOf(this.gameMode), seconds);
	}

	public final void passTurn() {
		game.sendPass();
	}

	/**
	 * Builds the tool panel and its menu on the first call; every later call returns at once. When
	 * the game has a winner, every banner component after the first is removed beforehand.
	 */
	public final void buildPopupMenu()
	{
		if (this.boardView != null) {
			return;
		}

		if (game.hasWinner())
		{
			while (this.bannerPanel.getComponentCount() > 1) {
				this.bannerPanel.remove(1);
			}
		}

        {
            this.boardView = new ToolPanel(this);
	        this.boardView.addListener(new Listener() {
		        public void onEvent(CacheKey cacheKey) {
			        handleBoardEvent(cacheKey);
		        }
	        });

			// Seeds the set with the current node, so processEvent does not write that node's
			// comment again.
			this.seenNodes = new HashSet();
			this.seenNodes.add(this.tree.current);

            ArrayList menuItems = new ArrayList();

            // The release item exists only in game type 2 for seat 1.
            if (game.gameType == 2 && this.gameMode == 1)
            {
                releaseItem = new JRadioButtonMenuItem(Messages.getString(489));
                releaseItem.addActionListener(this);
                menuItems.add(releaseItem);
            }

	        // Review, export and server items are enabled only for the owner, and updateMenuState
	        // keeps them that way afterwards.
	        reviewItem = FileMenu.create(this);
	        reviewItem.setEnabled(isOwner());
            menuItems.add(reviewItem);

			exportItem = MarkDialog.createMenuItem(this);
			exportItem.setEnabled(isOwner());
			menuItems.add(exportItem);

            // The handler may refuse with UnsupportedOperationException; the server item is then
            // left out and serverItem stays null.
            if (game.isTeaching()) {
                try {
                    serverItem = ComponentFactory.getHandler().createMenuItem(this);
                    menuItems.add(serverItem);
                    serverItem.setEnabled(isOwner());
                } catch (UnsupportedOperationException e) {
                }
            }
            menuItems.add(null);

    		// playerName defaults to the name of the opponent colour. The user holding that colour
    		// instead takes the first root property of type 2, index 1 before index 0, whose text
    		// is not their own name. For example, if index 1 holds their own name and index 0
    		// holds "B", it becomes "B". If it is still null, the user's own name is used.
    		playerName = game.getOpponentColor().name;

			if (session.getSelf().equals(game.getOpponentColor()))
			{
                this.rejoinAcceleratorItem = new JMenuItem(Messages.getString(521));
				this.rejoinAcceleratorItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_T, KeyEvent.CTRL_MASK));
				this.rejoinAcceleratorItem.addActionListener(this);
				menuItems.add(this.rejoinAcceleratorItem);

	            for (int i = 1; i >= 0; i--) {
		            NodeProperty property;
		            if ((property = this.tree.root.findProperty(2, i)) != null && !session.getSelf().equals(property.getText()))
		            {
			            playerName = property.getText();
			            break;
		            }
	            }
			}

            if (playerName == null) {
                playerName = session.getSelf().name;
            }

            playerItem = new JMenuItem(Messages.formatObject(392, playerName));
            playerItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_G, KeyEvent.CTRL_MASK));
            playerItem.addActionListener(this);
            // Starts disabled. onPlayerLeave enables it when the named player leaves,
            // onPlayerEnter disables it again, and setOwner recomputes it.
            playerItem.setEnabled(false);

            menuItems.add(playerItem);

			// Only the user of the opponent colour gets the chat-mode item, and handleServerEvent
			// case 28 keeps its tick up to date.
			if (session.getSelf().equals(game.getOpponentColor())) {
                chatModeItem = new JCheckBoxMenuItem(Messages.getString(594), false);
                chatModeItem.addActionListener(this);
	            chatModeItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_M, KeyEvent.CTRL_MASK));
                menuItems.add(null);
                menuItems.add(chatModeItem);
			}

            // A setup game gets no menu items here, but the panel is still initialised below.
            if (!game.isSetup()) {
                this.boardView.initMenu((JComponent[])menuItems.toArray(new JComponent[0]));
            }
        }

        this.boardView.init();
        updateMenuState();

        // Only the player in seat 1 may use the challenge item.
        this.challengeItem.setEnabled(session.getSelf().equals(game.getPlayerColor(1)));
    }

	/**
	 * Needs boardView to exist. Every item requires ownership. Release is on only outside score
	 * mode. Of the eight tool items, index 2 is on only in score mode and the others only outside
	 * it; an owner in score mode, for example, has only item 2 enabled.
	 */
	public void updateMenuState() {
		boolean owner = isOwner();
		if (reviewItem != null) {
			reviewItem.setEnabled(owner);
			exportItem.setEnabled(owner);
            if (serverItem != null) {
			    serverItem.setEnabled(owner);
            }
		}

		boolean local = boardState.isScoreMode();
		if (releaseItem != null) {
			releaseItem.setEnabled(owner && !local);
		}

		for (int i = 7; i >= 0; i--) {
			JMenuItem item = this.boardView.getMenuItem(i);
			item.setEnabled(owner && (i == 2 ? local : !local));
		}
	}

	/**
	 * Only board event 0 is handled. A user who is not the owner and has a tool selected asks for
	 * ownership in game type 2 on seat 1 and keeps the tool; in any other case the tool is dropped
	 * and the event stops there. Tool 2 clears the group mark. With no batch open, it opens one,
	 * flags it and commits it at once so the type-34 values are written. Inside an open batch it
	 * only sets the flag for commitBatch.
	 */
	private void handleBoardEvent(CacheKey c) {
		switch (c.index) {
			case 0:
				if (boardView.toolIndex != -1 && !isOwner()) {
					if (game.gameType == 2 && gameMode == 1) {
						game.sendOwner(session.getSelf());
						incrementBusy();
					} else {
						boardView.selectTool(-1);
						return;
					}
				}

				if (boardView.toolIndex == 2) {

					boardView.markGroup(BoardPoint.INVALID, false);

					if (pendingBuffer == null) {
						beginBatch();
						needsFlush = true;
						commitBatch();
						return;
					}
					needsFlush = true;
				}
				break;
		}
	}

	/**
	 * Does nothing for the node that is already current. An observer on a leaf node has gameState
	 * editing turned off and stays put; on any other node editing is turned on and the tree moves
	 * there. The owner writes the selection into the open batch, or flushes a batch of its own,
	 * and a pending undo request is answered true only when the node is that request's node. Other
	 * players get nothing.
	 */
	public final void setCurrentNode(GameNode node)
	{
		if (node == this.tree.current) return;

		if (isObserver())
		{
            if (node.childCount() == 0) {
                gameState.setEditable(false);
            } else {
                gameState.setEditable(true);
	            tree.setCurrent(node);
            }

			return;
		}

		if (isOwner())
		{
			PendingBuffer editor = pendingBuffer == null ? gameState.newBatch() : pendingBuffer;
			editor.applyNode(node);

			if (pendingBuffer == null) {
				editor.flush();
				incrementBusy();
			}

			if (undoRequest != null && !undoRequest.isDone())
			{
				undoRequest.respond(node == undoRequest.getNode());
			}
		}
	}

	public final void createTreeView(BoardPanel boardPanel, GameTree gameTree)
	{
		this.treeView = new MoveTree(boardPanel, gameTree);
	}

	/**
	 * Dispatches on event.index, and indices not listed are ignored. Most cases return, but 26, 28
	 * and 37 break, which has the same effect here.
	 */
	public void handleServerEvent(CacheKey event)
	{
		switch (event.index)
		{
			case 5:
			case 6:
			case 7:
			{
				ComponentFactory.showMessage(event, this);
				return;
			}
			case 9:
			{
				fireEvent(2);
				return;
			}
			case 13:
			{
				Object[] args;
				// extra holds an Object[]; the message in args[2] is shown only when args[1] is
				// the local user.
				if (this.session.getSelf().equals((args = (Object[])event.extra)[1])) {
					ComponentFactory.createMessage((String)args[2], 5, this);
				}
				return;
			}
			case 16:
			{
				replayHistory();
				return;
			}
			case 17:
			{
				onRefresh();
				return;
			}
			case 18:
			{
				// extra holds the score properties as a String[] and the komi as a Float.
				Object[] scoreData = (Object[])event.extra;
				showScoring((String[])scoreData[0], ((Float)scoreData[1]).floatValue());
				return;
			}
			case 19:
			{
				promptUndo();
				return;
			}
			case 20:
			{
				// extra is the new owner's name, or null when nobody owns the game; setOwner
				// handles both.
				setOwner(((String)event.extra));
				refreshButtons();
				return;
			}
			case 21:
			{
				return;
			}
			case 22:
			{
				onPlayerLeave((Player)event.extra);
				return;
			}
			case 23:
			{
				onPlayerEnter((Player)event.extra);
				return;
			}
			case 24:
			{
				((JFrame)this.getTopLevelAncestor()).toFront();
				return;
			}
			case 25:
			{
				// Registers this window so that the next window's replayHistory picks it up as a
				// handoff.
				this.session.pendingRequests.put(HANDOFF_KEY, this);
				return;
			}
			case 26:
			{
				// A playing seat in a game without a result gets the resign button back, together
				// with a notice.
				boardState.setEditable(isUndoAllowed());

                if (gameMode != 2 && !game.hasResult()) {
                    resignButton.setEnabled(true);
                    new MessageDialog3(Messages.getString(399), Messages.getString(572), JOptionPane.INFORMATION_MESSAGE, this);
                }
				break;
			}
            case 28:
            {
                if (chatModeItem != null) {
                    this.chatModeItem.setSelected(((Integer)event.extra).intValue() != 0);
                }

	            // The notice text is message 665 plus the game's chat mode.
	            this.chatArea.writeWrapped(Messages.getString(665 + game.chatMode) + '\n', 2, currentMoveNumber());

                // For the user of the opponent colour, mode 2 wraps the side panel in a ChatPanel2
                // pane and any other mode puts the bare panel back with its 2-pixel border. The
                // parent checks make a repeated event do nothing, and the invalidate calls make
                // the new layout take effect.
                if (game.getOpponentColor().equals(session.getSelf()))
                {
                    int mode;

                    if ((mode = ((Integer) event.extra).intValue()) == 2)
                    {
                        if (this.sidePanel.getParent() == getContentArea()) {
                            this.sidePanel.setBorder(null);

                            getContentArea().removeAll();
                            getContentArea().add(ChatPanel2.createPane(this.sidePanel, game));

                            invalidate();
                            RepaintManager.currentManager(this).addInvalidComponent(this);
                        }
                    }
                    else
                    {
                        if (this.sidePanel.getParent() != getContentArea())
                        {
                            getContentArea().removeAll();
                            getContentArea().add(this.sidePanel);

                            this.sidePanel.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));

                            invalidate();
                            RepaintManager.currentManager(this).addInvalidComponent(this);
                        }
                    }
                }

                break;
            }
            case 29:
            {
                // Four ints: the time and stone count for clock 0, then the same for clock 1.
                int[] scoreData = ((int[])event.extra);
                boardState.getClock(0).setTimeAndStones(scoreData[0], scoreData[1]);
                boardState.getClock(1).setTimeAndStones(scoreData[2], scoreData[3]);
                return;
            }
			case 37:
			{
				// Server text is written with whatever style the chat area used last.
				this.chatArea.writeWrapped((String)event.extra, 1, this.chatArea.lastStyle);
				break;
			}
			case 38:
			{
				GameRoom room = (GameRoom)event.owner;
				// Passes gameListener so that replies arrive back in this method.
				room.sendRequestFor(game, gameListener);
				return;
			}
            case 64:
            {
	            ComponentFactory.createMessage(Messages.getString(224), 6, this);
                return;
            }
            case 65:
	            System.err.println("Can't create game???");
                return;
		}
	}

	/**
	 * playing means a playing seat in an ordinary unfinished game that is neither special nor
	 * setup. File and close items are available only when not playing, and close also requires
	 * statusRule, which means the board is not in score mode.
	 */
	public final void updateControls()
	{
		boolean playing = !game.isSpecialType() && !game.isSetup() && gameMode != 2 && !game.hasResult();

		if (closeItem != null) {
			closeItem.setEnabled(GameWindow.statusRule.matches(boardState) && !playing);
			saveItem.setEnabled(!playing);
		}
		rejoinItem.setEnabled(game.hasResult() && gameMode != 2 && game.gameType > 2 && !game.isSetup());

		openItem.setEnabled(!playing && Messages.isStandalone());
		// Undo also needs the opponent's clock to be running; setSeatPresent pauses the clock of
		// an absent player.
		undoItem.setEnabled(playing && !boardState.getClock(RankUtil.opponentOf(gameMode)).paused && !game.isSetup());

		// The request menu is for seat 2 users who do not own the game, while no undo request is
		// pending and the game has no result.
		this.requestItem.setEnabled(gameMode == 2 && !isOwner() && !game.hasResult() && getPendingUndoState() == 0 && !game.isSetup());
		// Adding time is not available in game types 0 and 6.
		boolean enableAdjust = game.gameType != 0 && game.gameType != 6 && gameMode != 2 && !game.hasResult() && !game.isSetup();
		addOneMinuteItem.setEnabled(enableAdjust);
		addFiveMinutesItem.setEnabled(enableAdjust);
	}

	public final ClockPanel createPanelFor(int seat, String styleCode)
	{
		return new RatioPanel(seat, boardState, styleCode);
	}

	/**
	 * Fills the side panels for engine players only. White is skipped when it is the same player
	 * as black.
	 */
	private void refreshPlayerInfo()
	{
        Player black;
        if ((black = game.getColor(1)) != null && black.isEngine()) {
            ((RatioPanel)getSideItem(1)).populate(black, this.session);
        }
        Player white;
        if ((white = game.getColor(0)) != null && !white.equals(black) && (white.isEngine())) {
            ((RatioPanel)getSideItem(0)).populate(white, this.session);
        }
	}

	/**
	 * Returns the flag passed to setEditable: there is no owner, no scoring and no result, the
	 * game type is neither 0 nor 1, and the game is not settling.
	 */
	private boolean isUndoAllowed() {
		return ownerName == null && !boardState.isScoreMode() && !game.hasResult() && !(game.gameType == 0 || game.gameType == 1) && !game.isSettling();
	}

	/**
	 * Uses the game's result code to pick a left and a right image, each 88 by 31. They are loaded
	 * from the applet's code-base host when running as an applet and from the fixed host
	 * otherwise. Both images open the page for the same code when clicked; a MalformedURLException
	 * is caught and ignored.
	 */
	private void addSponsorBanner()
	{
		try
		{
			final String tip = Messages.getString(327);
            final int sponsor = this.game.getResultCode();
			MouseAdapter clicker = new MouseAdapter() {
                // The result code is copied in when the listener is created.
                private final int id;

				{
                    id = sponsor;
				}

				public void mouseClicked(MouseEvent e) {
					Messages.showUrl("http://server.example/sponsor" + id + ".html", false);
				}
			};

            String prefix = "server.example";
			if (Messages.getApplet() != null) {
				prefix = Messages.getApplet().getCodeBase().getHost();
			}
			ImagePanel label = new ImagePanel(new URL("http://" + prefix + "/images/sponsorL" + sponsor + ".png"), 88, 31);
			label.setToolTipText(tip);
			label.addMouseListener(clicker);
			bannerPanel.add(BorderLayout.BEFORE_LINE_BEGINS, label);

			label = new ImagePanel(new URL("http://" + prefix + "/images/sponsorR" + sponsor + ".png"), 88, 31);
			label.setToolTipText(tip);
			label.addMouseListener(clicker);
			bannerPanel.add(BorderLayout.AFTER_LINE_ENDS, label);
		}
		catch (MalformedURLException e)
		{
		}
	}

	/**
	 * Adds the point's label for the current board size and a trailing space to the chat input;
	 * play calls it for clicks with modifier bit 2 set.
	 */
	public final void appendCoord(BoardPoint p) {
		inputField.setText(inputField.getText() + p.toLabel(boardState.size) + ' ');
	}

	public final String getHelpPage() {
		return "gameWin.html";
	}

	/**
	 * True when the game is not special and the local user plays neither seat 0 nor seat 1.
	 */
	public final boolean isObserver() {
		return !game.isSpecialType() && !game.getPlayerColor(0).equals(session.getSelf()) && !game.getPlayerColor(1).equals(session.getSelf());
	}

	public final void showGameInfo()
	{
		if (this.infoDialog != null) {
			this.infoDialog.dispose();
		}
		this.infoDialog = new GameInfoDialog(game.getColor(1), game.getColor(0), game.gameType, game.isPrivate, this.boardState.getRules(), this.tree, this);
	}

	/**
	 * Only a call with init set updates board editing.
	 */
	public final void updateHistory(boolean init)
	{
		if (init) {
			boardState.setEditable(isUndoAllowed());
		}
	}

	/**
	 * Creates the pass and resign buttons that refreshButtons and refreshPassButton use, so it
	 * must run before them. The analysis panel is added only when AnalysisPanel.create returns
	 * one.
	 */
	public void addButtons(ArrayList buttons)
	{
		passButton = new JButton(Messages.getString(25));
		passButton.addActionListener(this);
		resignButton = new JButton(Messages.getString(485));
		resignButton.addActionListener(this);

        AnalysisPanel analysisPanel = AnalysisPanel.create(session, game);

		buttons.add(backButton);
		buttons.add(forwardButton);
		buttons.add(boardPanel.passButton);
		buttons.add(passButton);
		buttons.add(resignButton);
		buttons.add(helpButton);
        if (analysisPanel != null) {
		    buttons.add(analysisPanel);
        }

		super.addButtons(buttons);
	}

	/**
	 * The close and save items are present only in standalone mode. The request menu reports
	 * through gameListener with event 38, which handleServerEvent answers.
	 */
	private void buildMenuItems()
	{
        boolean standalone = Messages.isStandalone();
        ArrayList items = new ArrayList();

		items.add(helpItem);
		items.add(optionsItem);
        if (standalone) {
			items.add(closeItem);
        }
        items.add(null);

		rejoinItem = new JMenuItem(Messages.getString(351));
		rejoinItem.addActionListener(GameWindow.this);
        items.add(rejoinItem);

		this.openItem = new JMenuItem(Messages.getString(496));
		this.openItem.addActionListener(GameWindow.this);
        items.add(this.openItem);

        if (standalone) {
			saveItem = new JMenuItem(Messages.getString(538));
			saveItem.addActionListener(GameWindow.this);
			items.add(saveItem);
        }

		requestItem = new DynamicMenu(Messages.getString(558), session, 1, gameListener, 38, null);
		items.add(requestItem);

        items.add(null);

		undoItem = new JMenuItem(Messages.getString(326));
		undoItem.addActionListener(this);
		items.add(undoItem);

		this.addOneMinuteItem = new JMenuItem(Messages.getString(294));
		this.addOneMinuteItem.addActionListener(this);
		items.add(this.addOneMinuteItem);

        this.addFiveMinutesItem = new JMenuItem(Messages.getString(295));
		this.addFiveMinutesItem.addActionListener(this);
		items.add(this.addFiveMinutesItem);

		addMenuItems((JMenuItem[])items.toArray(new JMenuItem[0]));
	}

	/**
	 * Opens a shared batch with the flag cleared; every edit until commitBatch goes into it. Must
	 * be paired with commitBatch.
	 */
	public final void beginBatch()
	{
		this.pendingBuffer = this.gameState.newBatch();
		this.needsFlush = false;
	}

	/**
	 * Needs the batch opened by beginBatch. When the flag is set it appends type-34 properties for
	 * sides 0 and 1 with boardState's values, then flushes, closes the batch and marks the board
	 * busy.
	 */
	public final void commitBatch()
	{
		if (this.needsFlush)
		{
			this.pendingBuffer.addProperty(new NodeProperty(34, 0, boardState.getValue(0)));
			this.pendingBuffer.addProperty(new NodeProperty(34, 1, boardState.getValue(1)));
		}

		this.pendingBuffer.flush();
		this.pendingBuffer = null;

		incrementBusy();
	}

	/**
	 * A null location means the current node is used without a moveTo. Properties other than types
	 * 14 and 17 edit the node in place, and type 23 also flags the batch for commitBatch. Type 14
	 * always starts a new child, as does type 17 when the batch's owner is the root, has children
	 * or carries a type 14; a pending undo is then declined. Type 14 with a real point also adds a
	 * type-15 property with that point.
	 */
	public final void addProperty(GameNode location, NodeProperty prop)
	{
		boolean staged = false;

		if (location == null) {
			staged = true;
			location = tree.current;
		}

		PendingBuffer batch = pendingBuffer == null ? gameState.newBatch() : pendingBuffer;
		if (prop.type != 14 && prop.type != 17) {
			if (prop.type == 23) {
				needsFlush = true;
			}
			if (!staged) {
				batch.moveTo(location);
			}
		} else if (prop.type == 14 || (batch.owner != null && (batch.owner == tree.root || batch.owner.childCount() > 0 || batch.owner.getProperty(14) != null))) {
			if (undoRequest != null && !undoRequest.isDone()) {
				undoRequest.respond(false);
			}
			batch.addChild(location, location == tree.current);
			if (prop.type == 14 && prop.getPoint() != BoardPoint.INVALID) {
				batch.addProperty(new NodeProperty(15, prop.getPoint()));
			}
		}

		batch.addProperty(prop);

		if (pendingBuffer == null) {
			batch.flush();
			incrementBusy();
		}
	}

	/**
	 * Disables the board on the step from 0 to 1 and schedules a callback that re-enables it only
	 * when the count returns to 0. Two quick flushes, for example, keep the board disabled until
	 * both callbacks have run.
	 */
	private void incrementBusy()
	{
		if (busyCount == 0) {
			boardPanel.setEnabled(false);
		}
		busyCount++;
		session.schedule(new Runnable() {
			public void run() {
				if (--busyCount == 0) {
					boardPanel.setEnabled(true);
				}
			}
		});
	}

	/**
	 * A null property is ignored; otherwise the removal is written into the open batch, or into
	 * one flushed straight away.
	 */
	public final void removeProperty(GameNode location, NodeProperty prop)
	{
		if (prop != null) {
			PendingBuffer batch = pendingBuffer == null ? gameState.newBatch() : pendingBuffer;
			batch.moveTo(location);

			batch.removeProperty(prop);

			if (pendingBuffer == null) {
				batch.flush();
				incrementBusy();
			}
		}
	}

	/**
	 * Declines any pending undo request, then adds a child at location through the open batch or a
	 * new one that is flushed.
	 */
	public final void setNodeAt(GameNode location, boolean editable)
	{
		if (undoRequest != null && !undoRequest.isDone()) {
			undoRequest.respond(false);
		}

		PendingBuffer batch = pendingBuffer == null ? gameState.newBatch() : pendingBuffer;
		batch.addChild(location, editable);

		if (pendingBuffer == null) {
			batch.flush();
			incrementBusy();
		}
	}

	public final String getTitle()
	{
		if (game != null && (game.gameType == 0 || game.gameType == 1)) {
			return buildTitle(game);
		}

		return super.getTitle();
	}

	/**
	 * Game type 0 gives seat 0's display name. Type 1 fills message 204 with seat 0's display name
	 * and the two colour names. Any other type fills message 73 with both seats, using a display
	 * name only for a human player with a non-zero rank and the plain name otherwise.
	 */
	public final static String buildTitle(Game game) {
		if (game.gameType == 0) {
				return game.getPlayerColor(0).getDisplayName();
			} else if (game.gameType == 1) {
				return Messages.formatArgs(204, new Object[] {game.getPlayerColor(0).getDisplayName(), game.getColor(1).name, game.getColor(0).name});
			} else {
				return Messages.formatArgs(73, new Object[] {game.getPlayerColor(1).isHuman() && game.getPlayerColor(1).rank() != 0 ? game.getPlayerColor(1).getDisplayName() : game.getPlayerColor(1).name,
					game.getPlayerColor(0).isHuman() && game.getPlayerColor(0).rank() != 0 ? game.getPlayerColor(0).getDisplayName() : game.getPlayerColor(0).name});
			}
	}

	/**
	 * Only while scoring or after a result, for game types above 1 with no owner, is the text
	 * chosen here. That text is the result, a wait message for seat 2, or which side has already
	 * accepted the score; every other case uses the base window's text.
	 */
	public final String getStatusText()
	{
		if (game != null)
		{
			if (boardState.isScoreMode() || game.hasResult())
			{
				if (game.gameType > 1 && ownerName == null)
				{
					if (game.hasResult())
					{
						return Messages.formatObject(388, GameRecord.formatResult(game.getScore()));
					}
					else if (gameMode == 2)
					{
						return Messages.getString(484);
					}
					else if (gameState.hasAccepted(gameMode))
					{
						return Messages.getString(559);
					}
					else if (gameState.hasAccepted(RankUtil.opponentOf(gameMode)))
					{
						return Messages.getString(463);
					}
					else
					{
						return Messages.getString(484);
					}
				}
			}
		}
		return super.getStatusText();
	}

	public final boolean canRestart()
	{
		if (game != null) {
			// True only while scoring is unfinished and the opponent has accepted but this seat
			// has not.
			return boardState.isScoreMode() && !game.hasResult() && game.gameType > 1 && gameMode != 2 && gameState.hasAccepted(RankUtil.opponentOf(gameMode)) && !gameState.hasAccepted(gameMode);
		}

		return false;
	}


	/**
	 * Resign is available only to a playing seat, in a game without a result, with no owner, and
	 * while the game is not settling. For game types 2 and below this also builds the tool menu,
	 * which happens once.
	 */
	public void refreshButtons() {
		resignButton.setEnabled(!game.hasResult() && gameMode != 2 && ownerName == null && !game.isSettling());

		refreshPassButton();

		if (game.gameType <= 2) {
			buildPopupMenu();
		}
	}

	public void refreshPassButton() {
		// In game type 6, pass is available only in score mode.
		passButton.setEnabled(!game.hasResult() && ownerName == null && boardState.canEdit(gameMode) && (boardState.isScoreMode() || game.gameType != 6));
	}

	/**
	 * Undoes the registrations made at construction and in initialize.
	 */
	public void removeNotify() {
		GameWindow.openWindows.remove(focusButton);
		this.game.removeListener(this.gameListener);
		this.boardState.removeListener(this.stateListener);
		super.removeNotify();
	}

	public final static Iterator openWindowIterator() { return openWindows.iterator(); }

	/**
	 * Takes the player off the list of absent players and restarts the clock of the seat they
	 * hold; index 2 is treated as no seat. When another player comes back to the seat opposite
	 * ours in an unfinished game, a warning is shown.
	 */
	public final void onPlayerEnter(Player player)
	{
		playerPanel.removeEntry(player);

		if (playerItem != null && player.name.equals(playerName)) {
			playerItem.setEnabled(false);
		}

		int sideIndex;
		if ((sideIndex = game.indexOfPlayer(player)) != 2 && game.gameType != 6) {
			setSeatPresent(sideIndex, true);

			if (!session.getSelf().equals(player) && !game.hasResult() && game.getSeat() == RankUtil.opponentOf(sideIndex)) {
				new MessageDialog3(Messages.getString(561), Messages.getString(456), JOptionPane.WARNING_MESSAGE, this);
			}
		}
	}

	/**
	 * Mirrors onPlayerEnter: the seat's clock is paused and the player goes back onto the list.
	 */
	public final void onPlayerLeave(Player player)
	{
		if (playerItem != null && player.name.equals(playerName)) {
			playerItem.setEnabled(true);
		}

		int sideIndex;
		if ((sideIndex = game.indexOfPlayer(player)) != 2) {
			setSeatPresent(sideIndex, false);
		}

		playerPanel.addEntry(player);
	}

	/** An absent player's clock stands still. */
	private void setSeatPresent(int seat, boolean present) {
		boardState.getClock(seat).setPaused(!present);
	}

	/** The clock of the colour to play runs while the server runs the game's clock. */
	private void runClocks() {
		for (int color = 0; color < 2; color++) {
			GoClock clock = boardState.getClock(color);
			if (gameState.clockRunning && color == boardState.mode && !game.hasResult()) {
				if (!clock.running)
					clock.start();
			} else {
				clock.stop();
			}
		}
	}

	/**
	 * Gives -1 while scoring or after a result, so chat lines are then not tied to a move.
	 */
	private int currentMoveNumber() {
		return !boardState.isScoreMode() && !game.hasResult() ? game.getCurrentMoveNumber() : -1;
	}

	/**
	 * The board is re-enabled only when no flushed edit is still pending.
	 */
	public final void replayHistory() {
		this.boardPanel.setEnabled(busyCount == 0);

		this.boardPanel.passButton.setText(boardState.isScoreMode() ? Messages.getString(348) : Messages.getString(23));

		// The chat is rebuilt from the tree. It follows the active line from the root until it
		// reaches the current node, writing each node's type-24 comment along the way.
		this.chatArea.reset();
		{
			// tree.current must lie on the active line from the root, or the walk runs past the
			// end of it.
			GameNode node = this.tree.root;
			while (true)
			{
				NodeProperty comment = node.getProperty(24);

				boolean current = node == tree.current;

				if (comment != null)
				{
					// The current node's comment is numbered by currentMoveNumber; earlier nodes
					// use their own move number.
					chatArea.writeLine(comment.getText(), current ? currentMoveNumber() : node.moveNumber);
				}
				if (current)
				{
					// When the current node is reached, the clock of each seat whose player is not
					// in the watchers list is paused, except in game type 6.
					if (game.gameType != 6) {
						Collection watchers = game.watchers;
						if (!watchers.contains(game.getPlayerColor(0))) {
							boardState.getClock(0).setPaused(true);
						}
						if (!watchers.contains(game.getPlayerColor(1))) {
							boardState.getClock(1).setPaused(true);
						}
					}

					boardState.setEditable(isUndoAllowed());

					// Another window or a loaded tree may have been handed over to this one.
					Object handoff;
					// With no handoff waiting, the tree view's sound is turned on and the replay
					// ends.
					if ((handoff = session.pendingRequests.remove(HANDOFF_KEY)) == null)
					{
						this.treeView.soundOn = true;
						return;
					}

					if (handoff instanceof GameTree)
					{
						// A handed-over tree is loaded, and the info string stored with it is
						// shown through showHelp.
						this.gameState.loadTree((GameTree)handoff);
						ComponentFactory.getHandler().showHelp((String)session.pendingRequests.remove(HANDOFF_INFO_KEY), this);
						return;
					}
					else
					{
						GameWindow host = (GameWindow)handoff;

						// A window that already has a pending undo request is ignored.
						if (host.getPendingUndoState() != 0)
						{
							this.treeView.soundOn = true;
							return;
						}

						if (host.game.joined)
						{
							if (host.game.gameType <= 2) {
								new MessageDialog3(Messages.getString(399), Messages.getString(597), JOptionPane.INFORMATION_MESSAGE, this);
							}

							// Both windows share one new request, and both request menus are
							// disabled while it is pending. If the other window's game is not
							// joined, this game is left instead.
							undoRequest = new UndoRequest(this.game, host.game);
							host.undoRequest = undoRequest;

							requestItem.setEnabled(false);
							host.requestItem.setEnabled(false);
						}
						else
						{
							game.leave();
						}
						return;
					}
				}
				node = node.activeChild;
			}
		}
	}

	/**
	 * Stores the owner and keeps the owner label in step: it is removed for null and created or
	 * updated otherwise. It then recomputes board editing, the tool selection and the menus, the
	 * player item, and whether the plain move handler drives the board.
	 */
	private void setOwner(String owner)
	{
		this.ownerName = owner;

		if (owner == null) {
			if (this.infoLabel != null) {
				this.bannerPanel.remove(this.infoLabel);
				this.infoLabel = null;
			}
		} else {
			if (this.infoLabel == null) {
				this.infoLabel = new JLabel();
				this.bannerPanel.add(BorderLayout.AFTER_LINE_ENDS, this.infoLabel);
			}
			this.infoLabel.setText("<html>" + Messages.getString(622) + "<br>" + owner + "</html>");
		}

		boardState.setEditable(isUndoAllowed());

		final boolean isOwner = isOwner();
		final boolean isGuest = session.getSelf().equals(game.getOpponentColor());
		if (this.boardView != null) {
			updateMenuState();

			// The owner gets a tool if none is selected, tool 2 in score mode and tool 0
			// otherwise. Anyone else loses the tool and has the release item ticked.
			if (isOwner) {
				if (this.boardView.toolIndex == -1) {
					this.boardView.selectTool(boardState.isScoreMode() ? 2 : 0);
				}
			} else if (this.boardView.toolIndex != -1) {
				this.boardView.selectTool(-1);

				if (this.releaseItem != null) {
					this.releaseItem.setSelected(true);
				}
			}

			updateMenuState();
		}

		// For the user of the opponent colour, playerItem follows whoever else holds ownership.
		if (ownerName != null && !isOwner && session.getSelf().equals(game.getOpponentColor())) {
			playerName = ownerName;

			if (playerItem != null) {
				playerItem.setText(Messages.formatObject(392, playerName));
			}
		}

		if (playerItem != null && game.watchers != null && playerName != null) {
			// Enabled only when the named player is watching and the local user is the owner or
			// holds the opponent colour.
			playerItem.setEnabled(game.watchers.contains(new Player(playerName)) && (isOwner || isGuest));
		}

		if (boardView == null || !isOwner) {
			// Without the tool panel, or without ownership, clicks go back to the move handler,
			// and the board stays disabled while flushes are pending.
			boardPanel.setController(moveHandler);
			boardPanel.setEnabled(busyCount == 0);
		}

		setEditingEnabled(isOwner || (isObserver() && ownerName == null));
	}

	/**
	 * Resynchronises clocks, editing, buttons, menus and the view with the game; after a result it
	 * also recomputes editing through updateHistory.
	 */
	public final void onRefresh() {
		runClocks();
		if (game.hasResult()) {
	        updateHistory(true);
		}

		boardPanel.passButton.setText(boardState.isScoreMode() ? Messages.getString(348) : Messages.getString(23));

		boolean owner = isOwner() || (isObserver() && ownerName == null);
		if (!owner) {
			// A user who may not edit also loses gameState editing, not only the view's editing.
			gameState.setEditable(false);
		}
		setEditingEnabled(owner);

		refreshButtons();
		refreshMenus();
		refreshView();

		if (session.getSelf().equals(game.getOpponentColor()) && GameRecord.isValidNameIndex(game.gameType)) {
			playerPanel.setSelection(game);
		}
	}

	/**
	 * Closes any end-of-game prompt before it opens the score dialog.
	 */
	public final void showScoring(String[] scoreProps, float komi) {
		dialogQueue.close();
		new ScoreDialog(scoreProps, this, komi, getTitle());
		refreshMenus();
	}

	private void promptUndo() {
		if (!promptQueue.isOpen()) {
			String[] options = new String[]{Messages.getString(16), Messages.getString(57)};

			// The dialog names the player in the seat opposite ours; its answer returns to
			// actionPerformed through promptQueue.window.
			promptQueue.show(new MessageDialog3(Messages.getString(547), Messages.formatObject(530, game.getPlayerColor(RankUtil.opponentOf(game.getSeat())).name), JOptionPane.QUESTION_MESSAGE, this, options, this));
			treeView.dialog = promptQueue.window;
		}
	}

	public final void layoutPanels(boolean vertical)
	{
		super.layoutPanels(vertical);

		// The side panel is created once and refilled on every layout.
		if (this.sidePanel == null) {
			this.sidePanel = new JPanel();
			this.sidePanel.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
			getContentArea().add(this.sidePanel);
		}

		sidePanel.removeAll();
		sidePanel.setLayout(new CellGridLayout());

		// Vertical: the chat area fills the row and spans two columns when there is a focus
		// button. Horizontal: the chat area is followed by the player list, which spans two rows
		// when there is no focus button. Setup games get no player list, no input line and no
		// focus button.
		if (vertical)
		{
			sidePanel.add("xGrow=t,yGrow=t" + (focusButton == null ? "" : ",xSpan=2"), chatArea);
		}
		else
		{
			sidePanel.add("xGrow=t,yGrow=t", chatArea);

			if (!game.isSetup())
				sidePanel.add("xGrow=f" + (focusButton == null ? ",ySpan=2" : ""), playerPanel);
		}

		if (!game.isSetup())
		{
			sidePanel.add("x=0,xGrow=t,yGrow=f,xSpan=1,ySpan=1", inputField);

			if (focusButton != null) {
				sidePanel.add("xGrow=f", focusButton);
			}
		}
	}

	public void addLayoutRow(JPanel editor, ArrayList buttonCache, boolean vertical) {
		// In the vertical case the buttons stand one per row and the player list is added beside
		// them, spanning one row per button.
		super.addLayoutRow(editor, buttonCache, vertical);

		if (vertical)
		{
			editor.add("x=1,y=0,xGrow=f,yGrow=t,ySpan=" + buttonCache.size(), this.playerPanel);
		}
	}


	public final void onLayoutChanged(boolean vertical)
	{
	}

	/**
	 * Refused in score mode. When the current node has no type-26 property and can take one, only
	 * the colour to play is set on the board; otherwise the property is added to the tree through
	 * addProperty.
	 */
	public final boolean requestMode(int mode)
	{
		if (this.boardState.isScoreMode()) return false;

		NodeProperty newProp = new NodeProperty(26, mode);

		GameNode existingNode = this.tree.current;
		if (existingNode.getProperty(26) == null && existingNode.canAddProperty(newProp))
		{
			this.boardState.setActiveColor(mode);
		}
		else
		{
			addProperty(new NodeProperty(26, mode));
		}

		return true;
	}

	public final void processEvent(CacheKey c)
	{
		// On event 6, once buildPopupMenu has run, the comment of a node reached for the first
		// time goes to the chat; nodes seen before are skipped.
		if (c.index == 6 && this.seenNodes != null)
		{
			GameNode node = this.tree.current;
			NodeProperty comment;
			if (this.seenNodes.add(node) && (comment = node.getProperty(24)) != null)
			{
				chatArea.writeWrapped(comment.getText(), 2, currentMoveNumber());
			}
		}

        super.processEvent(c);
	}

	private final Listener gameListener = new Listener() {
		public final void onEvent(CacheKey e) {
			handleServerEvent(e);
		}
	};

	private final Listener stateListener = new Listener()
	{
		public final void onEvent(CacheKey c)
		{
			switch (c.index)
			{
				// Events 2 and 3 update the clocks and the pass button. Event 5 switches the pass
				// label between its score and play text and refreshes the buttons.
				case 2:
				case 3:
				{
					runClocks();
					refreshPassButton();
					break;
				}
				case 5:
				{
					boardPanel.passButton.setText(boardState.isScoreMode() ? Messages.getString(348) : Messages.getString(23));
					boardPanel.updatePassButton();
					refreshButtons();
					break;
				}
			}

			// After any event, the owner's tool follows score mode: tool 2 while scoring and tool
			// 0 otherwise.
			if (boardView != null && isOwner() && boardState.isScoreMode() != (boardView.toolIndex == 2)) {
				updateMenuState();
				boardView.selectTool(boardState.isScoreMode() ? 2 : 0);
			}
		}
	};

	private final MoveHandler moveHandler = new MoveHandler() {
		// With modifier bit 2, gives 3 on a real point while the input line is enabled and 2
		// otherwise. With no result and no owner, a playing seat in score mode gets 0 off the
		// board and, on an occupied point, the colour that RankUtil.opponentOf gives for the
		// stone's colour. In play, gives gameMode for a primary hover on an empty point on this
		// seat's turn while not settling. A secondary hover in a replay gives 3. Every other case
		// gives 2.
		public final int hoverState(BoardPoint p, int modifiers, boolean secondary) {
			if ((modifiers & 2) != 0) {
				if (p != BoardPoint.INVALID && inputField.isEnabled()) {
					return 3;
				}
				return 2;
			}

			if (!game.hasResult() && ownerName == null) {
				if (boardState.isScoreMode()) {
					if (gameMode != 2) {
						if (p == BoardPoint.INVALID) {
							return 0;
						}
						if (boardState.getColor(p) != 2) {
							return RankUtil.opponentOf(boardState.getColor(p));
						}
					}
				} else if (!secondary && boardState.mode == gameMode && !game.isSettling() && boardState.stateAt(p) == 0) {
					return gameMode;
				}
				if (secondary && replaying) {
					return 3;
				}
				return 2;
			}
			return 2;
		}

		public final boolean allowsPass() { return false; }

		// Game type 6, or a stored boolean setting, asks for a delay, but never in score mode.
		public final boolean needsDelay() {
			return (game.gameType == 6 || Settings.getBoolean("sF)R3377", false)) && !boardState.isScoreMode();
		}

		// Modifier bit 2 on a point adds its coordinate to the chat. Seat 2 only jumps through a
		// replay with secondary clicks, or rings the bell when no node played that point. Anyone
		// else is ignored where hoverState gives 2 for the point.
		public final void play(BoardPoint p, int modifiers, boolean secondary) {
			if (p != BoardPoint.INVALID && (modifiers & 2) != 0) {
				appendCoord(p);
			} else if (gameMode == 2) {
				if (replaying && secondary) {
                    GameNode node;
					if ((node = tree.findNodeForPoint(p, boardState.getColor(p) == 2)) != null) {
						setCurrentNode(node);
					} else {
						Messages.playBell();
					}
				}
			} else if (!(p != BoardPoint.INVALID && hoverState(p, modifiers, secondary) == 2)) {
				if (boardState.isScoreMode()) {
					// A click off the board in score mode commits the scoring.
					if (p == BoardPoint.INVALID) {
						gameState.commit();
					} else {
						if (secondary) {
							game.sendDeadMark(p, false);
						} else if ((boardPanel.getCellValue(p) & 0x80) == 0 || confirmed) {
							game.sendDeadMark(p, true);
						} else {
							confirmed = true;
							new MessageDialog3(Messages.getString(399), Messages.getString(568), JOptionPane.INFORMATION_MESSAGE, GameWindow.this);
						}
					}
                } else if (gameMode != 2) {
					// The board stays disabled until the scheduled callback from incrementBusy
					// runs.
					game.sendMove(p);
					incrementBusy();
				}
			}
		}
	};
}
