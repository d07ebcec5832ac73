/*
 * Paints one `Game` per list row and sets its tooltip. `getListCellRendererComponent` stores the
 * game in `item` and builds the tooltip; the following `paint` draws from that field. A row shows
 * an optional room column 8 font heights wide, a type label, player names, then size, handicap,
 * result and move counts.
 */
package unnamed;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.UIManager;

public final class ItemListRenderer extends JComponent
	implements ListCellRenderer {
	private static final int TEACHING_TEXT = 626;
	private static final int PRIVATE_TEXT = 473;
	private final ClientSession resolver;
	private final boolean showDetails;
	private final Font labelFont, boldFont;
	private Game item = null;

	public ItemListRenderer(ClientSession resolver, boolean showDetails) {
		this.resolver = resolver;
		this.showDetails = showDetails;
		labelFont = UIManager.getFont("Label.font");
		boldFont = labelFont.deriveFont(Font.BOLD);
	}

	// ListCellRenderer Interface
	public final Component getListCellRendererComponent(
		JList l,
		Object val,
		int i,
		boolean isSel,
		boolean hasFocus) {
		item = (Game) val;
		// Highlights the list's `currentValue` rather than using `isSel`, so the list must be a
		// `ListPane.SelectableList`.
		setBackground(
			UIManager.getColor(
				((ListPane.SelectableList) l).currentValue() == item
					? "org.igoweb.selTextBg"
					: "org.igoweb.inputBg"));
		if (item == null) {
			setToolTipText(null);
			return this;
		}
		StringBuffer tip =
			new StringBuffer(Messages.getString(210 + item.gameType));
		if (item.isTeaching())
			tip.append('\n').append(Messages.getString(627));
		if (item.isPrivate)
			tip.append('\n').append(Messages.getString(579));
		if (item.hasTimeWarning())
			tip.append('\n').append(Messages.getString(628));
		String str;
		if (!item.hasHandicap
			&& (str = item.gameName) != null
			&& str.length() > 0)
			tip.append('\n').append(str);
		GameRoom g;
		if (showDetails && (g = resolver.lookupRoom(item)) != null) {
			str = g.name;
			tip.append('\n').append(str);
		}
		setToolTipText(HtmlEscaper.escape(tip.toString(), false, true));
		return this;
	}

	public final void paint(Graphics g) {
		if (item == null) return;
		g.setColor(getBackground());
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setColor(
			item.isForfeited()
				? UIManager.getColor("org.igoweb.stdBg").darker()
				: UIManager.getColor("Label.foreground"));
		int xs = 2, ys = g.getFontMetrics().getAscent();
		int fontH = UIManager.getInt("org.igoweb.fontH");
		int stoneSize = NodeCellRenderer.cellHeight(false);
		// Rows whose game has `hasHandicap` false narrow each name column to two thirds.
		if (showDetails && !item.hasHandicap) stoneSize = stoneSize * 2 / 3;

		// Now actually draw everything.
		String str =
			Messages.getString(item.isTeaching()
				? TEACHING_TEXT
				: item.isPrivate ? PRIVATE_TEXT : 658 + item.gameType);
		if (item.hasHandicap)
			g.setFont(labelFont);
		else g.setFont(boldFont);
		GameRoom g1;
		if (showDetails) {
			if ((g1 = resolver.lookupRoom(item)) != null) {
				g.drawString(
					bV.clipText(g1.name, g, fontH * 8),
					2,
					ys);
			}
			xs += fontH * 8;
		}
		String blackName = null, whiteName = null;
		// With `hasHandicap`, type 0 shows one name and type 1 shows a three-name string clipped
		// to two columns. Other types fill both columns. Otherwise there is one name, wrapped by
		// message 596 for guests.
		if (item.hasHandicap)
			if (item.gameType == 0)
				whiteName = item.getPlayerColor(2).getName();
			else if (item.gameType == 1)
				whiteName =
					bV.clipText(
						Messages.formatArgs(
							204,
							new Object[] {
								item.getColor(2).getName(),
								item.getColor(1).name,
								item.getColor(0).name }),
						g,
						stoneSize * 2);
			else {
				whiteName = item.getPlayerColor(1).getName();
				blackName = item.getPlayerColor(0).getName();
			}
		else {
			Player pi;
			whiteName = (pi = item.getPlayerColor(2)).getName();
			if (pi.isGuest()) whiteName = Messages.formatObject(596, whiteName);
		}

		// Print player names.
		g.drawString(str, xs, ys);
		// The label column is one font height wide and each name column `stoneSize` wide.
		xs += fontH;
		g.drawString(whiteName, xs, ys);
		xs += stoneSize;
		if (blackName != null) g.drawString(blackName, xs, ys);
		xs += stoneSize;

		// Print game stats
		Object[] args =
			new Object[] {
				new Integer(item.rules.size),
				new Integer(item.hasHandicap ? item.rules.handicap : 0) };
		if (item.hasHandicap) {
			g.drawString(Messages.formatArgs(205, args), xs, ys);
			xs += fontH * 11 / 2;

			// A result is formatted only for types above 2, otherwise "-"; without a result, a
			// move number is shown once it is positive.
			if (item.hasResult())
				g.drawString(
					item.gameType > 2
						? GameRecord.formatResult(item.getScore())
						: "-",
					xs,
					ys);
			else if (item.getCurrentMoveNumber() > 0)
				g.drawString(
					Messages.formatInt(425, item.getCurrentMoveNumber()),
					xs,
					ys);
			xs += 5 * fontH;
			g.drawString(Messages.formatInt(443, item.moveCount), xs, ys);
		} else if (item.gameName == null || item.gameName.length() == 0)
			g.drawString(Messages.formatArgs(205, args), xs, ys);
		else {
			args[1] = item.gameName;
			g.drawString(Messages.formatArgs(442, args), xs, ys);
		}
	}

	/**
	 * One font height tall and 2 + 18 font heights wide; the preferred size is the same.
	 */
	public final Dimension getMinimumSize() {
		int fontH = UIManager.getInt("org.igoweb.fontH");
		return new Dimension(2 + fontH * 18, fontH);
	}

	public final Dimension getPreferredSize() {
		return getMinimumSize();
	}
}
