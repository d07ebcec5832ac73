/*
 * A JPanel with a BorderLayout and the application border whose preferred and minimum widths are
 * fixed at 10 while heights come from the layout.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JPanel;

public final class NarrowPanel extends JPanel {
	public NarrowPanel() {
		super(new BorderLayout());
		AppFrame.applyBorder(this);
	}

	public final Dimension getPreferredSize() {
		Dimension p = super.getPreferredSize();
		p.width = 10;
		return p;
	}
	
	public final Dimension getMinimumSize() {
		Dimension m = super.getMinimumSize();
		m.width = 10;
		return m;
	}
}
