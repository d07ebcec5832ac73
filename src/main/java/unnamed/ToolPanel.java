/*
 * Owns the tool menu and the window layout of a board view. initMenu builds eight radio items, and
 * selecting one calls applyMode. applyMode records toolIndex, refreshes the menu icon and tooltip,
 * installs a new ToolModeHandler on the board and notifies listeners; selectTool reaches the same
 * path from code. The handler calls back into markGroup, addLabel, addNumber and labelMoveNumber.
 * init builds the tree panel and a corner button, then calls relayout, which rebuilds the window's
 * children around a BoardSplitPane chosen by layoutMode. Listeners on the tree, the board state
 * and the window keep the icons, the toolbar and tree selection in step.
 */
package unnamed;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultButtonModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.KeyStroke;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;

public final class ToolPanel extends EventSource
{
	/**
	* The index to the current tool, or -1 if no tool is selected.
	*/
	public int toolIndex = -1;

	/**
	 * Negative values (-1, -2) are narrow layouts and 0 to 2 are wide ones; each group is stored
	 * under its own Settings key, and relayout swaps between the two stored values when the width
	 * class changes.
	 */
	private int layoutMode = Settings.getInt("@zXY!iI_W*", -1);
	final BaseWindow view;
	final GameTree tree;
	final BoardController state;
	final BoardPanel boardPanel;
	private JScrollPane scrollPane;
	private TreePanel treePanel;
	private BoardSplitPane splitPane;
	/**
	 * The last divider location seen in layout mode 0, or -1 in other modes; a change schedules a
	 * revalidate.
	 */
	private int dividerPos;
	/**
	 * The open label text dialog, if any; the tool 6 path disposes it before opening another.
	 */
	TextInputDialog dialog = null;
	/**
	 * Shared by all instances and built once. Entry i+1 belongs to menu item i, and the entries
	 * selected by state.mode supply the tool 0 icon.
	 */
	private static Icon[] toolIcons;
	private JRadioButtonMenuItem[] menuItems;
	private final JMenu toolMenu = new JMenu(Messages.getString(104));
	/**
	 * Set only while relayout runs, so calls that arrive during a rebuild, including those through
	 * BoardLayout.setWide, are ignored.
	 */
	private boolean relayouting = false;

	/**
	* Creates a new instance.
	* @param view the parent window
	*/
	public ToolPanel(BaseWindow view)
	{
		this.view = view;
		boardPanel = view.boardPanel;
		state = view.boardState;
		tree = view.tree;
		// This listener is registered before initMenu can run, so stoneListener checks for a null
		// menuItems.
		tree.addListener(stoneListener);
	}

	/**
	* Initializes the menu.
	* @param extraItems an array of menu items to add; null entries become
	* separators
	*/
	public final void initMenu(JComponent[] extraItems)
	{
		// The eight tools map to menu items 0 to 7, keys F1 to F8, message keys 107 to 114 and
		// toolIcons 1 to 8.
		menuItems = new JRadioButtonMenuItem[8];
		toolMenu.setHorizontalTextPosition(JMenuItem.LEFT);

		if (toolIcons == null)
		{
			Icon mark = new StoneIcon(0, 0);
			toolIcons = new Icon[] {
				mark,
				new StoneIcon(1, 4),
				loadIcon("tool1.png", mark.getIconWidth()),
				loadIcon("tool2.png", mark.getIconWidth()),
				new StoneIcon(0, 0, 4, null),
				new StoneIcon(0, 0, 8, null),
				new StoneIcon(0, 0, 16, null),
				new StoneIcon(0, 0, 2,
				Messages.getString(80).substring(0, 1)),
				new StoneIcon(0, 0, 2, Integer.toString(1)),
			};
		}

		updateIcon();
		ButtonGroup group = new ButtonGroup();
		for (int i = 0; i < 8; i++)
		{
			// Each message is split on '|': the first token is the label and the rest become
			// tooltip lines through buildTooltip.
			StringTokenizer tk = new StringTokenizer(Messages.getString(107 + i), "|");
			JRadioButtonMenuItem item = new JRadioButtonMenuItem(tk.nextToken());
			menuItems[i] = item;
			item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F1 + i, 0));
			item.setSelected(false);
			item.setIcon(toolIcons[i + 1]);
			// Items 1 and 2 keep the look and feel's default disabled icon; all others show the
			// same icon when disabled.
			if (i != 1 && i != 2)
				item.setDisabledIcon(toolIcons[i + 1]);
			item.setHorizontalTextPosition(JMenuItem.RIGHT);
			item.setToolTipText(buildTooltip(tk));
			group.add(item);
			toolMenu.add(item);
			final int tool = i;
			// Only SELECTED events call applyMode, so the deselect event fired for the previous
			// item changes nothing.
			item.addItemListener(new ItemListener()
				{
					public final void itemStateChanged(ItemEvent e)
					{
						if (e.getStateChange() == ItemEvent.SELECTED)
							applyMode(tool);
					}
				});
		}

		if (extraItems != null)
		{
			// Extra items join the radio group and get accelerators only while they form a leading
			// run of radio items; the first null or non-radio item ends that run. The key follows
			// from the array index: extraItems[0] gets F9 and extraItems[1] gets F10.
			boolean items = true;
			for (int i = 0; i < extraItems.length; i++)
			{
				if (extraItems[i] == null)
				{
					toolMenu.addSeparator();
					items = false;
				}
				else
				{
					if (items)
					{
						if (extraItems[i] instanceof JRadioButtonMenuItem)
						{
							JRadioButtonMenuItem item = (JRadioButtonMenuItem)extraItems[i];
							group.add(item);
							item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F1 +
								i + 8, 0));
						}
						else
							items = false;
					}
					toolMenu.add(extraItems[i]);
				}
			}
		}
		JMenuBar bar = new JMenuBar();
		bar.add(toolMenu);
		bar.setBorder(null);
		view.header.add("Before", bar);
		// Registering moveListener and calling it once with null sets the tool 0 icon from the
		// current state.mode.
		state.addListener(moveListener);
		moveListener.onEvent(null);
		// Starts with the no-tool handler, whose hoverState returns 2 for every point.
		boardPanel.setController(new ToolModeHandler(this, -1));
	}

	/**
	* Selects a menu item as being the current tool.
	* @param i the index or -1 to deselect all items
	*/
	public final void selectTool(int i)
	{
		// Without a menu only the mode is applied. Passing -1 clears the selection through the
		// group of the selected item, which leaves no radio item selected.
		if (menuItems != null)
		{
			if (i == -1)
			{
				if (toolIndex != -1)
					((DefaultButtonModel)menuItems[toolIndex].getModel()).getGroup().clearSelection();
			}
			else
				menuItems[i].setSelected(true);
		}
		applyMode(i);
	}

	/**
	 * A repeat of the current tool returns at once, so the item listener and selectTool can both
	 * call this. Tool 2 hides the toolbar and pauses both side clocks, and any other tool unpauses
	 * them. With -1 the tooltip comes from message 106.
	 */
	private void applyMode(int tool)
	{
		if (toolIndex == tool)
			return;
		toolIndex = tool;
		updateIcon();
		toolMenu.setToolTipText(buildTooltip(new StringTokenizer(Messages.getString(107 +
			toolIndex), "|")));
		if (tool == 2)
			view.setToolbarVisible(false);
		boardPanel.setController(new ToolModeHandler(this, toolIndex));
		view.getSideItem(0).setClockPaused(tool == 2);
		view.getSideItem(1).setClockPaused(tool == 2);
		// Listeners get event index 0 with the new tool index.
		notifyStateWithValue(0, new Integer(toolIndex));
	}

	/**
	 * The arrow stands alone when no tool is selected or the icons are not built yet. Otherwise it
	 * is paired with the tool's icon: toolIcons[state.mode] for tool 0, and toolIcons[i+1] for any
	 * other tool i.
	 */
	private void updateIcon()
	{
		SymbolIcon arrow = new SymbolIcon(2);
		toolMenu.setIcon(toolIndex == -1 || toolIcons == null ? arrow :
			new IconPair(toolIcons[toolIndex == 0 ? state.mode :
			toolIndex + 1], arrow));
	}

	/**
	 * Scales the image to a width-by-width square so it matches the stone icons passed in by
	 * initMenu.
	 */
	private ImageIcon loadIcon(String name, int width)
	{
		return new ImageIcon(bV.
			loadImage("org/igoweb/go/swing/images/" + name).
			getScaledInstance(width, width, Image.SCALE_SMOOTH));
	}

	/**
	 * Joins the tokens left in tokens with line breaks; "A|B|C" after one nextToken gives
	 * "<html><p>B<br>C</p></html>".
	 */
	private String buildTooltip(StringTokenizer tokens)
	{
		StringBuffer buf = new StringBuffer("<html><p>");
		// At least one token must remain, since nextToken throws NoSuchElementException otherwise.
		for (;;)
		{
			buf.append(tokens.nextToken());
			if (!tokens.hasMoreTokens())
				break;
			buf.append("<br>");
		}
		buf.append("</p></html>");
		return buf.toString();
	}

	/**
	* Marks the stones connected to a point as dead or alive.
	* @param point the point to mark
	* @param dead if true mark as dead
	* @return true if any modification occurred
	*/
	public final boolean markGroup(BoardPoint point, boolean dead)
	{
		// Collects type 23 changes for the clicked stones and then applies them to the node and to
		// the view. With INVALID both lists stay empty: applyChanges still runs and the method
		// returns false.
		GameNode node = tree.current;
		ArrayList addition = new ArrayList();
		ArrayList removal = new ArrayList();
		if (point != BoardPoint.INVALID)
		{
			int color = state.getColor(point);
			// Skip if the point is empty or already in the requested state
			if (color == 2 ||
				(node.findProperty(23, point) != null) == dead)
				return false;
			HashSet deadSet = new HashSet();
			for (Iterator i = node.propertyIterator(); i.hasNext(); )
			{
				NodeProperty prop = (NodeProperty)i.next();
				if (prop.type == 23)
					deadSet.add(prop.getPoint());
			}
			// The mask 1 << opponentOf(color) and the current dead set go to reachableIterator; of
			// the points it yields, only those of the clicked colour are changed.
			for (Iterator i = state.reachableIterator(point, 1 <<
				RankUtil.opponentOf(color), deadSet); i.hasNext(); )
			{
				BoardPoint p = (BoardPoint)i.next();
				if (state.getColor(p) == color)
				{
					NodeProperty prop = new NodeProperty(23, p);
					if (dead)
					{
						if (!deadSet.contains(p))
							addition.add(prop);
					}
					else if (deadSet.contains(p))
						removal.add(prop);
				}
			}
		}
		// The node is changed before the view is told, with removals reported before additions.
		node.applyChanges(state, addition, removal);
		for (Iterator i = removal.iterator(); i.hasNext(); )
			view.removeProperty(node, (NodeProperty)i.next());
		for (Iterator i = addition.iterator(); i.hasNext(); )
			view.addProperty(node, (NodeProperty)i.next());
		return !(addition.isEmpty() && removal.isEmpty());
	}

	private final Listener boardListener = new Listener()
		{
			// On window event 1 the tree panel forwards node selections only while the window is
			// wide.
			public final void onEvent(CacheKey event)
			{
				switch (event.index)
				{
					case 1:
						if (treePanel != null)
							treePanel.setActionListener(view.wide ? selectionListener : null);
						break;
				}
			}
		};

	private final ActionListener selectionListener = new ActionListener()
		{
			public final void actionPerformed(ActionEvent e)
			{
				view.setCurrentNode((GameNode)e.getSource());
			}
		};

	private final Listener stoneListener = new Listener()
		{
			public final void onEvent(CacheKey event)
			{
				// On tree event 6 with tool 2 active: if the current node has no type 22 property
				// and tool 0 is enabled, or there is no menu, tool 0 is chosen; otherwise the
				// toolbar is hidden.
				if (toolIndex == 2 && event.index == 6)
				{
					if (tree.current.getProperty(22) == null &&
						(menuItems == null || menuItems[0].isEnabled()))
						selectTool(0);
					else
						view.setToolbarVisible(false);
				}
			}
		};

	private final Listener moveListener = new Listener()
		{
			// Starts at 2, so the first call, made with a null event, sets the icon unless
			// state.mode is already 2; the event is never read.
			public int lastMode = 2;

			public final void onEvent(CacheKey event)
			{
				int mode = state.mode;
				if (mode != lastMode)
				{
					lastMode = mode;
					if (menuItems != null)
					{
						menuItems[0].setIcon(toolIcons[mode]);
						if (toolIndex == 0)
							updateIcon();
					}
				}
			}
		};

	void addLabel(BoardPoint point)
	{
		HashSet has = collectLabels();
		// Picks the first character not yet shown: if the first two are in use, the third is added.
		String labels = Messages.getString(80);
		for (int i = 0; i < labels.length(); i++)
		{
			String next = labels.substring(i, i + 1);
			if (!has.contains(next))
			{
				view.addProperty(new NodeProperty(19, point, next));
				return;
			}
		}
		// When every character of message 80 is already on the board, a dialog reports it and
		// nothing is added.
		new MessageDialog3(Messages.getString(83),
			view);
	}

	void addNumber(BoardPoint point)
	{
		HashSet has = collectLabels();
		// Tries 1, 2, 3 and so on and adds the first number not on the board, so labels 1 and 3
		// give 2. The loop ends because collectLabels returns a finite set.
		for (int i = 0; ; )
		{
			String next = Integer.toString(++i);
			if (!has.contains(next))
			{
				view.addProperty(new NodeProperty(19, point, next));
				return;
			}
		}
	}

	/**
	 * Gathers the text of every cell whose value has bit 2 set; tools 6 and 7 use the same bit to
	 * spot an existing label.
	 */
	private HashSet collectLabels()
	{
		HashSet has = new HashSet();
		for (Iterator j = state.pointIterator(); j.hasNext(); )
		{
			BoardPoint next = (BoardPoint)j.next();
			if ((boardPanel.getCellValue(next) & 2) != 0)
				has.add(boardPanel.getCellText(next));
		}
		return has;
	}

	/**
	 * Searches the current node and then its activeChild chain for a type 14 property at the
	 * point, and labels the point with that node's moveNumber. Numbers from 100 up keep only the
	 * last two digits, padded to two: 105 gives "05", 123 gives "23", and 99 stays "99". If no
	 * match is found, a dialog appears instead.
	 */
	void labelMoveNumber(BoardPoint point)
	{
		for (GameNode p = tree.current; p != null; p = p.activeChild)
		{
			for (Iterator i = p.propertyIterator(); i.hasNext(); )
			{
				NodeProperty prop = (NodeProperty)i.next();
				if (prop.type == 14 && prop.getPoint().equals(point))
				{
					String value;
					if((p.moveNumber) < 100)
						value = Integer.toString(p.moveNumber);
					else if((p.moveNumber % 100) < 10)
						value = "0" + Integer.toString(p.moveNumber % 100);
					else
						value = Integer.toString(p.moveNumber%100);
					view.addProperty(new NodeProperty(19, point, value));
					return;
				}
				i.hasNext();
			}
		}
		new MessageDialog3(Messages.getString(84),
			view);
	}

	/**
	* Initializes the panel to its initial state.
	*/
	public final void init()
	{
		// scrollPane must exist before relayout, which places it into the split pane.
		scrollPane = new JScrollPane(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
			JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
		treePanel = new TreePanel(tree);
		scrollPane.setViewport(new TiledViewport());
		scrollPane.setViewportView(treePanel);
		view.setLayout(new BoardLayout());
		treePanel.setActionListener(view.wide ? selectionListener : null);
		state.addListener(moveListener);
		moveListener.onEvent(null);
		view.addListener(boardListener);
		JButton button = new JButton(new SymbolIcon(5));
		button.setToolTipText(Messages.getString(105));
		button.addActionListener(new ActionListener()
			{
				public final void actionPerformed(ActionEvent e)
				{
					if (layoutMode >= 0)
					{
						// Wide layouts cycle 0, 1, 2, then back to 0, and each step is stored
						// under the wide key.
						layoutMode = (layoutMode + 1) % 3;
						relayout(true);
						Settings.setInt("Zu<BcY/d", layoutMode);
					}
					else
					{
						// Switches between -1 and -2
						layoutMode ^= 1;
						relayout(false);
						Settings.setInt("@zXY!iI_W*", layoutMode);
					}
					view.invalidate();
					RepaintManager.currentManager(view).addInvalidComponent(view);
				}
			});
		scrollPane.setCorner(JScrollPane.LOWER_RIGHT_CORNER, button);
		relayout(((BoardLayout)view.getLayout()).wide);
	}

	/**
	 * Re-adds the four standard children and swaps layoutMode between the stored wide and narrow
	 * values when the width class changed. It then builds a split pane for the mode and adds it
	 * last. For example, going wide with layoutMode -2 saves -2 under the narrow key and loads the
	 * wide value, which defaults to 1.
	 */
	private void relayout(boolean wide)
	{
		// Ignore re-entrant calls.
		if (relayouting)
			return;
		relayouting = true;
		try
		{
			view.removeAll();
			view.add(view.header);
			view.add(view.side);
			view.add(boardPanel);
			view.add(view.getFooter());
			if (wide)
			{
				if (layoutMode < 0)
				{
					Settings.setInt("@zXY!iI_W*", layoutMode);
					layoutMode = Settings.getInt("Zu<BcY/d", 1);
				}
			}
			else
			{
				if (layoutMode >= 0)
				{
					Settings.setInt("Zu<BcY/d", layoutMode);
					layoutMode = Settings.getInt("@zXY!iI_W*", -1);
				}
			}
			// Negative modes put the tree first, the others put it last.
			switch (layoutMode)
			{
				case -2:
				case -1:
					boardPanel.setBorder(null);
					splitPane = new BoardSplitPane(layoutMode == -2 ?
						JSplitPane.HORIZONTAL_SPLIT : JSplitPane.VERTICAL_SPLIT,
						scrollPane, view.getFooter(), true);
					// A component has only one parent, so the split pane's children leave the
					// window; re-adding boardPanel moves it to the end.
					view.add(boardPanel);
					break;
				case 0:
					boardPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 2, 0));
					splitPane = new BoardSplitPane(JSplitPane.VERTICAL_SPLIT, boardPanel,
						scrollPane, false);
					view.add(view.getFooter());
					break;
				case 1:
					boardPanel.setBorder(null);
					splitPane = new BoardSplitPane(JSplitPane.VERTICAL_SPLIT,
						view.getFooter(), scrollPane, false);
					view.add(boardPanel);
					break;
				case 2:
					boardPanel.setBorder(null);
					// Adding the four components to top removes them from the window, so splitPane
					// ends as the window's only child, which layoutChildren stretches over the
					// whole area in mode 2.
					JPanel top = new JPanel(view.getLayout());
					top.setBorder(BorderFactory.createEmptyBorder(0, 0, 2, 0));
					top.setOpaque(false);
					top.add(view.header);
					top.add(view.side);
					top.add(boardPanel);
					top.add(view.getFooter());
					splitPane = new BoardSplitPane(JSplitPane.VERTICAL_SPLIT,
						top, scrollPane, false);
					break;
			}
			view.add(splitPane);
			view.invalidate();
			RepaintManager.currentManager(view).addInvalidComponent(view);
		}
		finally
		{
			relayouting = false;
		}
	}

	/**
	* Gets the menu item that matches a tool.
	* @param tool the tool index
	* @return the menu item
	*/
	public final JMenuItem getMenuItem(int tool)
	{
		// Only valid after initMenu; before that menuItems is null.
		return menuItems[tool];
	}

	/**
	* Updates the divider position
	*/
	private void updateDividerPos()
	{
		// Runs on every divider move; only mode 0 tracks it, because there min reads the divider
		// location as the board minimum.
		if (layoutMode == 0)
		{
			int dp = splitPane.getDividerLocation();
			if (dp != dividerPos)
			{
				dividerPos = dp;
				((BoardLayout)view.getLayout()).scheduleRevalidate();
			}
		}
		else
			dividerPos = -1;
	}

	/**
	* A layout manager that places the components according to the layout
	* mode.
	*/
	private final class BoardLayout extends PanelLayout implements Runnable
	{
		private boolean pending = false;

		public BoardLayout()
		{
			super(view);
		}

		/**
		 * In mode 2 the window sizes only its first child to fill the insets, and top's children
		 * go to the superclass. In other modes the window uses the superclass, and other parents
		 * are left alone. Each superclass layout clears pending.
		 */
		public final void layoutChildren(Container parent,
			Dimension size, Insets border)
		{
			if (parent == view)
			{
				if (layoutMode == 2)
				{
					Component main = parent.getComponent(0);
					main.setBounds(border.left, border.top, size.width -
						(border.left + border.right), size.height -
						(border.top + border.bottom));
				}
				else
				{
					pending = false;
					super.layoutChildren(parent, size, border);
				}
			}
			else if (layoutMode == 2)
			{
				pending = false;
				super.layoutChildren(parent, size, border);
			}
		}

		/**
		 * Mode 0 reports the split pane as the main component; modes 1 and below report it as the
		 * footer.
		 */
		public final JComponent getMain()
		{
			if (layoutMode == 0)
				return splitPane;
			else
				return boardPanel;
		}

		public final JComponent getFooter()
		{
			if (layoutMode != 1 && layoutMode >= 0)
				return view.getFooter();
			else
				return splitPane;
		}

		public final void setWide(boolean wide)
		{
			relayout(wide);
			super.setWide(wide);
		}

		public final int min(int barW, int boardMin)
		{
			// In mode 0 the board minimum is the divider location, raised to the boardPanel's minimum
			// width if smaller.
			if (treePanel != null && layoutMode == 0)
			{
				boardMin = splitPane.getDividerLocation();
				if (boardMin < boardPanel.getMinimumSize().width)
					boardMin = boardPanel.getMinimumSize().width;
			}
			return super.min(barW, boardMin);
		}

		/**
		* Schedules a revalidate of the window.
		*/
		public final void scheduleRevalidate()
		{
			// pending merges requests: only the first call before the next layout invalidates the
			// window and queues run; layoutChildren clears the flag.
			if (!pending)
			{
				pending = true;
				view.invalidate();
				RepaintManager.currentManager(view).addInvalidComponent(view);
				SwingUtilities.invokeLater(this);
			}
		}

		public final void run()
		{
			// Invalidates again only if no layout has cleared pending since then.
			if (pending)
			{
				view.invalidate();
				RepaintManager.currentManager(view).addInvalidComponent(view);
			}
		}
	}

	private final class BoardSplitPane extends JSplitPane
	{
		private final boolean boardFirst;
		private boolean firstPaint = true;

		public BoardSplitPane(int orientation, Component first, Component second,
			boolean boardFirst)
		{
			super(orientation, true, first, second);
			this.boardFirst = boardFirst;
			setOneTouchExpandable(true);
			setOpaque(false);
			setBorder(null);
			// With boardFirst the first component keeps its size and the second takes any extra
			// space; otherwise the first takes the extra space.
			setResizeWeight(boardFirst ? 0.0 : 1.0);
			addPropertyChangeListener(DIVIDER_LOCATION_PROPERTY,
				new PropertyChangeListener()
				{
					public final void propertyChange(PropertyChangeEvent e)
					{
						updateDividerPos();
					}
				});
		}

		/**
		 * On the first bounds after creation or re-adding, this restores the saved size, keyed by
		 * orientation and defaulting to scrollPane's minimum height. With boardFirst that size is
		 * the divider location; otherwise it is measured from the far edge, so height 500, divider
		 * size 10 and a saved 150 give location 340.
		 */
		public final void setBounds(int x, int y, int w, int h)
		{
			super.setBounds(x, y, w, h);
			if (firstPaint)
			{
				firstPaint = false;
				int size = Settings.getInt(
					"S@4EY1C.T3" + getOrientation(),
					scrollPane.getMinimumSize().height);
				setDividerLocation(boardFirst ? size : h - (getDividerSize() + size));
			}
		}

		/**
		 * Saves the same measure back, converting a far-edge position the inverse way, and resets
		 * firstPaint so the next setBounds restores it.
		 */
		public final void removeNotify()
		{
			if (!firstPaint)
			{
				firstPaint = true;
				int divpos = getDividerLocation();
				if (!boardFirst)
					divpos = getHeight() - (getDividerSize() + divpos);
				Settings.setInt("S@4EY1C.T3" + getOrientation(),
					divpos);
			}
			super.removeNotify();
		}

	}
}
