/*
 * Shows one player's clock and capture count, and switches a card panel to a score view while the
 * panel is paused or the model is in score mode. The constructor builds an outlined name image
 * over three stone icons, then a captures/time card and a score card. addNotify attaches listeners
 * to the clock and model and may start a one-second Swing timer; removeNotify detaches them and
 * stops it, so updates arrive only while the panel is displayed. Each clock refresh sets the time
 * text, the blinking alert colors and possibly a warning sound.
 */
package unnamed;

import java.applet.Applet;
import java.applet.AudioClip;
import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.text.NumberFormat;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.OverlayLayout;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.border.BevelBorder;
import javax.swing.border.CompoundBorder;

/** Panel displaying a player's status which switches to scores when necessary. */
public class ClockPanel extends JPanel
{
	private final int playerIndex;
	private final JPanel cardPanel;
	private final CountBadge badge;
	private final JLabel scoreLabel;
	private final JLabel timeLabel;

	/**
	 * Panel-level pause, separate from the clock's own pause; together with score mode it selects
	 * the score card.
	 */
	private boolean paused=false;
	/**
	 * The warning sound plays only while this is true.
	 */
	public boolean warnEnabled = false;

	private final BoardController model;
	private final GoClock clock;

	/** Name of the player which may be drawn with an outline. */
	private final ImagePanel nameView;

	/**
	 * Its initial delay is set by scheduleTick so that ticks land on whole seconds of remaining
	 * time.
	 */
	private final Timer ticker = new Timer(1000, new ActionListener() {
		public final void	actionPerformed(final ActionEvent event)
		{
			refreshClock();
		}
	});

	/** Whether the card panel is showing scores. */
	private boolean showingScore = false;

	/** Warning step computed at the last clock refresh. */
	private int lastWarnTime = Integer.MAX_VALUE;

	/** Color used to alert user that he is flagging. */
	private final static Color alertColor = new Color(255, 50, 50);

	/** Whether we're currently alerting the user. */
	private boolean alerting = false;

	/**
	 * At least one fraction digit, so a score of 7 shows as "7.0" and 6.5 as "6.5".
	 */
	public final static NumberFormat scoreFormat = createFormat();

	/** Audio clip used to warn user. */
	private static AudioClip warningClip = null;

	private final Listener clockListener = new Listener() {
		public final void	onEvent(final CacheKey event)
		{
			// Index 0 starts the ticker (scheduleTick ignores a running one) and index 1 stops it;
			// every event still refreshes the clock text.
			if (event.index == 0) {
				scheduleTick();
			} else if (event.index == 1) {
				ticker.stop();
			}
			refreshClock();
		}
	};

	private final Listener gameListener = new Listener() {
		public final void	onEvent(final CacheKey event)
		{
			// Refreshes when the card shown no longer matches the pause/score-mode state, or on
			// event index 1 or 4.
			if (showingScore!=
				(paused || model.isScoreMode()) ||
				event.index == 1 ||
				event.index == 4)
				refreshCards();
		}
	};

	public ClockPanel(int playerIndex, BoardController model, String name)
	{
		super();
		asComponent().setLayout(new BorderLayout());
		setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createBevelBorder(
					BevelBorder.RAISED),
				BorderFactory.createEmptyBorder(2, 2, 2, 2)));
		this.playerIndex = playerIndex;
		this.model  = model;
		clock = model.getClock(playerIndex);

		Font textFont = UIManager.getFont("Label.font"),
		     boldFont = textFont.deriveFont(Font.BOLD);
		 int textHeight = textFont.getSize();

		JPanel topPanel = new JPanel();
		topPanel.setLayout(new OverlayLayout(topPanel));
		nameView = new ImagePanel(-1, -1);
		topPanel.add(nameView);
		// Must come after nameView is created, since setName draws into it.
		setName(name);
		JPanel capsPanel = new JPanel(new GridLayout(1, 3, 0, 0));
		capsPanel.setOpaque(false);
		asComponent().add(BorderLayout.NORTH, topPanel);
		topPanel.add(capsPanel);
		topPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 2, 0));

		for (int i=0; i<3; ++i)
			capsPanel.add(new JLabel(new StoneIcon(playerIndex, i)));

		CompoundBorder b = BorderFactory.createCompoundBorder(
			BorderFactory.createBevelBorder(BevelBorder.LOWERED,
				getBackground().darker(), Color.black),
			BorderFactory.createEmptyBorder(2, 2, 2, 2));

		JPanel capPanel = new JPanel(new GridLayout(2, 1, 2, 2));
		// The badge is built with the opponent's index, while refreshCards fills its count from
		// model.getCaptured(playerIndex).
		capPanel.add(badge = new CountBadge(RankUtil.opponentOf(playerIndex)));
		badge.setFont(boldFont);

		JPanel timesPanel = new JPanel(new CardLayout());
		timeLabel = new JLabel("", SwingConstants.LEFT);
		timeLabel.setBorder(b);
		timeLabel.setFont(boldFont);
		timeLabel.setBackground(Color.black);
		timeLabel.setForeground(alertColor);
		timeLabel.setOpaque(true);
		// This card is added first, so the CardLayout shows it; each time text then gets its own
		// card keyed by that text.
		timesPanel.add("a", timeLabel);
		for(Iterator iter = model.getClock(playerIndex).getTimeTexts().iterator();
		     iter.hasNext();) {
			String s = (String)iter.next();
			JLabel label = new JLabel(s, SwingConstants.LEFT);
			label.setBorder(b);
			label.setFont(boldFont);
			timesPanel.add(s, label);
		}

		capPanel.add(timesPanel);
		JPanel scorePanel = new JPanel(new GridLayout(2, 1, 2, 2));
		scorePanel.add(new JLabel(Messages.getString(92)));
		scorePanel.add(scoreLabel = new JLabel("", SwingConstants.LEFT));
		scoreLabel.setFont(boldFont);
		scoreLabel.setBackground(Color.black);
		scoreLabel.setForeground(alertColor);
		scoreLabel.setBorder(b);
		scoreLabel.setOpaque(true);
		cardPanel = new JPanel(new CardLayout());
		asComponent().add(cardPanel);
		// refreshCards picks these with first and last, so this order must hold and no card may go
		// between them.
		cardPanel.add("caps", capPanel);
		cardPanel.add("score", scorePanel);
		((CardLayout) cardPanel.getLayout()).first(cardPanel);

		refreshClock();
		refreshCards();
	}

	public JComponent asComponent() {
		return this;
	}

	/** Shows the player's picture; the plain panel shows none. */
	public void populate(Player player, ClientSession session) {
	}

	private void refreshCards()
	{
		// Must match the test in gameListener, or that listener keeps seeing a mismatch.
		if (paused || model.isScoreMode()) {
			if (!showingScore) {
				showingScore = true;
				((CardLayout) cardPanel.getLayout()).last(cardPanel);
			}

			String s = scoreFormat.format(model.getScore(playerIndex));
			// Updates only on change, to avoid needless relayout.
			if (!s.equals(scoreLabel.getText()))
				scoreLabel.setText(s);
		} else {
			if (showingScore) {
				showingScore = false;
				((CardLayout) cardPanel.getLayout()).first(cardPanel);
			}
			badge.setCount(model.getCaptured(playerIndex));
			refreshClock();
		}
	}

	public final void addNotify()
	{
		clock.addListener(clockListener);
		model.addListener(gameListener);
		refreshCards();
		// A stopped or paused clock gets no ticks; it refreshes only through listener events.
		if (clock.running && !clock.paused)
			scheduleTick();
		super.addNotify();
	}

	public final void removeNotify()
	{
		clock.removeListener(clockListener);
		model.removeListener(gameListener);
		// Without this a detached panel would keep receiving timer ticks.
		ticker.stop();
		super.removeNotify();
	}

	public final void setClockPaused(boolean paused)
	{
		// Pauses the clock itself; setPaused only changes which card is shown.
		clock.setPaused(paused);
	}

	private void refreshClock()
	{
		int time = clock.getDisplaySeconds(),
		    warnTime;
		if (clock.hasTimeLeft()) {
			warnTime = time;
			// warnTime buckets the seconds: at 10 or below into odd steps (9 and 10 give 9, 7 and
			// 8 give 7), above 10 into tens (21 to 30 give 20). No time left gives
			// Integer.MAX_VALUE, so no warning follows.
			if (time > 0) {
				if (time <= 10)
					warnTime = ((time-1)&~ 1)+1;
				else
					warnTime = time-1-(time-1)%10;
			}
		} else
			warnTime = Integer.MAX_VALUE;
		// Bit 2 of the warn flag gates the sound and bit 1 the visual alert; the sound fires once
		// per bucket, when warnTime drops below the previous value.
		if ((getWarnFlag()&2) != 0 && Messages.isSoundEnabled() &&
		    warnEnabled &&
		    time <= getWarnThreshold(clock.getTimeSystem()) &&
		    warnTime < lastWarnTime) {
			// Loaded once on first need and shared by all panels.
			if (warningClip == null) {
				warningClip = Applet.newAudioClip(getClass().
				getClassLoader().getResource("org/igoweb/go/" +
				"swing/sounds/timeWarning.au"));
			}
			if (warningClip != null)
				warningClip.play();
		}
		// Stored even when no sound played, so one bucket never sounds twice.
		lastWarnTime = warnTime;
		// True only on odd seconds, so the label blinks every other tick; the threshold test is
		// strict here but inclusive for the sound.
		boolean alert = clock.running &&      // clock visibly running
				(time&1) != 0 &&      // odd
				clock.hasTimeLeft() &&// finite time left
				(getWarnFlag() & 1)!=0 &&
				time < getWarnThreshold(clock.getTimeSystem());
		// Colors are swapped only when the alert state changes.
		if (alert != alerting) {
			if ((alerting = alert)) {
				timeLabel.setForeground(Color.black);
				timeLabel.setBackground(Color.white);
			} else {
				timeLabel.setForeground(alertColor);
				timeLabel.setBackground(Color.black);
			}
		}
		timeLabel.setText(clock.getTimeText());
	}

	public final void setPaused(boolean paused)
	{
		if (paused != this.paused) {
			this.paused = paused;
			refreshCards();
		}
	}

	private static NumberFormat createFormat()
	{
		NumberFormat format = NumberFormat.getInstance();
		format.setMinimumFractionDigits(1);
		return format;
	}

	public static final int getWarnThreshold(final int timeSystem)
	{
		// Time system 2 uses its own setting with default 10; all others share one with default
		// 60.
		if (timeSystem == 2)
			return Settings.getInt("sAvT{V(q", 10);
		else
			return Settings.getInt("j8,>s**Q", 60);
	}

	public static final void setWarnThreshold(final int timeSystem,
				    		  final int threshold)
	{
		Settings.setInt(	timeSystem==2 ?
					"sAvT{V(q" : "j8,>s**Q",
					threshold);
	}

	public static final int getWarnFlag()
	{
		return Settings.getInt("Y&,g{0UU", 1);
	}

	public static final void setWarnFlag(final int flag)
	{
		Settings.setInt("Y&,g{0UU", flag);
	}

	private void scheduleTick()
	{
		// The delay is the fractional part of the remaining seconds in milliseconds, rounded up:
		// 12.3 s gives 300 ms; a whole number gives 0, replaced by 1000.
		if (!ticker.isRunning()) {
			double seconds;
			int ms;
			if ((ms = (int)Math.ceil(((seconds = clock.getRemainingSeconds()) -
				       Math.floor(seconds))*1000)) == 0)
				ms = 1000;
			ticker.setInitialDelay(ms);
			ticker.start();
		}
	}

	private static Image renderOutline(String text)
	{
		BufferedImage image, outImage;
		GlyphVector gv;
		int w, h;

		Font font = UIManager.getFont("Label.font").deriveFont(Font.BOLD);
		// Draws the text white on a gray image with a 2-pixel margin, then blurs it into an alpha
		// mask so the name carries a light halo.
		gv = font.createGlyphVector(new FontRenderContext(new AffineTransform(),
				true, false), text);
		Shape shape;
		Rectangle2D dim = (shape = gv.getOutline()).getBounds2D();
		// The sums of min and max bounds center the glyphs: offset 0.5*(w - (minX+maxX)) puts the
		// bounds' midpoint at w/2.
		double scaleX = dim.getMinX()+dim.getMaxX(),
			   scaleY = dim.getMinY()+dim.getMaxY();
		image = new BufferedImage(w = (int)Math.ceil(dim.getWidth()) + 4,
					  h = (int)Math.ceil(dim.getHeight())+ 4,
					  BufferedImage.TYPE_BYTE_GRAY);
		Graphics2D g = (Graphics2D)image.getGraphics();
		g.setColor(Color.white);
		g.drawGlyphVector(gv, (float)(0.5*(w - scaleX)),
				      (float)(0.5*(h - scaleY)));
		// One pixel smaller on each side, so the loops below never read outside the source image.
		outImage = new BufferedImage(w-2, h-2, BufferedImage.TYPE_INT_ARGB);
		for (int y=1; y<h-1; ++y) {
			for (int x=1; x<w-1; ++x) {
				int center = image.getRGB(x, y)&255;
				// The 3x3 weights add up to 24, so full coverage gives 24*255+2 = 6122.
				int value = center*4+2 +
		    		(image.getRGB(x-1, y-1)&255)*2 +
		    		(image.getRGB(x  , y-1)&255)*3 +
		    		(image.getRGB(x+1, y-1)&255)*2 +

		    		(image.getRGB(x-1, y  )&255)*3 +
		    		(image.getRGB(x+1, y  )&255)*3 +

		    		(image.getRGB(x-1, y+1)&255)*2 +
		    		(image.getRGB(x  , y+1)&255)*3 +
		    		(image.getRGB(x+1, y+1)&255)*2;
				// Glyph interior becomes dark and surrounding pixels light.
				int shade = 255 - center;

				// Blurred glyph coverage becomes the alpha channel
				outImage.setRGB(x-1, y-1,
					     ((value > 1020 ? 1020 : value&1020)<<22)|
					     (shade<<16)|(shade<<8)|shade);
			}
		}
		return outImage;
	}

	public final void setName(final String name)
	{
		// A null name leaves the previous image in place.
		if (name != null) {
			Image im = renderOutline(name);
			nameView.setImageSized(im, im.getWidth(null), im.getHeight(null));
		}
	}
}
