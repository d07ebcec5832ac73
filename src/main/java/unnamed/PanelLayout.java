/*
 * Sizes and places four parts of a BaseWindow: the header, the board panel as a square below it,
 * the side panel to its right, and the footer. When there is more inner width than height (wide),
 * the footer sits under the side panel; otherwise it spans the full width under the board. The
 * measure methods store each part's size in the shared fields, and layoutChildren and computeSize
 * then read those fields, so a measure call must come just before them. A change of arrangement
 * reaches the window's layoutPanels before anything is placed.
 */
package unnamed;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

import javax.swing.JComponent;

/**
 * Layout manager placing a header, main area, side panel and footer,
 * switching between a wide and a tall arrangement
 */
public class PanelLayout implements LayoutManager
{
	private final BaseWindow window;
	private Dimension topDim, rightDim, mainDim, bottomDim;
	public boolean wide = true;
	/**
	 * Makes the first layout or size query call setWide even when the arrangement has not changed.
	 */
	private boolean metricsDirty = true;

	public PanelLayout(BaseWindow window) {this.window = window;}

	/** @see java.awt.LayoutManager#addLayoutComponent(String, Component) */
	public final void addLayoutComponent(String name, Component comp) {}

	/** @see java.awt.LayoutManager#removeLayoutComponent(Component) */
	public final void removeLayoutComponent(Component comp) {}

	/** @see java.awt.LayoutManager#layoutContainer(Container) */
	public final void layoutContainer(Container parent)
	{
		Dimension d = parent.getSize();
		Insets in = parent.getInsets();
		boolean newWide = isLandscape(d, in);
		// The window is told only when the arrangement flips, or on the first call.
		if (metricsDirty || newWide != wide)
			setWide(newWide);

		layoutChildren(parent, d, in);
	}

	public void layoutChildren(Container parent, Dimension d, Insets in)
	{
		// Must fit space of minimum size
		Dimension min = measurePreferred(wide, in);
		// Falls back to minimum sizes, which overwrite the fields; a container smaller than even
		// that is treated as the minimum size, so parts may extend past its edge.
		if (min.width > d.width || min.height > d.height) {
			min = measureMinimum(wide, in);
			if (min.width > d.width) d.width = min.width;
			if (min.height > d.height) d.height = min.height;
		}

		int availHeight = d.height - (in.top + (topDim.height + 2) +
			in.bottom);
		if (!wide)
			availHeight -= 2 + bottomDim.height;
		// In wide mode the footer shares the side column, so the wider of the two sets that
		// column's width.
		int sideWidth = rightDim.width;
		if (wide && bottomDim.width > sideWidth)
			sideWidth = bottomDim.width;
		// For example, wide, 800x600, no insets, header 20 high, side 200 wide: availHeight is 578
		// and availWidth is 598, so the board is a 578 square and the side panel starts at x 580,
		// 220 wide.
		int dimClientSquare, availWidth = d.width - (in.left + 2 + sideWidth + in.right);
		if ((dimClientSquare = min(availWidth, availHeight)) > availHeight)
			dimClientSquare = availHeight;
		// In tall mode the board area stays square, but it grows taller when the side panel would
		// reach below it, so the footer clears both.
		if (!wide && availHeight > dimClientSquare) {
			availHeight = dimClientSquare;
			if (dimClientSquare + topDim.height + 2 < rightDim.height)
				availHeight = rightDim.height - (topDim.height + 2);
		}
		window.header.setBounds(in.left, in.top, dimClientSquare, topDim.height);
		getMain().setBounds(in.left, in.top + topDim.height + 2,
			dimClientSquare, availHeight);
		int leftX = dimClientSquare + (in.left + 2);
		window.side.setBounds(leftX, in.top, d.width - (leftX + in.right),
			rightDim.height);
		if (wide)
			getFooter().setBounds(leftX, in.top + rightDim.height + 2,
				d.width - (leftX + in.right), d.height - (in.top +
				rightDim.height + 2 + in.bottom));
		else
			getFooter().setBounds(in.left, in.top + topDim.height +
				availHeight + 4, d.width - (in.left +
				in.right), d.height - (in.top + in.bottom +
				topDim.height + availHeight + 4));
	}

	public JComponent getFooter() {return window.getFooter();}
	public JComponent getMain() {return window.boardPanel;}

	/** @see java.awt.LayoutManager#minimumLayoutSize(Container) */
	public final Dimension minimumLayoutSize(Container parent)
	{
		if (metricsDirty) setWide(wide);
		return measureMinimum(wide, parent.getInsets());
	}

	public final Dimension measureMinimum(boolean wide, Insets insets)
	{
		topDim = window.header.getMinimumSize();
		rightDim = window.side.getMinimumSize();
		mainDim = getMain().getMinimumSize();
		bottomDim = getFooter().getMinimumSize();
		return computeSize(wide, insets);
	}

	/** @see java.awt.LayoutManager#preferredLayoutSize(Container) */
	public final Dimension preferredLayoutSize(Container parent)
	{
		if (metricsDirty) setWide(wide);
		return measurePreferred(wide, parent.getInsets());
	}

	public final Dimension measurePreferred(boolean wide, Insets insets)
	{
		topDim = window.header.getPreferredSize();
		rightDim = window.side.getPreferredSize();
		mainDim = getMain().getPreferredSize();
		bottomDim = getFooter().getPreferredSize();
		return computeSize(wide, insets);
	}

	private Dimension computeSize(boolean wide, Insets insets)
	{
		
		int lreq, req = mainDim.width;
		if ((lreq = topDim.width) > req) req = lreq;
		int vreq = topDim.height + 2 + mainDim.height;

		int sidereq = rightDim.width;
		if (wide) {
			if (bottomDim.width > sidereq) sidereq = bottomDim.width;
			if ((lreq = rightDim.height + 2 + bottomDim.height) > vreq)
				vreq = lreq;
		}
		else
			vreq += 2 + bottomDim.height;

		// Width is the left column, a 2-pixel gap and the side column; each stack of parts also
		// has 2-pixel gaps between them.
		return new Dimension(insets.left + req + 2 + sidereq +
			insets.right, insets.top + vreq + insets.bottom);
	}

	private boolean isLandscape(Dimension d, Insets in)
	{
		// Equal width and height counts as tall.
		if (d.width - (in.left + in.right) >
			d.height - (in.top + in.bottom))
			return true;
		else
			return false;
	}

	/** Set the arrangement and pass it on to the window */
	public void setWide(boolean newWide)
	{
		metricsDirty = false;
		wide = newWide;
		window.layoutPanels(newWide);
	}

	/** A convenience method that returns the minimum of two values */
	public int min(int a, int b)
	{
		if (b < a) a = b;
		return a;
	}
}
