/*
 * Shows a one-to-one chat with another player: a status line, a button that requests that player,
 * the message history and an input field. Events from the player's messenger either refresh the
 * status or append a line. apply parks the history view in the session's pendingRequests for 30
 * seconds, keyed by the class name plus the player's key, and the constructor reuses a parked view
 * for the same player.
 */
package unnamed;

import java.applet.Applet;
import java.applet.AudioClip;
import java.awt.Color;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.Timer;
import javax.swing.UIManager;

public final class ChatPanel extends SidePanel implements ActionListener {
	private static AudioClip talkSound = null;
	private static Timer blinkTimer = null;
	
	private final BaseWriter chatView;
	private final PromptField inputField = new PromptField(this);
	public final ClientSession session;
	private final JLabel statusLabel;
	private final JButton actionButton = new JButton();
	private boolean pending = false;
	private PlayerMessenger target;
	private final String targetName;
	public final MainFrame mainFrame;

	/**
	 * @param target A player messenger.
	 * @param session The client session.
	 * @param mainFrame The main frame.
	 */
	public ChatPanel(
			final PlayerMessenger target,
			ClientSession session,
			final MainFrame mainFrame)
	{
		this.session = session;
		this.mainFrame = mainFrame;
		this.target = target;
		this.targetName = target.player.name;
		
		ChatPanelExpiry expiry = (ChatPanelExpiry)
			session.pendingRequests.get(
    			new StringBuffer()
    				.append(getClass().getName())
    				.append(':')
    				.append(target.player.key())
    				.toString());
		if (expiry == null) {
			chatView = new BaseWriter(session, 100);
		} else {
			chatView = expiry.view;
		}

		target.addListener(new Listener() {
			private final PlayerMessenger messenger;
			private final ChatPanel panel;
			{
				panel = ChatPanel.this;
				messenger = target;
			}
			
			// Index 51 carries the new Player in extra, 52 marks the chat pending and re-reads the
			// messenger's player, and any other index carries a message String.
			public final void onEvent(CacheKey key) {
				switch (key.index) {
				case 51:
					pushStatus(panel, (Player) key.extra);
					break;
				case 52:
					setPending(panel, true);
					pushStatus(panel, messenger.player);
					break;
				default:
					pushMessage(panel, (String) key.extra);
					break;
				}
			}
		});
		
		add("xGrow=t", buttonPanel);
		buttonPanel.add(
			"xGrow=t", statusLabel = new JLabel(
					Messages.formatObject(
							330 + classifyStatus(target.player), 
							target.player.name)));
		actionButton.setText(
				Messages.formatObject(
						566, 
						target.player.name));
		actionButton.addActionListener(this);
		buttonPanel.add("xGrow=f", actionButton);
		buttonPanel.add(nextButton);
		buttonPanel.add(prevButton);
		prevButton.addActionListener(this);
		add("x=0,yGrow=t", chatView);
		add("x=0,yGrow=f", inputField);
	}
	
	/**
	 * The prev button closes the chat, Enter in the input field sends, and the action button
	 * passes the name saved at construction to session.requestUser.
	 */
	public final void actionPerformed(ActionEvent e) {
		Object src = e.getSource();
		if (src == prevButton) {
			apply();
		} else if (src == inputField) {
			String text = inputField.getText();
			if (text.length() > 0) {
				// Text over 4081 characters is refused with a dialog and stays in the field;
				// otherwise the field is cleared before sending.
				if (text.length() > 4081) {
					new MessageDialog3(
						Messages.formatInt(
							525, 
							4081),
						(AppFrame) getTopLevelAncestor());
				} else {				
					inputField.setText("");
					target.sendChatMessage(text);
				}
			}
		} else if (src == actionButton) {
			session.requestUser(targetName);
		}
	}
	
	public final void apply() {
		mainFrame.removePanel(this);
		remove(chatView);
		if (target != null) {
			target.release();
			String key = new StringBuffer()
				.append(getClass().getName())
				.append(':')
				.append(target.player.key())
				.toString();
			ChatPanelExpiry expiry = new ChatPanelExpiry(
				session.pendingRequests, chatView, key);
			// One-shot 30-second timer; ChatPanelExpiry removes the entry only if it still maps to
			// itself, so a newer entry under the same key survives an older timer.
			Timer timer = new Timer(30000, expiry);
			session.pendingRequests.put(key, expiry);
			timer.setRepeats(false);
			timer.start();
		}
	}	

	private void appendMessage(String message) {
		// A line counts as our own when it begins with our name and a colon; only other players'
		// lines clear pending, play the sound or fire action 0.
		boolean selfMessage =
			message.startsWith(session.getSelf().name + ':');
		if (pending && !selfMessage) {
			pending = false;
			updateStatus(target.player);
		}

		// Sound and blinking need the setting read here to be on and no blink already running; the
		// sound also needs the frame hidden, iconified or inactive.
		if (Settings.getBoolean(":14_`9Lf", true) &&
			blinkTimer == null) {
			AppFrame f = (AppFrame) getTopLevelAncestor();
			if ((!f.isShowing() ||
					f.getState() == Frame.ICONIFIED ||
					!mainFrame.active) &&
				!selfMessage &&
				Messages.isSoundEnabled())
			{
				if (talkSound == null) {
					talkSound =
						Applet.newAudioClip(
						    	getClass().getClassLoader()
				    			.getResource("org/igoweb/igoweb/client/swing/sounds/talk.au"));
				}
				if (talkSound != null) talkSound.play();
			}

			// Toggles the foreground of every button from GameWindow.openWindowIterator between
			// two UI colours every 500 ms; after 6 ticks, about 3 seconds, it stops and clears
			// blinkTimer so a later message can blink again.
			blinkTimer = new Timer(500, new ActionListener() {
				public int ticks = 0;
	
				public final void actionPerformed(ActionEvent e) {
					Iterator buttons = GameWindow.openWindowIterator();
					Color col = UIManager.getColor(
						(ticks & 1) == 0 ?
							"org.igoweb.stdBg" :
							"Label.foreground");
					while (buttons.hasNext()) {
						((JButton) buttons.next()).setForeground(col);
					}
					
					if (++ticks == 6) {
						blinkTimer.stop();
						blinkTimer = null;
					}
				}
			});
			blinkTimer.setRepeats(true);
			blinkTimer.start();
		}
		chatView.appendLine(message);
		if (!selfMessage) fireAction(0);
	}
	
	private void updateStatus(Player player) {
		int type = classifyStatus(player);
		statusLabel.setText(
			Messages.formatObject(
					330 + type, player.name));
		// Gone (0) and offline (1) disable input; pending (6) needs our level at least 3; away (5)
		// needs our level or theirs at least 4.
		inputField.setEnabled(
				type != 0 &&
				type != 1 &&
				(type != 6 ||
						session.getSelf().getLevel() >= 3) &&
				(type != 5 ||
						session.getSelf().getLevel() >= 4 ||
						player.getLevel() >= 4));
		// A gone player releases the messenger, leaving target null for canApply and apply.
		if (type == 0) {
			target.release();
			target = null;
		}
	}

	/**
	 * Checks run in this order and the first match wins, so an away player who is also playing
	 * classifies as 5; 330 plus the result is the message id of the status text.
	 */
	private int classifyStatus(Player player) {
		if (player.isGone()) return 0;
		if (!player.isOnline()) return 1;
		if (player.isAway()) return 5;
		if (player.isBusy()) return 3;
		if (player.isPlaying()) return 2;
		if (pending) return 6;
		return 4;
	}

	public final boolean canApply() {
		// A chat whose player has gone (no target left) can close too.
		if (target == null || target.player.getLevel() < 4) return true;
		return false;
	}
	
	public final String getTitle() {
		return Messages.formatObject(
			334, targetName);
	}

	public static final void pushStatus(ChatPanel panel, Player player) {
		panel.updateStatus(player);
	}
	
	public static final boolean setPending(ChatPanel panel, boolean pending) {
		return panel.pending = pending;
	}

	public static final void pushMessage(ChatPanel panel, String message) {
		panel.appendMessage(message);
	}

	public static final Timer getBlinkTimer() {
		return blinkTimer;
	}
	
	public static final Timer setBlinkTimer(Timer timer) {
		return blinkTimer = timer;
	}
}
