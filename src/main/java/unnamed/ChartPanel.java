/*
 * Paints a daily rating history: one `short` per day, ending today. Until `setValues` supplies
 * data, the first paint runs the loader once. `drawChart` draws a centred title and rank grid
 * lines every 100 points. It then draws a green line that breaks at missing days, plus month and
 * year axes, both laid out by `drawAxis` from the lists built while scanning the date range.
 */
package unnamed;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.text.DateFormatSymbols;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import javax.swing.JComponent;
import javax.swing.UIManager;

public final class ChartPanel extends JComponent {
	private short[] values = null;
	public final String title;
	private Runnable loader;

	public ChartPanel(String title, Runnable loader) {
		super();
		this.title = title;
		this.loader = loader;
	}

	public final void setValues(short[] values) {
		this.values = values;
		repaint();
	}

	/**
	 * The loader is dropped after one run so later repaints don't reload; with no values nothing
	 * else is drawn.
	 */
	public final void paint(Graphics g) {
		if (values == null) {
			if (loader != null) {
				loader.run();
				loader = null;
			}
			return;
		}
		g.setColor(UIManager.getColor("org.igoweb.stdBg"));
		g.fillRect(0, 0, getWidth(), getHeight());
		// Leaves a 4-pixel margin on each side, hence the sizes reduced by 8.
		g.translate(4, 4);
		g.setFont(UIManager.getFont("Label.font"));
		drawChart(
			g,
			getWidth() - 8,
			getHeight() - 8,
			values,
			Messages.getStrings(),
			Locale.getDefault(),
			title);
	}

	/**
	 * Treats `values[i]` as day i of the l days before now. `Short.MAX_VALUE` marks a missing day,
	 * and values below -3000 are clamped in the caller's array itself.
	 */
	public static final void drawChart(
		Graphics g,
		int w,
		int h,
		short[] values,
		String[] strings,
		Locale locale,
		String title) {
		int l = values.length;
		Graphics2D g2 = (Graphics2D) g;
		g2.setRenderingHint(
			RenderingHints.KEY_ANTIALIASING,
			RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setRenderingHint(
			RenderingHints.KEY_STROKE_CONTROL,
			RenderingHints.VALUE_STROKE_PURE);
		g2.setRenderingHint(
			RenderingHints.KEY_TEXT_ANTIALIASING,
			RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g2.setRenderingHint(
			RenderingHints.KEY_FRACTIONALMETRICS,
			RenderingHints.VALUE_FRACTIONALMETRICS_ON);
		Font baseFont = g2.getFont();

		Calendar calendar = Calendar.getInstance(locale);
		Calendar curDate = (Calendar) calendar.clone();
		curDate.add(Calendar.DAY_OF_YEAR, -l);
		MessageFormat form = new MessageFormat("");
		form.setLocale(locale);
		if (values.length > 1)
			form.applyPattern(strings[207]);
		else form.applyPattern(strings[208]);
		String str =
			form.format(new Object[] { title, curDate.getTime(), calendar.getTime()});
		Rectangle2D bnds = baseFont.getStringBounds(str, g2.getFontRenderContext());
		g2.setColor(Color.black);
		// Centres the title horizontally and puts its top at y=0 by offsetting by the bounds'
		// minimum y.
		g2.drawString(
			str,
			(float) (0.5 * (w - bnds.getWidth()) - bnds.getMinX()),
			-(float) (bnds.getMinY()));
		if (values.length <= 1) return;

		ArrayList monthDates = new ArrayList();
		ArrayList monthStrings = new ArrayList();
		ArrayList monthBounds = new ArrayList();
		ArrayList yearDates = new ArrayList();
		ArrayList yearStrings = new ArrayList();
		ArrayList yearBounds = new ArrayList();
		int oldYear = -1;
		// The range starts at hour 0, l days back; the cursor then moves to the first of that
		// month so ticks fall on month starts. A year entry is added at the first month and at
		// each year change.
		curDate.set(Calendar.HOUR_OF_DAY, 0);
		Date max = calendar.getTime();
		Date min = curDate.getTime();
		curDate.set(Calendar.DAY_OF_MONTH, 1);
		double tallest = 0;
		double descent = 0;
		DateFormatSymbols dateSymbols = new DateFormatSymbols(locale);
		while (curDate.getTime().compareTo(max) < 0) {
			monthDates.add(curDate.getTime());
			String label = dateSymbols.getShortMonths()[curDate.get(Calendar.MONTH)];
			monthStrings.add(label);
			bnds = baseFont.getStringBounds(label, g2.getFontRenderContext());
			monthBounds.add(bnds);
			if (bnds.getHeight() > tallest) tallest = bnds.getHeight();
			if (bnds.getMinY() < descent) descent = bnds.getMinY();
			if (curDate.get(Calendar.YEAR) != oldYear) {
				oldYear = curDate.get(Calendar.YEAR);
				yearDates.add(curDate.getTime());
				label = Integer.toString(oldYear);
				yearStrings.add(label);
				bnds = baseFont.getStringBounds(label, g2.getFontRenderContext());
				yearBounds.add(bnds);
				if (bnds.getHeight() > tallest) tallest = bnds.getHeight();
				if (bnds.getMinY() < descent) descent = bnds.getMinY();
			}
			curDate.add(Calendar.MONTH, 1);
		}
		// descent holds the most negative getMinY, so ascent is the tallest label ascent, used
		// as the baseline offset below the axis.
		double ascent = -descent;

		int lowRating = Integer.MAX_VALUE, highRating = Integer.MIN_VALUE;
		for (int i = 0; i < l; i++) {
			if (values[i] == Short.MAX_VALUE) continue;
			if (values[i] < -3000) values[i] = -3000;
			if (values[i] > highRating) highRating = values[i];
			if (values[i] < lowRating) lowRating = values[i];
		}
		// Avoids a zero range, then rounds outward to hundreds, e.g. 1234..1480 becomes 1200..1500
		// with four grid lines.
		if (lowRating == highRating) ++highRating;
		lowRating = (int) (100 * Math.floor(lowRating / 100.0));
		highRating = (int) (100 * Math.ceil(highRating / 100.0));
		double widest = 0;
		double tallestLeft = 0;
		String[] leftNames = new String[(highRating - lowRating) / 100 + 1];
		Rectangle2D[] leftBounds = new Rectangle2D[(highRating - lowRating) / 100 + 1];
		for (int i = lowRating, k = 0; i <= highRating; i += 100, k++) {
			// E.g. 0 gives 31 and -500 gives 26; rows whose value exceeds 39 get an empty label.
			int r = i / 100 + 30 + 1;
			leftNames[k] =
				r <= 39 ? RankUtil.formatRank(
					strings,
					locale,
					r) : "";
			leftBounds[k] =
				baseFont.getStringBounds(leftNames[k], g2.getFontRenderContext());
			if (leftBounds[k].getWidth() > widest) widest = leftBounds[k].getWidth();
			if (leftBounds[k].getHeight() > tallestLeft) tallestLeft = leftBounds[k].getHeight();
		}
		int leftAxisWidth = (int) Math.ceil(widest) + 2;
		int topAxisHeight = (int) Math.ceil(bnds.getHeight()) + 2;
		int clientWidth = w - leftAxisWidth;
		// Reserves two label rows below the plot, for months and years, plus 4 pixels.
		int clientHeight = h - topAxisHeight - (int) Math.ceil(tallest * 2) - 4;
		g2.fillRect(leftAxisWidth, topAxisHeight, clientWidth, clientHeight);
		if (l == 0) return;

		float dx = (clientWidth - 1f) / (l - 1);
		float x = leftAxisWidth + 0.5f;
		// `dy` is negative so higher ratings sit higher. `y` maps `highRating` to `topAxisHeight`
		// + 0.5 and `lowRating` to the bottom pixel, the 0.5 centring 1-pixel strokes on pixels.
		float dy = (clientHeight - 1f) / (lowRating - highRating);
		float y = topAxisHeight - highRating * dy + 0.5f;
		GeneralPath gridPath = new GeneralPath(GeneralPath.WIND_EVEN_ODD, l);
		BasicStroke basicStroke = new BasicStroke(1.0f);
		for (int i = lowRating, k = 0; i <= highRating; i += 100, k++) {
			gridPath.moveTo(x, i * dy + y);
			gridPath.lineTo(x + clientWidth - 1f, i * dy + y);
			// The label is right-aligned to the widest label and shifted by half its negative
			// min-y so it sits roughly centred on the grid line.
			g2.drawString(
				leftNames[k],
				(float) (widest - leftBounds[k].getMaxX()),
				(float) (i * dy + y - leftBounds[k].getMinY() * 0.5));
		}
		g2.setColor(new Color(.5f, .5f, .5f));
		g2.fill(basicStroke.createStrokedShape(gridPath));

		GeneralPath ratingPath = new GeneralPath(GeneralPath.WIND_EVEN_ODD, l);
		// Each run of known days is padded a quarter day on either side at its edge values. An
		// isolated day therefore shows as a half-day flat stub from i-0.25 to i+0.25.
		boolean inGap = true;
		ratingPath.moveTo(x, values[0] * dy + y);
		for (int i = 0; i < l; i++) {
			short v = values[i];
			if (v == Short.MAX_VALUE) {
				if (!inGap) {
					ratingPath.lineTo((i - .75f) * dx + x, values[i - 1] * dy + y);
					inGap = true;
				}
			} else if (inGap) {
				ratingPath.moveTo(
					(i == 0 ? x : (i - .25f) * dx + x),
					values[i] * dy + y);
				inGap = false;
			} else ratingPath.lineTo(i * dx + x, values[i] * dy + y);
		}
		// Needed when the final run began on the last day, where only a `moveTo` was issued.
		if (!inGap && l > 1) ratingPath.lineTo((l - 1) * dx + x, values[l - 1] * dy + y);
		g2.setColor(Color.green);
		g2.fill(basicStroke.createStrokedShape(ratingPath));

		g2.setColor(Color.black);
		// Month ticks sit directly under the plot; year labels go one row lower. Month ticks are
		// skipped where a year tick is drawn.
		drawAxis(
			g2,
			basicStroke,
			x,
			topAxisHeight + clientHeight - 0.5f,
			clientWidth - 1f,
			(float) (ascent + 2.5),
			(float) (tallest + 2.5),
			monthDates,
			monthStrings,
			monthBounds,
			yearDates,
			min.getTime(),
			max.getTime());
		drawAxis(
			g2,
			basicStroke,
			x,
			topAxisHeight + clientHeight - 0.5f,
			clientWidth - 1f,
			(float) (ascent + tallest + 4.5),
			(float) (tallest * 2 + 4.5),
			yearDates,
			yearStrings,
			yearBounds,
			null,
			min.getTime(),
			max.getTime());
		// The white frame is drawn last so it covers the plot edges.
		g2.setColor(Color.white);
		g2.fill(
			basicStroke.createStrokedShape(
				new Rectangle2D.Float(
					leftAxisWidth + 0.5f,
					topAxisHeight + 0.5f,
					clientWidth - 1f,
					clientHeight - 1f)));
	}

	/**
	 * Positions each date by its share of the epoch..eod span. Walks from the last date back so
	 * `lastX` holds the right neighbour. Entry 0 is drawn at `epoch`, because the first month
	 * start can precede the range; it gets no tick and its label only if it clears the neighbour
	 * by 3 pixels. Labels overrunning the right edge are skipped. A single date just gets a
	 * centred label.
	 */
	private static void drawAxis(
		Graphics2D g,
		BasicStroke basicStroke,
		float x,
		float y,
		float width,
		float descent,
		float clear,
		ArrayList dates,
		ArrayList labels,
		ArrayList labelBounds,
		ArrayList exclusiveDates,
		long epoch,
		long eod) {
		GeneralPath axis = new GeneralPath();
		if (dates.size() == 1) {
			Rectangle2D r = (Rectangle2D) labelBounds.get(0);
			g.drawString(
				(String) labels.get(0),
				(float) (x + 0.5 * (width - r.getWidth()) - r.getMinX()),
				descent + y);
			return;
		}
		int exclusiveIndex = 0;
		long exclusiveTime = 0;
		// Both lists are ascending, so a cursor walking `exclusiveDates` backwards in step matches
		// shared dates; with fewer than two entries the time stays 0 and matches nothing.
		if (exclusiveDates != null && exclusiveDates.size() > 1) {
			exclusiveIndex = exclusiveDates.size() - 1;
			exclusiveTime = ((Date) exclusiveDates.get(exclusiveIndex)).getTime();
		}
		float lastX = 0;
		for (int i = dates.size() - 1; i >= 0; i--) {
			Date d;
			if (i == 0) d = new Date(epoch);
			else d = (Date) dates.get(i);
			long at = d.getTime();
			float offset = (float) (at - epoch) / (eod - epoch) * width;
			if (exclusiveTime == at) {
				--exclusiveIndex;
				if (exclusiveIndex >= 0) exclusiveTime =
					((Date) exclusiveDates.get(exclusiveIndex)).getTime();
			} else if (i > 0) {
				axis.moveTo(x + offset, y);
				axis.lineTo(x + offset, y + clear);
			}
			Rectangle2D r = (Rectangle2D) labelBounds.get(i);
			if (x + offset + 2 + r.getMaxX() < x + width)
				if (i > 0 || (x + offset + 3 + r.getMaxX() < lastX))
					g.drawString((String) labels.get(i), x + offset + 2, descent + y);
			lastX = x + offset;
		}
		g.fill(basicStroke.createStrokedShape(axis));
	}
}
