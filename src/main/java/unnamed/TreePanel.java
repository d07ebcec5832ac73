/*
 * Draws a game tree as a grid of node buttons, acting as its own layout manager and as a
 * Scrollable view. A map from each game node to its layout record (column, row, connector span and
 * line) is filled by refreshLayout, whose recursion places each chain of first children along one
 * row. Tree events add or remove buttons and then recompute; actual positioning runs later on the
 * event thread in layoutContainer, which then asks to scroll the current node into view. Changes
 * to one settings key clear every button's cached state and repaint.
 */
package unnamed;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.awt.geom.GeneralPath;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public final class TreePanel extends JPanel implements LayoutManager,
    Listener, Scrollable, PropertyChangeListener
{
    private GameTree treeModel;

    /**
     * Deepest column and largest 1-based row from the last recompute; they drive
     * preferredLayoutSize.
     */
    private int maxDepth = 0;
    private int maxBreadth = 0;
    private final HashMap nodes = new HashMap();
    private ActionListener actionListener = null;
    /**
     * These flags coalesce requests: at most one queued layout and one queued scroll at a time,
     * and no scroll while a relayout is still pending.
     */
    private boolean scrollPending = false;
    private boolean relayoutNeeded = true;
    private boolean layoutQueued = false;
    private JPopupMenu popupMenu = null;

    public TreePanel(GameTree treeModel) {
	this.setOpaque(false);
	this.treeModel = treeModel;
	treeModel.addListener(this);
	setLayout(this);
	for (GameNode.NodeIterator i = treeModel.nodeIterator(); i.hasNext(); ) {
	    // Buttons start with no action listener; setActionListener supplies one later to every
	    // button.
	    NodeButton nodeButton = new NodeButton(i.nextNode(), null);
	    nodeButton.popupMenu = popupMenu;
	    nodes.put(nodeButton.node, new NodeInfo(nodeButton));
	    super.add(nodeButton);
	}
	refreshLayout();
    }

    public final void setActionListener(ActionListener listener) {
	if (actionListener == listener)
	    return;
	actionListener = listener;
	for (int i = 0; i < getComponentCount(); i++) {
	    Component c = getComponent(i);
	    if (c instanceof NodeButton)
		((NodeButton)c).setActionListener(actionListener);
	}
    }

    public final Dimension getMinimumSize() {
	Dimension d = super.getMinimumSize();
	Insets insets = getInsets();
	// A cell is three times the font size, for example 36 pixels with a 12-point font; the panel
	// is never smaller than one cell plus insets.
	int bSize = getFont().getSize() * 3;
	if (d.width < bSize + insets.left + insets.right)
	    d.width = bSize + insets.left + insets.right;
	if (d.height < bSize + insets.top + insets.bottom)
	    d.height = bSize + insets.top + insets.bottom;
	return d;
    }

    public final Dimension getPreferredSize() {
	return getMinimumSize();
    }

    /**
     * Index 4 adds a button for the node in extra, index 7 removes the subtree rooted at extra,
     * index 5 only recomputes, and index 6 only scrolls to the current node.
     */
    public final void onEvent(CacheKey ev) {
	switch (ev.index) {
	  case 5:
	    relayoutNeeded = true;
	    refreshLayout();
	    break;
	  case 4:
	    relayoutNeeded = true;
	    GameNode newNode = (GameNode)ev.extra;
	    NodeButton nodeButton = new NodeButton(newNode, actionListener);
	    nodeButton.popupMenu = popupMenu;
	    nodes.put(nodeButton.node, new NodeInfo(nodeButton));
	    super.add(nodeButton);
	    refreshLayout();
	    break;
	  case 7:
	    relayoutNeeded = true;
	    for (GameNode.NodeIterator i =
		new GameNode.NodeIterator((GameNode)ev.extra); i.hasNext(); )
	    {
		removeNode(i.nextNode());
	    }
	    refreshLayout();
	    break;
	  case 6:
	    scheduleScrollToFocus();
	}
    }

/*
 * This removes a single node from the tree.
 */
    private void removeNode(GameNode node) {
	NodeInfo nodeInfo = (NodeInfo)nodes.remove(node);
	if (nodeInfo != null) {
	    // The connector line is a separate child component, so it must be removed along with the
	    // button.
	    remove(nodeInfo.button);
	    if (nodeInfo.line != null)
		remove(nodeInfo.line);
	}
    }

    private void scrollToFocus() {
	scrollPending = false;
	NodeInfo ni = getNodeInfo(treeModel.current);
	Rectangle cellPos = ni.button.getBounds();
	// Widens the current button's bounds to a 3 by 3 cell block centred on it, clipped to the
	// panel; for example (100,50,40,40) becomes (60,10,120,120).
	cellPos.x -= cellPos.width;
	cellPos.y -= cellPos.height;
	cellPos.width *= 3;
	cellPos.height *= 3;
	if (cellPos.x < 0) {
	    cellPos.width += cellPos.x;
	    cellPos.x = 0;
	}
	if (cellPos.y < 0) {
	    cellPos.height += cellPos.y;
	    cellPos.y = 0;
	}
	Dimension hostSize = getSize();
	if (cellPos.x + cellPos.width > hostSize.width)
	    cellPos.width = hostSize.width - cellPos.x;
	if (cellPos.y + cellPos.height > hostSize.height)
	    cellPos.height = hostSize.height - cellPos.y;
	scrollRectToVisible(cellPos);
    }

    private void scheduleLayout() {
	if (layoutQueued)
	    return;
	layoutQueued = true;
	SwingUtilities.invokeLater(new Runnable() {
	    public final void run() { layoutContainer(TreePanel.this); }
	} );
    }

    private void scheduleScrollToFocus() {
	// While a relayout is pending the scroll is skipped, since layoutContainer requests it again
	// once positions are final.
	if (!scrollPending && !relayoutNeeded) {
	    scrollPending = true;
	    SwingUtilities.invokeLater(new Runnable() {
		public final void run() { scrollToFocusNow(TreePanel.this); }
	    } );
	}
    }

    public final void layoutContainer(Container target) {
	layoutQueued = false;
	int bSize = getFont().getSize() * 3;
	Insets i = getInsets();
	// Each button is 2 pixels larger on each side than its cell; with a 36-pixel cell and zero
	// insets, depth 2 row 1 gives bounds (76,40,40,40).
	int xPos = i.left + bSize / 6;
	int yPos = i.top + bSize / 6;
	for (int ii = 0; ii < getComponentCount(); ii++) {
	    Component child = getComponent(ii);
	    if (!(child instanceof NodeButton))
		continue;
	    NodeInfo ni = getNodeInfo(((NodeButton)child).node);
	    child.setBounds(xPos + ni.depth * bSize - 2, yPos + ni.row * bSize - 2,
		bSize + 4, bSize + 4);
	    if (ni.line != null) {
		// A connector sits in the parent's column and runs span cells up from the node's own row.
		ni.line.setBounds(xPos + (ni.depth - 1) * bSize,
			yPos + (ni.row - ni.span) * bSize,
			bSize, bSize * ni.span);
	    }
	}
	if (relayoutNeeded) {
	    relayoutNeeded = false;
	    scheduleScrollToFocus();
	}
    }

/*
 * Create the layout from scratch.
 */
    private void refreshLayout() {
	scheduleLayout();
	int oldMaxDepth = maxDepth;
	int oldMaxBreadth = maxBreadth;
	maxDepth = 0;
	maxBreadth = 0;
	GameNode root = treeModel.root;
	// yCoords holds one slot per depth; depth never exceeds the number of buttons, which is at
	// most the component count.
	layoutSubtree(root, -1, 0, new int[getComponentCount()]);
/*
 * If the screen's size has changed, we need to ask it to shrink or grow.
 */
	if ((oldMaxDepth != maxDepth
          || oldMaxBreadth != maxBreadth)
	  && getParent() != null)
	{
	    ((JComponent)getParent()).revalidate();
	}
    }

/*
 * Lays out the subtree rooted at node. The chain of first children shares
 * one row; the other children are laid out recursively below it. yCoords
 * holds, for each depth, the first row that is still free.
 */
    private void layoutSubtree(GameNode node, int parentDepth, int yPos,
	int[] yCoords)
    {
	// answer ends as the lowest 1-based row where every node of the first-child chain fits, and
	// mLeft as the largest extra drop needed. For example a root with children A and B puts the
	// root and A on row 0 and lays B out from position 1, giving it row 1 in column 1.
	int answer = yPos;
	int mLeft = 0;
	GameNode m = node;
	int depth = parentDepth + 1;
	for (;;) {
	    if (yCoords[depth] + 1 > answer)
		answer = yCoords[depth] + 1;
	    int gap = answer - yPos - (depth - parentDepth);
	    if (gap > mLeft)
		mLeft = gap;
	    if (m.childCount() <= 0)
		break;
	    m = m.getChild(0);
	    depth++;
	}
	if (answer > maxBreadth)
	    maxBreadth = answer;
	if (depth > maxDepth)
	    maxDepth = depth;
	getFont().getSize();
	// Walks back up the chain from its deepest node, so nodes below the branch point step
	// diagonally from yPos down to row answer.
	for (;;) {
	    int nodePos = yPos + mLeft + (depth - parentDepth);
	    if (nodePos > answer)
		nodePos = answer;
	    int mPos;
	    if (m == node)
	        mPos = yPos;
	    else
		if ((mPos = yPos + mLeft + (depth - 1 - parentDepth))
		    > answer)
	    {
		mPos = answer;
	    }
	    NodeInfo nodeInfo = getNodeInfo(m);
	    NodeButton nodeButton = nodeInfo.button;
	    yCoords[depth] = nodePos;
	    // Other children are laid out after this node claims yCoords[depth], so they start below
	    // it.
	    for (int ii = 1; ii < m.childCount(); ii++) {
		layoutSubtree(m.getChild(ii), depth, nodePos, yCoords);
	    }
	    nodeInfo.depth = depth;
	    nodeInfo.row = nodePos - 1;
	    if (depth > 0) {
		// span counts rows the connector crosses beyond a single diagonal step; zero or less needs
		// no line component.
		nodeInfo.span = nodePos - mPos - 1;
		nodeButton.updateLines(nodePos - mPos,
		    getNodeInfo(m.parent).button);
	    }
	    else
		nodeButton.updateLines(-1, null);
	    if (nodeInfo.span <= 0) {
		if (nodeInfo.line != null) {
		    remove(nodeInfo.line);
		    nodeInfo.line = null;
		}
	    }
	    else if (nodeInfo.line == null) {
		nodeInfo.line = new Component() {
/*
 * Paint directly instead of letting update(...) clear the component first.
 */
		    public final void update(Graphics g) { paint(g); }

		    public final void paint(Graphics g) {
			Graphics2D g2 = (Graphics2D)g;
			g2.setColor(Color.black);
			g2.setStroke(new BasicStroke(2));
			GeneralPath p = new GeneralPath();
			Dimension lineSize = getSize();
			g2.translate(2, 2);
			lineSize.width -= 4;
			lineSize.height -= 4;
			// The line runs straight down the column centre, then diagonally to the bottom right
			// corner; for a 36 by 72 line it goes from (16,0) to (16,52) to (32,68) after the
			// 2-pixel inset.
			float corner = lineSize.width * .5f;
			p.moveTo(corner, 0);
			p.lineTo(corner, lineSize.height - corner);
			p.lineTo(lineSize.width, lineSize.height);
			g2.draw(p);
		    }
		};
		super.add(nodeInfo.line);
	    }
	    depth--;
	    if (m == node) {
		// Reserves the parent column down to this node's row so later siblings do not sit where
		// its connector is drawn.
		if (mLeft > 0 && depth >= 0)
		    yCoords[depth] = nodePos - 1;
		break;
	    }
	    m = m.parent;
	}
    }

    public final void removeLayoutComponent(Component comp) { }

    public final Dimension preferredLayoutSize(Container parent) {
	Insets i = getInsets();
	int cSize = getFont().getSize();
	// Multiplying by 3 and dividing by 3 cancels, so width is (maxDepth*3+4) times the font size;
	// maxDepth 2 at 12 points gives 120 plus insets.
	return new Dimension((maxDepth * 3 + 4) * cSize * 3 / 3
	    + i.left + i.right,
	    (maxBreadth * 3 + 1) * cSize * 3 / 3
	    + i.top + i.bottom);
    }

    public final Dimension minimumLayoutSize(Container parent) {
	return preferredLayoutSize(parent);
    }

    public final void addLayoutComponent(String name, Component comp) { }

    public final Dimension getPreferredScrollableViewportSize() {
	int bSize = getFont().getSize() * 3;
	return new Dimension(bSize, bSize);
    }

    public final int getScrollableUnitIncrement(Rectangle visibleRect,
      int orientation, int direction)
    {
	return getFont().getSize() * 3;
    }

    public final int getScrollableBlockIncrement(Rectangle visibleRect,
	int orientation, int direction)
    {
	// A block scroll moves by one full visible extent, while a unit scroll moves one cell.
	if (orientation == SwingConstants.VERTICAL)
	    return visibleRect.height;
	else
	    return visibleRect.width;
    }

    /**
     * Not tracking the viewport lets scroll bars appear when the tree outgrows it.
     */
    public final boolean getScrollableTracksViewportWidth() { return false; }

    public final boolean getScrollableTracksViewportHeight() { return false; }

    public final boolean isFocusTraversable() { return false; }

    public final boolean isManagingFocus() { return true; }

    private final NodeInfo getNodeInfo(GameNode node) {
	return (NodeInfo)nodes.get(node);
    }

    public final void removeNotify() {
	// The settings listeners are static, so the panel registers only while displayable and does
	// not stay referenced after removal.
	Settings.removeListener("d][N'B&\"", this);
	super.removeNotify();
    }

    public final void addNotify() {
	Settings.addListener("d][N'B&\"", this);
	super.addNotify();
    }

    public final void propertyChange(PropertyChangeEvent ev) {
	for (int ii = 0; ii < getComponentCount(); ii++) {
	    Component component = getComponent(ii);
	    if (component instanceof NodeButton)
		((NodeButton)component).clearCache();
	}
	repaint();
    }

    public static final void scrollToFocusNow(TreePanel caller) {
	caller.scrollToFocus();
    }

    private static final class NodeInfo {
	/**
	 * Column in the grid.
	 */
	public int depth;
	/**
	 * Zero-based row, one less than the position used inside layoutSubtree.
	 */
	public int row;
	public int span;
	/**
	 * Connector drawn when span is positive, otherwise null.
	 */
	public Component line;
	public final NodeButton button;

	NodeInfo(NodeButton button) {
	    this.button = button;
	}
    };

}
