/*
 * Paints a square title-bar button icon whose size follows the UIManager integer
 * "org.igoweb.fontH". Kind 0 draws an X, kind 1 draws two overlapping outlined boxes, and any
 * other kind draws an empty path. The colour comes from "Label.foreground" when the component is
 * enabled, otherwise from a darkened "org.igoweb.stdBg". All drawing goes to a copy of the
 * Graphics, and the stroke and antialiasing hint are restored before the copy is disposed.
 */
package unnamed;

import java.awt.BasicStroke;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.geom.GeneralPath;

import javax.swing.Icon;
import javax.swing.UIManager;

/**
 * An icon to use for buttons in a window title bar.
 */
public final class WindowButtonIcon implements Icon
{
	/** Which kind of icon: 0 close, 1 restore */
	private final int kind;

	public WindowButtonIcon(int k) {kind = k;}

	/** @see Icon#getIconHeight() */
	public final int getIconHeight()
	{
		return UIManager.getInt("org.igoweb.fontH");
	}

	/** @see Icon#getIconWidth() */
	public final int getIconWidth()
	{
		return UIManager.getInt("org.igoweb.fontH");
	}


	/** @see Icon#paintIcon(Component, Graphics, int, int) */
	public final void
	paintIcon(Component c, Graphics g, int x, int y)
	{
		Graphics2D g2 = (Graphics2D)g.create();

		g2.setColor(c.isEnabled()?UIManager.getColor("Label.foreground"):
			UIManager.getColor("org.igoweb.stdBg").darker());

		Object old = g2.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
			RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
			RenderingHints.VALUE_ANTIALIAS_ON);

		// The shape fills 80% of the font height with a 12.5% inset. Example: fontH 20 gives
		// bounds 16 and left = x + 2, so the shape spans x+2 to x+18.
		float bounds = UIManager.getInt("org.igoweb.fontH") * .8f;
		float left = x + bounds * .125f;
		float top = y + bounds * .125f;
		GeneralPath gp = new GeneralPath(GeneralPath.WIND_NON_ZERO, 8);
		Stroke oldStroke = g2.getStroke();

		if (kind == 0) {
			// Close
			float stroke = bounds * .2f;
			g2.setStroke(new BasicStroke(stroke));
			// Pulls each diagonal's ends inward by half the stroke width times root two, so the
			// thick strokes stay inside the bounds square. Example: bounds 16 gives stroke 3.2 and
			// offset about 2.26.
			float offset = stroke * ((float)Math.sqrt(2.0) * .5f);
			gp.moveTo(left + offset, top + offset);
			gp.lineTo(left + bounds - offset, top + bounds - offset);
			gp.moveTo(left + offset, top+bounds - offset);
			gp.lineTo(left + bounds - offset, top + offset);
		}
		else if (kind == 1) {
			// Restore
			float stroke = bounds * .05f;
			// The line width is twice the inset, so each outer edge lands on the bounds.
			g2.setStroke(new BasicStroke(stroke * 2));
			gp.moveTo(left + stroke, top + stroke);
			gp.lineTo(left + .75f * bounds, top + stroke);
			gp.lineTo(left + .75f * bounds, top + .75f * bounds);
			gp.lineTo(left + stroke, top + .75f * bounds);
			gp.lineTo(left + stroke, top + stroke);

			// Draws only the visible part of the rear box, from the front box's bottom edge round
			// to its right edge, so it reads as lying behind.
			gp.moveTo(left + .25f * bounds, top + .75f * bounds);
			gp.lineTo(left + .25f * bounds, top + bounds - stroke);
			gp.lineTo(left + bounds - stroke, top + bounds - stroke);
			gp.lineTo(left + bounds - stroke, top + .25f * bounds);
			gp.lineTo(left + .75f * bounds, top + .25f * bounds);
		}
		g2.draw(gp);
		g2.setStroke(oldStroke);

		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, old);
		g2.dispose();
	}
}
