/*
 * Paints a filled symbol as a Swing icon whose width and height both equal the UIManager font
 * height. Each paint builds one GeneralPath for the chosen kind: 0 to 3 are arrows, 4 a square, 5
 * a diamond and 6 two vertical bars. Any other kind throws when painted.
 */
package unnamed;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.GeneralPath;

import javax.swing.Icon;
import javax.swing.UIManager;

public final class SymbolIcon implements Icon
{
	private final int kind;

	/**
	 * @param kind which symbol to draw, 0 to 6
	 */
	public SymbolIcon(int kind)
	{
		this.kind = kind;
	}

	public final int getIconHeight()
	{
		return UIManager.getInt("org.igoweb.fontH");
	}

	public final int getIconWidth()
	{
		return UIManager.getInt("org.igoweb.fontH");
	}

	public final void paintIcon(Component c, Graphics g2d, int x, int y)
	{
		// Works on a copy of the Graphics so the color and antialiasing set here stay off the
		// caller's context; dispose at the end frees the copy.
		Graphics2D g = (Graphics2D) g2d.create();
		if (c.isEnabled())
			g.setColor(c.getForeground());
		else
			g.setColor(UIManager.getColor("org.igoweb.stdBg").darker());
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);
		
		float x1 = x;
		final float y1 = y;
		final float size = UIManager.getInt("org.igoweb.fontH");
		GeneralPath path = new GeneralPath(GeneralPath.WIND_NON_ZERO, 8);
		// horizontal extent of one arrow; negative points it left
		float width = size * 0.5f;
		// Kinds 0 to 3 only shift the start x and choose the direction here; their arrows are
		// traced after the switch. For kind 1 with size 16, x1 is x+12 and width is -8, so the
		// left-pointing tip lands at x+4.
		switch (kind)
		{
		case 0:
			x1 += size;
			width = -width;
			break;
		case 1:
			x1 += size * 0.75f;
			width = -width;
			break;
		case 2:
			x1 += size * 0.25f;
			break;
		case 3:
			break;
		case 4:
			path.moveTo(x1 + size * 0.25f, y1 + size * 0.25f);
			path.lineTo(x1 + size * 0.75f, y1 + size * 0.25f);
			path.lineTo(x1 + size * 0.75f, y1 + size * 0.75f);
			path.lineTo(x1 + size * 0.25f, y1 + size * 0.75f);
			break;
		case 5:
			path.moveTo(x1 + width, y1 + size * 0.2f);
			path.lineTo(x1 + size * 0.8f, y1 + width);
			path.lineTo(x1 + width, y1 + size * 0.8f);
			path.lineTo(x1 + size * 0.2f, y1 + width);
			break;
		case 6:
			// two vertical bars
			path.moveTo(x1, y1);
			path.lineTo(x1 + size * 0.33333334f, y1);
			path.lineTo(x1 + size * 0.33333334f, y1 + size);
			path.lineTo(x1, y1 + size);
			path.closePath();
			path.moveTo(x1 + size * 0.6666667f, y1);
			path.lineTo(x1 + size, y1);
			path.lineTo(x1 + size, y1 + size);
			path.lineTo(x1 + size * 0.6666667f, y1 + size);
			break;
		default:
			throw new IllegalArgumentException();
		}
		if (kind < 4)
		{
			path.moveTo(x1, y1);
			path.lineTo(x1 + width, y1 + size * 0.5f);
			// For kinds 0 and 3 the second arrow's tip lands at x1 + 2*width, the opposite edge of
			// the square.
			if (kind == 0 || kind == 3)
			{
				// second arrow
				path.lineTo(x1 + width, y1);
				path.lineTo(x1 + width * 2.0f, y1 + size * 0.5f);
				path.lineTo(x1 + width, y1 + size);
				path.lineTo(x1 + width, y1 + size * 0.5f);
			}
			path.lineTo(x1, y1 + size);
		}
		// Closes the last subpath; kind 6 already closed its first bar inside the switch.
		path.closePath();
		g.fill(path);
		g.dispose();
	}
}
