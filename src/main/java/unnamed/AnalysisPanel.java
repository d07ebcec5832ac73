/*
 * Shows one of three cards chosen from the game's classification by stateOf: a watching label, a
 * loading label, or an analysis card holding a checkbox and a level meter. Checking the box starts
 * an AudioRecorder writing into a CacheStream. Unchecking it mutes the recorder and arms a
 * one-shot 60-second timer, which then finishes the stream, stops the recorder and calls
 * game.sendResume. In state 1, refresh runs an AsyncDownloader for the game's clock value when the
 * setting allows it. Game, session and setting events drive refreshState and refresh, and errors
 * from the recorder and downloader reach showError on the event dispatch thread through
 * ThreadSafeListener.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Action events from both the checkbox and the idle timer arrive in actionPerformed and are told
 * apart by their source.
 */
public final class AnalysisPanel extends JPanel implements Listener, ActionListener, PropertyChangeListener {
	private final ClientSession session;
	private final Game game;
	private final CardLayout cards = new CardLayout();

	private final JCheckBox enableBox = new JCheckBox();
	
	private LevelMeter meter = new LevelMeter();

	/**
	 * Null means no recording. Non-null and muted means the idle timer is counting down.
	 */
	private AudioRecorder recorder;
	private CacheStream recorderStream;
	/**
	 * Non-null only while the recorder is muted and waiting; it is cleared when it fires or when
	 * the box is checked again.
	 */
	private Timer idleTimer;

	/**
	 * Kept across refreshes as long as its game id equals the game's clock value.
	 */
	private AsyncDownloader watcher;
	/**
	 * Makes the settings warning dialog in refresh appear at most once per panel.
	 */
	private boolean warned;

	/**
	 * Returns null for state 0, so callers must check the result.
	 */
	public static final AnalysisPanel create(ClientSession session, Game game) {
		if (stateOf(session, game) == NOT_APPLICABLE)
			return null;
		else
			return new AnalysisPanel(session, game);
	}

	private AnalysisPanel(ClientSession session, Game game) {
		super();
		setLayout(cards);

		this.session = session;
		this.game = game;

		add(CARD_WATCHING, new JLabel(Messages.getString(608)));
		add(CARD_LOADING, new JLabel(Messages.getString(609)));
		
		JPanel analysis = new JPanel(new BorderLayout());
		analysis.add(BorderLayout.BEFORE_LINE_BEGINS, enableBox);

		// Cards are keyed "false" and "true" so the change listener can pick one from the checkbox
		// selection through Boolean.toString.
		final CardLayout layout = new CardLayout();
		final JPanel cardPanel = new JPanel(layout);
		cardPanel.add(Boolean.FALSE.toString(), new JLabel(Messages.getString(602)));
		cardPanel.add(Boolean.TRUE.toString(), meter);
		analysis.add(cardPanel);
		this.add(CARD_ANALYSIS, analysis);
		
		// Fires on programmatic changes too, so setSelected(false) in showError also swaps the
		// meter back to the label.
		enableBox.addChangeListener(new ChangeListener() {
			public final void stateChanged(ChangeEvent e) {
				layout.show(cardPanel, new Boolean(enableBox.isSelected()).toString());				
			}});
		enableBox.addActionListener(this);
		game.addListener(this);
		session.addListener(this);
		Settings.addListener("?x,`>/$bI_", this);		
		refreshState();
		this.refresh();
	}

	public final void onEvent(CacheKey event) {
		switch (event.index) {
		// Event 17 only re-picks the visible card.
		case 17:
			refreshState();
			break;
		// Events 9 and 54 release the recorder and watcher and detach all three listener
		// registrations, so the panel gets no later events.
		case 9:
		case 54:
			if (recorder != null) {
				recorder.stopWithTimeout(0);
				recorder = null;
			}
			if (watcher != null) {
				watcher.stop();
				watcher = null;
			}
			session.removeListener(this);
			game.removeListener(this);
			Settings.removeListener("?x,`>/$bI_", this);
			break;
		case 31:
			refresh();
			break;
		}
	}

	private void refreshState() {
		int state = currentState();
		Player self = session.getSelf();

		// The analysis card shows in state 2, or in state 3 when self is at level 2 and equals the
		// opponent color.
		if (state == ACTIVE_PLAYER
			|| (state == ACTIVE_PLAYER + 1
				&& self.getLevel() == 2
				&& game.getOpponentColor().equals(self))) {
			cards.show(AnalysisPanel.this, CARD_ANALYSIS);
		} else {
			// Otherwise the watching card shows when there is no clock value or the watcher is
			// finished or not playing; the loading card shows while the watcher is active.
			cards.show(AnalysisPanel.this,
				(game.getClockValue() == null || watcher != null && (watcher.finished || !watcher.isPlaying())) ? CARD_WATCHING : CARD_LOADING);
		}
	}

	public final void actionPerformed(ActionEvent e) {
		Object source;
		if ((source = e.getSource()) == idleTimer) {
			idleTimer.stop();
			idleTimer = null;
			if (recorder != null) {
				// The stream is marked finished, then the recorder is stopped, then resume is
				// sent.
				recorderStream.markFinished();
				recorder.stopWithTimeout(0);
				game.sendResume();
				recorder = null;
				recorderStream = null;
			}
		} else if (source == enableBox) {
			if (enableBox.isSelected()) {
				// The first check creates and starts the recorder. A check within the idle window
				// only unmutes it, so the same stream continues.
				if (recorder == null) {
					recorderStream = new CacheStream(session, game);
					recorder = new AudioRecorder(recorderStream, 20);
					recorder.addListener(new ThreadSafeListener());
					recorder.start();
					meter.startTimer();
					refreshState();
				} else {
					recorder.muted = false;
					meter.startTimer();
					if (idleTimer != null) {
						idleTimer.stop();
						idleTimer = null;
					}
					refreshState();
				}
			} else {
				if (recorder != null) {
					recorder.muted = true;
					if (idleTimer == null) {
						// Non-repeating, so it fires once after 60000 ms.
						idleTimer = new Timer(60000, this);
						idleTimer.setRepeats(false);
						idleTimer.start();
					}
					refreshState();
				}
			}
		}
	}

	/**
	 * The states are 0, 1 (ACTIVE_PLAYER - 1), 2 and 3 (ACTIVE_PLAYER + 1).
	 */
	private static final int NOT_APPLICABLE = 0;
	private static final int ACTIVE_PLAYER = 2;

	private static final String CARD_WATCHING = "b";
	private static final String CARD_LOADING = "c";
	private static final String CARD_ANALYSIS = "a";

	private int currentState() {
		return stateOf(session, game);
	}

	/**
	 *  Classify the game for this panel: NOT_APPLICABLE means the panel
	 *  is not used, ACTIVE_PLAYER means we are the user playing black.
	 */
	private static int stateOf(ClientSession session, Game game) {
		// Setup games always give state 1, which is the state in which refresh starts the watcher.
		if (game.isSetup())
			return ACTIVE_PLAYER - 1;

		// Types 0 to 2 examine only color 1. Any other type gives 3 if either color is at level 2;
		// for example, type 5 with color 0 at level 2 gives 3.
		switch (game.gameType) {
		case 0:
		case 1:
		case 2:
			Player black = game.getPlayerColor(1);
			if (black.getLevel() != 2) {
				return NOT_APPLICABLE;
			} else if (black.equals(session.getSelf())) {
				return ACTIVE_PLAYER;
			} else {
				return ACTIVE_PLAYER - 1;
			}
		default:
			if (game.getPlayerColor(1).getLevel() == 2
				|| game.getPlayerColor(0).getLevel() == 2) {
				return ACTIVE_PLAYER + 1;
			} else {
				return NOT_APPLICABLE;
			}
		}
	}
	
	/**
	 * Codes 4 to 8 also uncheck the box, stop the recorder and send resume. Every code ends with
	 * refreshState.
	 */
	private void showError(CacheKey e) {
		switch (e.index) {
		case 0:
			new MessageDialog3(Messages.getString(561), Messages.getString(601),
				JOptionPane.WARNING_MESSAGE, this.getTopLevelAncestor());
			break;
		case 2:
			new MessageDialog3(
				Messages.getString(561),
				Messages.formatObject(606, e.extra),
				JOptionPane.WARNING_MESSAGE,
				this.getTopLevelAncestor());
			break;
		case 4:
			new MessageDialog3(Messages.getString(561), Messages.getString(603),
				JOptionPane.WARNING_MESSAGE, this.getTopLevelAncestor());
			enableBox.setSelected(false);
			recorder.stopWithTimeout(0);
			game.sendResume();
			recorder = null;
			break;
		case 5:
		case 6:
		case 7:
			new MessageDialog3(Messages.getString(561), Messages.getString(604),
				JOptionPane.WARNING_MESSAGE, this.getTopLevelAncestor());
			enableBox.setSelected(false);
			recorder.stopWithTimeout(0);
			game.sendResume();
			recorder = null;
			break;
		case 8:
			new MessageDialog3(Messages.getString(561), Messages.getString(607),
				JOptionPane.WARNING_MESSAGE, this.getTopLevelAncestor());
			enableBox.setSelected(false);
			recorder.stopWithTimeout(0);
			game.sendResume();
			recorder = null;
			break;
		case 9:
			new MessageDialog3(
				Messages.getString(561),
				Messages.formatObject(617, e.extra),
				JOptionPane.WARNING_MESSAGE,
				this.getTopLevelAncestor());
			break;
		case 10:
			new MessageDialog3(Messages.getString(561), Messages.getString(646),
				JOptionPane.WARNING_MESSAGE, this.getTopLevelAncestor());
			break;
		}
		this.refreshState();
	}

	private final class LevelMeter extends JComponent implements ActionListener {
		private Timer repaintTimer;
		private float level;

		/**
		 * With no recorder, the meter stops its own timer and falls to 0. A reading of -1 is
		 * ignored, and equal readings skip the repaint.
		 */
		public final void actionPerformed(ActionEvent e) {
			float rms;
			if (recorder == null) {
				repaintTimer.stop();
				repaintTimer = null;
				rms = 0f;
			} else {
				rms = recorder.takeRms(true);
			}
			if (rms != -1.0 && rms != level) {
				level = rms;
				repaint(0L);
			}
		}

		public final void addNotify() {
			startTimer();
			super.addNotify();
		}

		public final void startTimer() {
			// Both addNotify and the checkbox call this; the guard keeps it to a single timer,
			// created only while recording.
			if (recorder != null && repaintTimer == null) {
				repaintTimer = new Timer(75, this);
				repaintTimer.setCoalesce(true);
				repaintTimer.start();
			}
		}

		public final void removeNotify() {
			if (repaintTimer != null) {
				repaintTimer.stop();
				repaintTimer = null;
			}
			super.removeNotify();
		}

		public final void paint(Graphics g) {
			// The color is green below 15000, yellow below 23169.8 and red otherwise. The fill is
			// level/23169.8 of the inner width, rounded and clamped; for example, width 200 and
			// level 11584.9 fill 100 px, and the remaining 100 px are painted black.
			g.setColor(level < 15000 ? Color.green : level < 23169.8f ? Color.yellow : Color.red);
			Insets insets = getInsets();
			int w;
			int fill = (int)(
				(w = this.getWidth() - (insets.left + insets.right)) * (level / 23169.8f) + 0.5f);
			if (fill > w) fill = w;
			int h = this.getHeight() - (insets.top + insets.bottom);
			g.fillRect(insets.left, insets.top, fill, h);
			g.setColor(Color.black);
			g.fillRect(insets.left + fill, insets.top, w - fill, h);
		}
	}

	/**
	 * A no-arg instance is registered as a listener. Off the event dispatch thread it posts a new
	 * instance carrying the event, and that instance's run shows it.
	 */
	private final class ThreadSafeListener implements Listener, Runnable {

		private CacheKey event;

		public ThreadSafeListener() {
		}

		public ThreadSafeListener(CacheKey event) {
			this.event = event;
		}

		public final void onEvent(CacheKey event) {
			if (SwingUtilities.isEventDispatchThread()) {
				showError(event);
			} else {
				SwingUtilities.invokeLater(AnalysisPanel.this.new ThreadSafeListener(event));
			}
		}

		public final void run() {
			showError(event);
		}
	}

	public final void propertyChange(PropertyChangeEvent e) {
		refresh();
	}

	private void refresh() {
		Object clock = game.getClockValue();
		// A watcher bound to a different game id is stopped and discarded.
		if (watcher != null && clock != null && !watcher.getGameId().equals(clock)) {
			watcher.stop();
			watcher = null;
		}
		boolean busy = false;
		// Only state 1 with a clock value downloads; the setting defaults to true.
		if (clock != null && currentState() == ACTIVE_PLAYER - 1) {
			if (Settings.getBoolean("?x,`>/$bI_", true)) {
				busy = true;
				if (watcher == null) {
					watcher = new AsyncDownloader(session);
					watcher.addListener(new ThreadSafeListener());
				}
				watcher.setGameId(clock);
				watcher.start2();
			} else if (!warned) {
				warned = true;
				new MessageDialog3(
					Messages.getString(561),
					Messages.getString(599),
					JOptionPane.WARNING_MESSAGE,
					getTopLevelAncestor());
			}
		}
		// When not busy, the watcher is halted but kept for reuse.
		if (watcher != null && !busy) watcher.halt();
		// Runs last because the watcher's state decides between the watching and loading cards.
		refreshState();
	}
}
