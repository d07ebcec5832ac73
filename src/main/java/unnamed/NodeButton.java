package unnamed;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;

import javax.swing.JPopupMenu;

/**
 * Node button - shows the state of a single game node and draws the lines
 * that connect it to the other node buttons.
 */
public final class NodeButton extends Component implements MouseListener, Listener {

	/**
	 * Node button line bits - the lines drawn from the center of this button:
	 * to the right, to the bottom right corner and straight down.
	 * 
	 * @see #updateLines(int, NodeButton)
	 */
	private static final int LINE_RIGHT = 1, LINE_DIAGONAL = 2,
			LINE_DOWN = 4;

	/**
	 * Node button direction - the incoming line: 2 from the left, 1 from the
	 * top left corner, 0 none.
	 * 
	 * @see #updateLines(int, NodeButton)
	 */
	private int direction;

	/**
	 * Node button value - the move number of the node. Cached from node.
	 */
	private int value = -1;

	/**
	 * Node button line mask - which lines should be drawn for node. Uses the
	 * <code>LINE_*</code> fields.
	 * 
	 * @see #LINE_RIGHT
	 * @see #LINE_DIAGONAL
	 * @see #LINE_DOWN
	 */
	private int lineMask;

	/**
	 * Node button pending line mask. See <code>lineMask</code>.
	 * 
	 * @see #lineMask
	 */
	private int pendingMask;

	/**
	 * Node button node kind. Cached from node, 2 if the node has none.
	 */
	private int kind;

	/**
	 * Node button enabled state. Cached from node.
	 */
	private boolean enabled;

	/**
	 * Node button highlight - cached from the node's marked state.
	 */
	private boolean highlighted;

	/**
	 * Node button current state - cached from the node's selected state.
	 */
	private boolean current;

	/**
	 * Node button press state - set if this button is being pressed.
	 */
	private boolean pressed = false;

	/**
	 * Node button hover state - set if the "pointer" is over this button.
	 */
	private boolean hovered = false;

	/**
	 * Node button label renderer - created again whenever the label size
	 * changes.
	 */
	private DigitFont labelRenderer = null;

	/**
	 * Node button label style - the digit font's default.
	 */
	private int style = DigitFont.shapeFor(0);

	/**
	 * Node button node - the node whose state this node button reflects.
	 */
	public final GameNode node;

	/**
	 * Node button action listener - the object that will be told when the node
	 * button is clicked. If this is <code>null</code>, the node button does
	 * not listen to the mouse.
	 */
	private ActionListener listener = null;

	/**
	 * Node button popup menu - the popup menu to associate with the button. It
	 * is used whenever a popup trigger is activated.
	 */
	public JPopupMenu popupMenu = null;

	/**
	 * Node button constructor - creates a node button for a particular node.
	 * Whenever this node button is added to the screen, it will be added to the
	 * node's list (and removed from it as well).
	 */
	public NodeButton(GameNode node, ActionListener listener) {
		this.node = node;
		setActionListener(listener);
	}

	/**
	 * Re-reads the node's state into the cached fields and repaints only if at least one of them
	 * changed, so repeated events with no change cost no repaint.
	 */
	public final void onEvent(CacheKey event) {
		boolean dirty = false;

		// Rebuild state cache
		int cacheKind = 2;
		{
			NodeProperty np;

			// A node without a property of type 14 keeps kind 2, which paint treats as "no label".
			if ((np = node.getProperty(14)) != null)
				cacheKind = np.getValue();
		}
		if (cacheKind != kind) {
			kind = cacheKind;
			dirty = true;
		}

		// Rebuild current state
		boolean cacheCurrent = node.isSelected();
		if (cacheCurrent != current) {
			current = cacheCurrent;
			dirty = true;
		}

		// Rebuild enabled state
		boolean cacheEnabled = node.active;
		if (cacheEnabled != enabled) {
			enabled = cacheEnabled;
			dirty = true;
		}

		// Rebuild highlight state
		boolean cacheHighlighted = node.marked;
		if (cacheHighlighted != highlighted) {
			highlighted = cacheHighlighted;
			dirty = true;
		}

		// Rebuild value
		int cacheValue;

		// The move number is only re-read while the node has a kind and is not current. A current
		// button shows no number, so its cached value may be stale until it stops being current.
		if (kind != 2 && current == false
				&& (cacheValue = node.moveNumber) != value) {
			value = cacheValue;
			dirty = true;
		}

		if (dirty)
			repaint();
	}

	public final void paint(Graphics g) {
		Graphics2D g2 = (Graphics2D) g;
		int size = getSize().width;
		// Leaves a 2 pixel margin on every side: a 40 pixel wide button draws into a 36 by 36
		// square starting at (2, 2).
		g2.translate(2, 2);
		size -= 4;

		// Draw background if hovered
		if (pressed && hovered) {
			g2.setColor(Color.red.brighter());
			g2.fill3DRect(0, 0, size, size, false);
		} else if (highlighted) {
			g2.setColor(Color.red);
			g2.fill3DRect(0, 0, size, size, true);
		} else if (hovered) {
			g2.setColor(Color.gray);
			g2.fill3DRect(0, 0, size, size, true);
		}

		// Build line set
		g2.setColor(Color.black);
		g2.setStroke(new BasicStroke(2));
		GeneralPath linePath = new GeneralPath();
		// Center of the drawing square, e.g. 18 for a size of 36.
		float mid = (float) size / (float) 2;

		switch (direction) {
		case 2:
			linePath.moveTo(0, mid);
			linePath.lineTo(mid, mid);
			break;
		case 1:
			// (-2, -2) is the component's own top left corner after the translate. An outgoing
			// diagonal ends at (size + 2, size + 2), the parent's bottom right corner, so the two
			// segments meet.
			linePath.moveTo(-2, -2);
			linePath.lineTo(mid, mid);
			break;
		default:
			linePath.moveTo(mid, mid);
			break;
		}
		// After each outgoing line the path goes back to the center, so the next line also starts
		// there.
		if ((lineMask & LINE_RIGHT) != 0) {
			linePath.lineTo(size, mid);
			linePath.moveTo(mid, mid);
		}
		if ((lineMask & LINE_DIAGONAL) != 0) {
			linePath.lineTo(size + 2, size + 2);
			linePath.moveTo(mid, mid);
		}
		if ((lineMask & LINE_DOWN) != 0) {
			linePath.lineTo(mid, size);
		}

		// Set font size according to button size
		int inset = size / 6;
		// The label circle is inset by a sixth of the size on each side, e.g. size 36 gives
		// inset 6 and fitSize 24.
		int fitSize = size - 2 * inset;

		// The renderer is rebuilt only when the fitted size changes, or after clearCache.
		if ((labelRenderer == null) || (labelRenderer.size != fitSize))
			labelRenderer = DigitFont.forSize(fitSize);

		int labelMode = 0;
		if (!enabled)
			labelMode |= 128;
		String label = null;

		// Draw the button
		if (current) {
			labelMode |= 4;
		} else if (kind != 2) {
			labelMode |= 2;
			label = " " + Integer.toString(value) + " ";
		}

		// Keep the lines out of the label circle if needed
		{
			Shape clip = g2.getClip();

			// Disabled buttons with a kind have the circle cut out of the clip so the lines stop
			// at its edge. The old clip is put back before the label is drawn.
			if ((!enabled) && (kind != 2)) {
				Area clipping = new Area(clip);
				clipping.subtract(new Area(new Ellipse2D.Double(inset,
						inset, fitSize, fitSize)));
				g2.setClip(clipping);
			}

			// Draw line set
			g2.draw(linePath);

			// Draw button
			g2.setClip(clip);
		}
		// Moves the origin to the top left corner of the label circle.
		g2.translate(inset, inset);
		labelRenderer.draw(g2, kind, labelMode, style, label, 0);
	}

	/**
	 * Sets the incoming line of this button from its row offset to
	 * <code>parentButton</code> (negative for none) and adds the matching
	 * outgoing line to that button.
	 */
	public final void updateLines(int rowOffset, NodeButton parentButton) {
		// Lines that other buttons added to pendingMask since this button's last call become
		// visible from this call on, and pendingMask starts empty again. Offset 0 gives an
		// incoming line from the left, 1 a diagonal, more than 1 a line down. A negative offset
		// leaves parentButton untouched, so it may then be null. Otherwise it must not be null.
		int newDirection = 0;
		boolean dirty = lineMask != pendingMask;

		// Take over the pending line mask
		lineMask = pendingMask;
		pendingMask = 0;
		if (rowOffset == 0) {
			newDirection = 2;
			parentButton.pendingMask |= LINE_RIGHT;
		} else if (rowOffset > 0) {
			newDirection = 1;
			if (rowOffset == 1)
				parentButton.pendingMask |= LINE_DIAGONAL;
			else
				parentButton.pendingMask |= LINE_DOWN;
		}
		dirty |= (direction != newDirection);
		direction = newDirection;

		// Redraw each button if needed
		if (dirty) {
			repaint();
			if (parentButton != null)
				parentButton.repaint();
		}
	}

	public final void mouseClicked(MouseEvent e) {
	}

	public final void mousePressed(MouseEvent e) {
		if (pressed)
			return;
		// The popup trigger is checked on both press and release, because the platform may report
		// it on either one. On press it does not enter the pressed state.
		if (popupMenu != null && e.isPopupTrigger()) {
			popupMenu.show(this, e.getX(), e.getY());
			return;
		}
		pressed = true;
		repaint();
	}

	public final void mouseReleased(MouseEvent e) {
		if (!pressed)
			return;
		pressed = false;

		if (popupMenu != null && e.isPopupTrigger())
			popupMenu.show(this, e.getX(), e.getY());
		else
		// Did button get un-hovered since click?
		if (hovered && listener != null)
			listener.actionPerformed(new ActionEvent(node,
					ActionEvent.ACTION_PERFORMED, ""));

		repaint();
	}

	public final void mouseEntered(MouseEvent e) {
		if (hovered)
			return;
		hovered = true;
		repaint();
	}

	public final void mouseExited(MouseEvent e) {
		if (!hovered)
			return;
		hovered = false;
		repaint();
	}

	public final void setActionListener(ActionListener al) {
		if (listener == al)
			return;

		// The mouse listener is only added or removed when switching between null and non-null.
		// Hover and press are cleared so no stale highlight stays after the switch.
		boolean dirty = (listener == null) != (al == null);

		listener = al;

		if (dirty) {
			// Reset listener
			if (listener == null)
				removeMouseListener(this);
			else
				addMouseListener(this);

			if (hovered || pressed) {
				hovered = false;
				pressed = false;
				repaint();
			}
		}
	}

	public final void removeNotify() {
		node.removeListener(this);
		super.removeNotify();
	}

	/**
	 * Registers with the node only while displayed, and fills the cache before the first paint.
	 */
	public final void addNotify() {
		node.addListener(this);
		onEvent(null);
		super.addNotify();
	}

	/**
	 * Forces the label renderer to be rebuilt on the next paint.
	 */
	public final void clearCache() {
		labelRenderer = null;
	}

}
