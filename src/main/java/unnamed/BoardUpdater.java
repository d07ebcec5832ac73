/*
 * Keeps a board panel's cell flags and text in step with a game tree's current node, on top of the
 * syncing BoardSync does. Tree updates with index 6 and navigation messages for the current node
 * must arrive on the Swing event thread. They either redraw every property of the node through
 * markAll, or set or clear the flag for a single property. The panel is held only weakly, so each
 * handler fetches it first and stops if it is gone. hasMarks records whether markAll drew any
 * board marks, so the next full redraw knows to refresh first.
 */
package unnamed;

import java.lang.ref.WeakReference;
import java.util.Iterator;

import javax.swing.SwingUtilities;

public class BoardUpdater extends BoardSync
{
  /**
   * When true, markAll also flags every board point whose state is 2.
   */
  private final boolean withMarks;
  /**
   * Set by markAll when it flagged at least one such point, and cleared after a full refresh.
   */
  private boolean hasMarks = false;

  /**
   * Weak, so this updater does not keep the panel alive; once the reference is cleared, the
   * handlers return without drawing.
   */
  private final WeakReference boardRef;

  //--------------------------------------------------
  public BoardUpdater(BoardPanel panel, GameTree tree,
		      boolean withMarks)
  //--------------------------------------------------
  {
    super(tree, panel.board);
    this.withMarks = withMarks;
    this.boardRef = new WeakReference(panel);

    // Draws the starting node at once, while the panel is still held strongly in this constructor.
    markAll(panel);
  }

  //------------------------------------------------------------
  public final void onTreeUpdate(CacheKey message)
  //------------------------------------------------------------
  {
    // Panel calls must happen on the Swing event thread, so any other caller fails fast with an
    // exception.
    if (!SwingUtilities.isEventDispatchThread())
    {
      throw new RuntimeException("Calling GUI updater from " +
				 "a non-dispatch thread");
    }
    super.onTreeUpdate(message);
    // Index 6 triggers a full redraw. The refresh wipes the panel, so hasMarks is reset before
    // markAll draws again.
    if (message.index == 6)
    {
      BoardPanel panel;
      if ((panel = (BoardPanel)boardRef.get()) == null)
	return;

      panel.refreshCells();
      hasMarks = false;

      /* Check for marks in the current node. */
      markAll(panel);
    }
  }

  //------------------------------------------------------------
  public void onNavigate(CacheKey message)
  //------------------------------------------------------------
  {
    if (!SwingUtilities.isEventDispatchThread())
    {
      throw new RuntimeException("Calling GUI updater from " +
				 "a non-dispatch thread");
    }
    super.onNavigate(message);
    
    BoardPanel panel;
    
    // Only messages about the current node matter here: index 0 adds a property and index 1
    // removes one.
    if (message.owner != tree.current || 
	(message.index != 0 &&
	 message.index != 1))
    {
      return;
    }

    if ((panel = (BoardPanel)boardRef.get()) == null)
      return;

    // Type 14 redraws the whole node instead of one cell. The refresh runs only when earlier marks
    // may still be on screen.
    if (((NodeProperty)message.extra).type == 14)
    {
      if (hasMarks)
	panel.refreshCells();
      markAll(panel);
      panel.updatePassButton();
    }
    else if (message.index == 0)
    {
      applyNode(panel, (NodeProperty)message.extra);
    }
    else
    {
      removeNode(panel, (NodeProperty)message.extra);
    }
  }

  //--------------------------------------------------------------
  private void markAll(BoardPanel panel)
  //--------------------------------------------------------------
  {
    // Applies every property of the current node first, then the board marks if withMarks is set.
    for (Iterator mi = tree.current.propertyIterator();mi.hasNext();)
    {
      applyNode(panel, (NodeProperty)mi.next());
    }

    BoardController board;
    if (this.withMarks && (board = getBoard()) != null)
    {
      for (Iterator i = board.pointIterator();i.hasNext();)
      {
	BoardPoint p = (BoardPoint)i.next();
	if (board.stateAt(p) == 2)
	{
	  hasMarks = true;
	  panel.setCellState(p, 256);
	}
      }
    }
  }
    

  //--------------------------------------------------------------
  public void applyNode(BoardPanel panel, NodeProperty prop)
  //--------------------------------------------------------------
  {
    // Type 19 takes its flags and text from the property itself. Other types set only the single
    // flag that nodeFlag gives, and a type without one leaves the cell untouched.
    if (prop.type == 19)
    {
      panel.setCellState(prop.getPoint(),
			  prop.cellFlags());
      panel.setCellText(prop.getPoint(), prop.getText());
    }
    else
    {
      int nodeFlag;
      if ((nodeFlag = nodeFlag(prop)) != 0)
      {
	panel.setCellState(prop.getPoint(), 
			    nodeFlag(prop));
      }
    }
  }
 
  //---------------------------------------------------------
  /* Maps a node property type to its board cell flag; 0 means none. */
  public final int nodeFlag(NodeProperty prop)
  //---------------------------------------------------------
  {
    switch (prop.type)
    {
    case 15:
      return 16;
    case 19:
      return 2;
    case 20:
      return 4;
    case 21:
      return 8;
    case 22:
      // Type 22 picks its flag by value: 0 gives 32, and anything else gives 64.
      if (prop.getValue()== 0)
	return 32;
      else
	return 64;
    case 23:
      return 128;
    case 30:
      return 2048;
    default:
      return 0;
    }
  }

  //--------------------------------------------------------------
  public final void removeNode(BoardPanel panel, NodeProperty prop)
  //--------------------------------------------------------------
  {
    int nodeFlag;
    // Zero means the type has no cell flag, so nothing is cleared.
    if ((nodeFlag = nodeFlag(prop)) != 0)
    {
      panel.clearCellState(prop.getPoint(), 
			 nodeFlag);
    }
  }

}
