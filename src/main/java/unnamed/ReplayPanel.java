/*
 * Replays a stored game inside a GameWindow, moving a time slider to the game's elapsed
 * milliseconds and sending speed and seek requests through game.sendClock. Event 35 from the
 * server resets the slider range and position and, according to game.clockRate, starts or stops a
 * 500 ms refresh timer. Event 34 disables playback and moves the slider to its end, and event 36
 * replays the history. SliderListener pauses playback during a user drag and seeks on release,
 * while SpeedButtonListener sets the local speed before sending it.
 */
package unnamed;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Panel that replays a game, with a time slider and playback speed buttons.
 */

public final class ReplayPanel extends GameWindow {
	/**
	 * Tells user drags apart from programmatic slider moves: a drag is a change while the mouse is
	 * down, the value is adjusting and the value differs from the press value. It also formats the
	 * time label, rebuilding the text only when the whole second or the maximum changes.
	 */
	private final class SliderListener extends MouseAdapter
		implements ChangeListener
	{
		private boolean dragging;
		private boolean mouseDown;
		private int pressValue;
		/**
		 * -1 forces the first change to write the label.
		 */
		private int lastSecond = -1;
		private String maxText;
		private int lastMaximum = -1;

		public final void stateChanged(ChangeEvent e) {
			int value = getSlider(ReplayPanel.this).getValue();

			if(mouseDown && getSlider(ReplayPanel.this).getValueIsAdjusting()
				&& pressValue != value)
			{
				dragging = true;
				// Pauses playback once per drag; later changes in the same drag find the speed
				// already 0.
				if(getSpeed(ReplayPanel.this) != 0f) {
					setSpeed(ReplayPanel.this, 0f);
					game.sendClock(0f, -1);
				}
			}

			// Example: a value of 125 400 ms gives second 125, formatted with minutes 2 and
			// seconds 5.
			int second = value / 1000;

			int newMaximum = getSlider(ReplayPanel.this).getMaximum();
			// A new maximum rebuilds maxText and resets lastSecond, so the label is rewritten with
			// the new total.
			if(lastMaximum != newMaximum) {
				lastSecond = -1;
				lastMaximum = newMaximum;
				Object[] args = new Object[2];
				args[0] = new Integer(lastMaximum / (60 * 1000));
				args[1] = new Integer((lastMaximum / 1000) % 60);
				maxText = '/' + Messages.formatArgs(20, args);
			}

			if(second != lastSecond) {
				lastSecond = second;
				Object[] args = new Object[2];
				args[0] = new Integer(second / 60);
				args[1] = new Integer(second % 60);
				String timeText = Messages.formatArgs(20, args);

				args[0] = new Integer(game.replayIndex / (60 * 1000));
				args[1] = new Integer((game.replayIndex / 1000) % 60);

				getLabel(ReplayPanel.this).setText(
					timeText + maxText
				);
			}
		}

		/**
		 * Records the value at the press, so a click without movement is not taken for a drag.
		 */
		public final void mousePressed(MouseEvent e) {
			dragging = false;
			mouseDown = true;
			pressValue = getSlider(ReplayPanel.this).getValue();
		}

		public final void mouseReleased(MouseEvent e) {
			mouseDown = false;
			if(dragging) {
				dragging = false;
				// Stops the refresh so timer ticks do not reset the slider to the game's old
				// position; event 35 decides whether it runs again.
				getTimer(ReplayPanel.this).stop();
				int value = getSlider(ReplayPanel.this).getValue();
				// Seeks only if the slider actually moved.
				if(value != pressValue) {
					setSpeed(ReplayPanel.this, 0f);
					game.sendClock(0f, value);
				}
			}
		}
	}

	/*
	* The mode is the button's icon: 6 pauses, 2 plays at normal speed,
	* 3 plays faster
	*/
	private final class SpeedButtonListener implements ActionListener {
		private final int mode;

		SpeedButtonListener(int mode) {
			this.mode = mode;
		}

		public final void actionPerformed(ActionEvent e) {
			switch(mode) {
			case 2:
				setSpeed(ReplayPanel.this, 1.0f);
				break;
			case 3:
				// Values below 1 jump to 2, and anything else gains 1, so 1 becomes 2 and 2
				// becomes 3.
				setSpeed(ReplayPanel.this,
					getSpeed(ReplayPanel.this) < 1 ? 2 : getSpeed(ReplayPanel.this) + 1);
				break;
			case 6:
				setSpeed(ReplayPanel.this, 0);
				break;
			default:
				throw new RuntimeException();
			}
			// Only the local speed changes here; event 35 from the server then sets the button
			// colors and the timer.
			game.sendClock(getSpeed(ReplayPanel.this), -1);
		}
	}

	private JSlider timeSlider = new JSlider();
	/**
	 * Every 500 ms moves the slider to the game's elapsed time and refreshes the move label.
	 */
	private Timer refreshTimer = new Timer(500, new ActionListener() {
		public final void actionPerformed(ActionEvent e) {
			updateSlider(ReplayPanel.this);
		}
	});

	private JLabel timeLabel = new JLabel("", JLabel.CENTER);
	/** The move the replay is at, and the game's name. */
	private final JLabel moveLabel = new JLabel(), nameLabel = new JLabel(game.gameName);
	private float playbackSpeed = 1f;

	private JButton pauseButton;
	private JButton normalSpeedButton;
	private JButton fastSpeedButton;

	public ReplayPanel(
		ClientSession app,
		Game game,
		BoardState board,
		JFrame owner
	) {
		super(app, game, board, owner);
		SliderListener sliderListener = new SliderListener();
		timeSlider.addChangeListener(sliderListener);
		timeSlider.addMouseListener(sliderListener);
	}

	public final void initialize() {
		// The range is set before the first position update, because JSlider clamps setValue to
		// the current maximum.
		timeSlider.setMaximum(game.replayIndex);
		updatePosition();
		replaying = true;
		super.initialize();
	}

	public final boolean isOwner() {
		return false;
	}

	public final void promptEndGame() {
		game.leave();
	}

	public final void updateMenuState() {
		// Nothing to update
	}

	/**
	 * Adds the components in a fixed order that addLayoutRow indexes: 0 move label, 1 name label,
	 * 2 slider, 3 time panel, 4 play panel, 5 navigator, 6 analysis panel when one is created.
	 */
	public final void addButtons(ArrayList out) {
		out.add(moveLabel);
		out.add(nameLabel);
		out.add(timeSlider);

		JPanel timePanel = new JPanel(new CardLayout());

		// Card b holds a wide sample, 199 minutes and 59 seconds twice, so the CardLayout sizes
		// the panel for it while card a, the first one added, is shown.
		String maxText =
			Messages.formatArgs(
				20,
				new Object[] {
					new Integer(199), new Integer(59)
				}
			);
		timePanel.add("a", timeLabel);
		timePanel.add("b", new JLabel(maxText + '/' + maxText));

		JPanel playPanel = new JPanel(new GridLayout(1, 3));
		pauseButton = new JButton(new SymbolIcon(6));
		playPanel.add(pauseButton);
		pauseButton.addActionListener(new SpeedButtonListener(6));

		normalSpeedButton = new JButton(new SymbolIcon(2));
		playPanel.add(normalSpeedButton);
		normalSpeedButton.addActionListener(new SpeedButtonListener(2));

		fastSpeedButton = new JButton(new SymbolIcon(3));
		playPanel.add(fastSpeedButton);
		fastSpeedButton.addActionListener(new SpeedButtonListener(3));
		fastSpeedButton.setToolTipText(Messages.getString(647));

		out.add(timePanel);
		out.add(playPanel);

		out.add(navigator);

		AnalysisPanel analysis;
		if((analysis = AnalysisPanel.create(session, game)) != null) {
			out.add(analysis);
		}
	}

	public final void addLayoutRow(
		JPanel left,
		ArrayList buttons,
		boolean any_big
	) {
		// The slider fills the top-left cell beside the move label; the time panel and name label
		// come next, then the analysis panel and navigator (or just the navigator), and the play
		// panel spans both columns at the bottom.
		if(any_big) {
			left.setLayout(new CellGridLayout());
			left.add("xGrow=t,yGrow=t", (JComponent)buttons.get(2));
			left.add((JComponent)buttons.get(0));
			left.add("x=0", (JComponent)buttons.get(3));
			left.add((JComponent)buttons.get(1));
			if(buttons.size() > 6) {
				left.add("x=0", (JComponent)buttons.get(6));
				left.add((JComponent)buttons.get(5));
			} else {
				left.add("x=0", (JComponent)buttons.get(5));
			}
			left.add("x=0,xSpan=2", (JComponent)buttons.get(4));

		} else {
			super.addLayoutRow(left, buttons, any_big);
		}
	}

	public final void handleServerEvent(CacheKey event) {
		switch(event.index) {
		case 34:
			new MessageDialog3(
				Messages.getString(399),
				Messages.getString(645),
				JOptionPane.INFORMATION_MESSAGE,
				this
			);
			pauseButton.setEnabled(false);
			normalSpeedButton.setEnabled(false);
			fastSpeedButton.setEnabled(false);
			refreshTimer.stop();
			timeSlider.setValue(timeSlider.getMaximum());
			break;
		case 35:
			timeSlider.setMaximum(game.replayIndex);
			updatePosition();

			float speed;
			// A zero clock rate means playback is paused, so refreshing stops; any other rate
			// keeps the slider moving.
			if((speed = game.clockRate) == 0f) {
				refreshTimer.stop();
			} else {
				refreshTimer.start();
			}

			Color on = Color.red, off = Color.black;
			// The button matching the server's speed turns red; rates strictly between 0 and 1
			// light no button.
			pauseButton.setForeground(speed == 0 ? on : off);
			normalSpeedButton.setForeground(speed == 1 ? on : off);
			fastSpeedButton.setForeground(speed > 1 ? on : off);

			pauseButton.setEnabled(true);
			normalSpeedButton.setEnabled(true);
			fastSpeedButton.setEnabled(true);

			break;
		case 36:
			replayHistory();
			break;
		default:
			super.handleServerEvent(event);
			break;
		}
	}

	/**
	 * The refresh timer runs only while the panel is displayable.
	 */
	public final void addNotify() {
		refreshTimer.start();
		super.addNotify();
	}

	public final void removeNotify() {
		refreshTimer.stop();
		super.removeNotify();
	}

	private void updatePosition() {
		// Leaves the slider alone while the user holds it, so a drag is not overridden.
		if(! timeSlider.getValueIsAdjusting()) {
			timeSlider.setValue(game.getElapsedMillis());
		}
		moveLabel.setText(Messages.formatInt(425, game.getCurrentMoveNumber()));
	}

	public final void refreshButtons() {
		buildPopupMenu();
	}

	public final void refreshPassButton() {
	}

    public static final void updateSlider(ReplayPanel panel) {
        panel.updatePosition();
    }

    public static final float setSpeed(ReplayPanel panel, float speed) {
        return panel.playbackSpeed = speed;
    }

    public static final float getSpeed(ReplayPanel panel) {
        return panel.playbackSpeed;
    }

    public static final JSlider getSlider(ReplayPanel panel) {
        return panel.timeSlider;
    }

    public static final JLabel getLabel(ReplayPanel panel) {
        return panel.timeLabel;
    }

    public static final Timer getTimer(ReplayPanel panel) {
        return panel.refreshTimer;
    }

}
