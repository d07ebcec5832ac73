/*
 * Turns board hovering and clicks into edits for the tool chosen in a ToolPanel. hoverState picks
 * a small display code for a point from the tool index, the low modifier bits and the marked flag,
 * and play carries out the tool's edit. play brackets its work between owner.view.beginBatch and
 * commitBatch, so every early return still commits. Board colours come from owner.state, cell bits
 * from owner.boardPanel and the current node from owner.tree. Edits go through owner.view or
 * through helper methods on the owner.
 */
package unnamed;

import java.util.Iterator;

/**
* A click handler that corresponds to the current tool.
*/
public final class ToolModeHandler extends MoveHandler
{
	/**
	 * The tool index is fixed for the handler's lifetime; ToolPanel.applyMode installs a new
	 * handler on each tool change rather than changing this one.
	 */
	public final int mode;
	private final ToolPanel owner;

	/**
	* Creates a new instance.
	* @param owner the parent instance
	* @param mode the tool index, or -1 if no tool is selected
	*/
	public ToolModeHandler(ToolPanel owner, int mode)
	{
		this.owner = owner;
		this.mode = mode;
	}

	/**
	 * A result of 2 means the tool ignores the point: play returns without acting when this gives
	 * 2 for a valid point. Mode -1 always gives 2, modes 6 and 7 always give 3, and unknown modes
	 * throw.
	 */
	public final int hoverState(BoardPoint p, int modifiers,
		boolean marked)
	{
		switch (mode)
		{
			case -1:
				return 2;
			case 0:
				if (marked)
					return 3;
				// With tool 0, a point whose stateAt is 0 shows the current owner.state.mode
				// value, so mode 1 returns 1.
				if (owner.state.stateAt(p) == 0)
					return owner.state.mode;
				return 2;
			case 1:
				// Tool 1 shows 1 or 0, taken from marked, on a colour-2 point; any other point,
				// including INVALID, shows 3.
				if (p != BoardPoint.INVALID && owner.state.getColor(p) == 2)
					return marked ? 1 : 0;
				return 3;
			case 2:
				// Both low button bits set return 3; otherwise a stone returns its opponent colour
				// only when marked differs from whether bit 0x80 of the cell is clear.
				if ((modifiers & 3) == 3)
					return 3;
				else if (p != BoardPoint.INVALID && owner.state.getColor(p) != 2 &&
					marked != ((owner.boardPanel.getCellValue(p) &
					0x80) == 0))
					return RankUtil.opponentOf(owner.state.getColor(p));
				else
					return 2;
			case 3:
			case 4:
			case 5:
				if (marked)
					return 2;
				return 3;
			case 6:
			case 7:
				return 3;
			default:
				throw new IllegalArgumentException();
		}
	}

	public final boolean allowsPass()
	{
		return mode == 1;
	}

	public final boolean needsDelay()
	{
		return false;
	}

	/**
	 * A valid point passes two filters first: modifier bits equal to 2 append the coordinate and
	 * stop, and a hoverState of 2 stops. INVALID goes on only for tool 0, while other tools reset
	 * the tool instead, so the tool 0 branch must cope with INVALID.
	 */
	public final void play(BoardPoint p, int modifiers, boolean marked)
	{
		owner.view.beginBatch();
		try
		{
			if (p == BoardPoint.INVALID)
			{
				if (mode != 0)
				{
					owner.view.resetTool();
					return;
				}
			}
			else
			{
				if ((modifiers & 3) == 2)
				{
					owner.view.appendCoord(p);
					return;
				}
				else if (hoverState(p, modifiers, marked) == 2)
					return;
			}
			switch (mode)
			{
				case 0:
					// With both low modifier bits set, the requested mode switches to the opponent
					// of the current one and nothing is placed.
					if ((modifiers & 3) == 3)
					{
						owner.view.requestMode(RankUtil.opponentOf(owner.state.mode));
						return;
					}
					if (marked)
					{
						if (p != BoardPoint.INVALID)
						{
							// The second argument tells whether the point has colour 2; a null
							// result rings the bell and leaves the current node as it is.
							GameNode result = owner.tree.findNodeForPoint(p,
								owner.state.getColor(p) == 2);
							if (result == null)
								Messages.playBell();
							else
								owner.view.setCurrentNode(result);
						}
						break;
					}
					else
					{
						int color = owner.state.mode;
						// A child that already holds an identical type 14 property becomes the
						// current node, so the same click never adds a duplicate child.
						for (Iterator i = owner.tree.current.getChildren().iterator(); i.hasNext(); )
						{
							GameNode node = (GameNode)i.next();
							NodeProperty prop = node.getProperty(14);
							if (prop != null && prop.getValue() == color &&
								prop.getPoint().equals(p))
							{
								owner.view.setCurrentNode(node);
								return;
							}
						}
						owner.view.addProperty(new NodeProperty(14, color, p));
					}
					break;
				case 1:
					// INVALID, or a point whose colour is not 2, gets a type 17 property with
					// value 2 and the tool stops.
					if (p == BoardPoint.INVALID || owner.state.getColor(p) != 2)
					{
						owner.view.addProperty(new NodeProperty(
							17, 2, p));
						return;
					}
					int mark = marked ? 1 : 0;
					// stand stays true only if no neighbour has colour 2, no neighbour of colour
					// mark is in a group with neighborCount above 1, and no opponent neighbour's
					// group has neighborCount exactly 1. For example, with marked false (mark 0),
					// a neighbouring colour-1 group with neighborCount 1 gets type 17 value 2 on
					// each of its stones.
					boolean stand = true;
					for (Iterator i = p.neighbors(owner.state.size); i.hasNext(); )
					{
						BoardPoint p2 = (BoardPoint)i.next();
						int color = owner.state.getColor(p2);
						if (color == 2)
							stand = false;
						else if (color == mark)
						{
							if (owner.state.getGroup(p2).neighborCount > 1)
								stand = false;
						}
						else if (color == RankUtil.opponentOf(mark))
						{
							if (owner.state.getGroup(p2).neighborCount == 1)
							{
								stand = false;
								for (Iterator j = owner.state.getGroup(p2).stoneIterator(); j.hasNext(); )
								{
									BoardPoint p3 = (BoardPoint)j.next();
									owner.view.addProperty(new NodeProperty(17,
										2, p3));
								}
							}
						}
					}
					if (!stand)
						owner.view.addProperty(new NodeProperty(17, mark, p));
					return;
				case 2:
					// Both low bits reopen the toolbar that applyMode hides for tool 2; otherwise
					// the group is marked with dead set to the inverse of marked.
					if ((modifiers & 3) == 3)
					{
						owner.view.setToolbarVisible(true);
						break;
					}
					owner.markGroup(p, !marked);
					return;
				case 4:
				case 3:
				case 5:
					// Tool 5 maps to type 15, 3 to 20 and 4 to 21. The property is added if
					// absent, otherwise the existing one goes to removeProperty.
					int prop = mode == 5 ? 15 :
						mode == 3 ? 20 :
						21;
					NodeProperty test;
					// takesIndex picks the NodeProperty constructor; the lookup then uses the type
					// and point of the test object.
					if (NodeProperty.takesIndex(prop))
						test = new NodeProperty(prop, 0, p);
					else
						test = new NodeProperty(prop, p);
					NodeProperty toggle = owner.tree.current.findProperty(
						test.type, test.getPoint());
					if (toggle == null)
						owner.view.addProperty(test);
					else
						owner.view.removeProperty(toggle);
					break;
				case 6:
				case 7:
					// A cell that already has a label hands its type 19 property to
					// removeProperty instead of getting a new one.
					if ((owner.boardPanel.getCellValue(p) &
						2) != 0)
					{
						owner.view.removeProperty(
							owner.tree.current.findProperty(
							19, p));
						break;
					}
					if (mode == 6)
					{
						if (marked)
						{
							// Only one text dialog is kept: any open one is disposed before
							// owner.dialog is replaced.
							if (owner.dialog != null)
								owner.dialog.dispose();
							owner.dialog = new TextInputDialog(
								p,
								owner.view, owner.boardPanel.getCell(p));
						}
						else
							owner.addLabel(p);
					}
					else if (marked)
						owner.labelMoveNumber(p);
					else
						owner.addNumber(p);
					break;
				default:
					throw new IllegalArgumentException();
			}
		}
		finally
		{
			// Runs on every path, including early returns and the thrown IllegalArgumentException,
			// so each beginBatch is matched by a commit.
			owner.view.commitBatch();
		}
	}
}
