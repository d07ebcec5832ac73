package unnamed;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.Stack;

/**
 * Keeps a BoardController's stone/cursor display synchronized with a
 * GameTree navigation state. Listens to tree updates and property changes
 * and replays the path from the root to the current node if needed.
 */
public class BoardSync {
  
  /** The game tree this sync keeps the board in sync with. */
  public final GameTree tree;
  /**
   * Weak, so listeners held by the tree do not keep the board alive. Once it is collected, the
   * next event detaches them.
   */
  private final WeakReference boardRef;
  
  private final Listener nodeListener = new Listener(){
    private final BoardSync sync = BoardSync.this;
    
    public final void onEvent(CacheKey key){
      sync.onTreeUpdate(key);
    }
  };
  
  private final Listener eventListener = new Listener(){
    private final BoardSync sync = BoardSync.this;
    
    public final void onEvent(CacheKey key){
      sync.onNavigate(key);
    }
  };
  
  /** Pending type 18 properties for slots 0 and 1. */
  private final NodeProperty[] pendingProperties = new NodeProperty[2];
  
  /** Nodes holding the pending slot properties, or null for none. */
  private final GameNode[] pendingNodes = new GameNode[2];
  
  /**
   * Constructs a sync and immediately replays the current path onto the
   * board. Registers listeners on the tree.
   *
   * @param tree the game tree to sync with
   * @param board the board controller to keep in sync
   */
  public BoardSync(GameTree tree, BoardController board){
    this.tree = tree;
    this.boardRef = new WeakReference(board);
    tree.addListener(nodeListener);
    tree.addNodeListener(eventListener);
    updateClocks(board, replayPath(board, tree.root, tree.current));
  }
  
  /**
   * Called when a node of the tree changes. Rewinds the board to the
   * nearest applied ancestor and replays, or rebuilds the board from the
   * root when it cannot be kept in sync.
   *
   * @param key the cache key describing the update
   */
  public void onTreeUpdate(CacheKey key){
    // Only update events with index 6 matter here.
    if (key.index != 6)
      return;
    BoardController board = (BoardController)boardRef.get();
    if (board == null){
      detach();
      return;
    }
    int moves = 0;
    GameNode n = (GameNode)key.extra;
    GameNode current = tree.current;
    // An unapplied change on a board that is out of sync gets a full rebuild from the root. Mask 3
    // redraws both slots.
    if (!n.applied && !board.isSynced()){
      board.clear();
      replayPath(board, tree.root, current);
      updateClocks(board, 3);
      return;
    }
    // Climb to the nearest applied ancestor, dropping pending slot nodes that belong to unapplied
    // nodes. moves counts the nodes climbed.
    while (!n.applied){
      moves++;
      clearPending(n);
      n = n.parent;
    }
    // When n lies on the path above current, the board is set back by moves and the rest of the
    // path is replayed from n.activeChild.
    if (n != current){
      for (GameNode ancestor = current; ancestor != null;
          ancestor = ancestor.parent){
        if (ancestor == n){
          board.rewind(moves);
          updateClocks(board,
              replayPath(board, n.activeChild, current));
          return;
        }
      }
    }
    if (!board.isSynced()){
      board.clear();
      replayPath(board, tree.root, current);
      updateClocks(board, 3);
      return;
    }
    // Here n is expected to sit below current. The walk stops at current, and a node that never
    // reaches it would run off the root.
    while (n != current){
      moves++;
      clearPending(n);
      n = n.parent;
    }
    board.rewind(moves);
    updateClocks(board, 0);
  }
  
  /**
   * Replays the properties from `first` to `last` (inclusive) onto the board.
   *
   * @param board the board to replay onto
   * @param first the first node to replay
   * @param last the last node to replay
   * @return a bitmask of the pending selection slots that were affected
   */
  private int replayPath(
      BoardController board, GameNode first, GameNode last){
    int result = 0;
    while (true){
      board.beginUpdate();
      Iterator it = first.propertyIterator();
      while (it.hasNext())
        result |= applyProperty(board,
            (NodeProperty)it.next(), first);
      // Precondition: last must be reachable from first through child links. When first equals
      // last, only that one node is replayed.
      if (first == last)
        break;
      first = first.activeChild;
    }
    return result;
  }

  /**
   * Handles property events from the tree (event indices 0 and 1).
   * Index 0 applies the property carried by the event to the board.
   *
   * @param key the cache key describing the event
   */
  public void onNavigate(CacheKey key){
    BoardController board = (BoardController)boardRef.get();
    if (board == null){
      detach();
      return;
    }
    switch(key.index){
      case 0:
      case 1:
      break;
      default:
      return;
    }
    NodeProperty property = (NodeProperty)key.extra;
    if (!property.isPresent())
      return;
    GameNode from = (GameNode)key.owner;
    GameNode to = tree.current;
    // A new index-0 type-0 property is handed to setRules, and then the whole path is replayed.
    if (key.index == 0
        && property.type == 0){
      board.setRules(property.getRules());
      replayPath(board, tree.root, to);
      return;
    }
    if (from == to){
      if (key.index == 0){
        updateClocks(board, applyProperty(board, property, from));
        return;
      }
      // A removed slot property reverts to the nearest ancestor's property for the same slot. With
      // none found, the slot is cleared.
      if (property.type == 18){
        while ((from = from.parent) != null){
          NodeProperty sp =
              from.findProperty(18, property.getValue());
          if (sp != null){
            pendingProperties[sp.getValue()] = sp;
            pendingNodes[sp.getValue()] = from;
            board.getClock(sp.getValue()).setPosition(
                sp.getDouble(), sp.getInt());
            return;
          }
        }
        pendingProperties[property.getValue()] = null;
        pendingNodes[property.getValue()] = null;
        board.getClock(property.getValue()).clear();
        return;
      }
      // Other changes on the current node rewind one step and reapply just this node.
      clearPending(from);
      board.rewind();
      replayPath(board, from, from);
      updateClocks(board, 0);
      return;
    }
    if (!from.applied)
      return;
    // Events on descendants of current are ignored. Any other applied node forces a full rebuild.
    while (from.parent != null){
      from = from.parent;
      if (from == to)
        return;
    }
    board.clear();
    replayPath(board, tree.root, to);
    updateClocks(board, 3);
  }
  
  /**
   * Applies a single node property to the board and returns a bitmask
   * indicating which pending selection slots were affected.
   *
   * @param board the board to apply the property to
   * @param property the property to apply
   * @param node the node that owns the property
   * @return bit 0 set if slot 0 was affected; bit 1 if slot 1 was affected
   */
  public final int applyProperty(
      BoardController board, NodeProperty property, GameNode node){
    switch (property.type){
    // Type 0 empties both slots and reports in bits 0 and 1 which ones held a property.
    case 0:
      int result = 0;
      if (pendingProperties[0] != null)
        result = 1;
      if (pendingProperties[1] != null)
        result |= 2;
      pendingProperties[0] = null;
      pendingProperties[1] = null;
      pendingNodes[0] = null;
      pendingNodes[1] = null;
      return result;
    case 14:
      board.addStone(property.getValue(), property.getPoint());
      break;
    case 16:
      board.removeStone(property.getPoint());
      break;
    case 17:
      BoardPoint point = property.getPoint();
      if (property.getValue() == 2){
        board.removeStone(point);
      }else{
        // Value 2 goes to removeStone. A stone on an occupied point (a setup that changes a stone's
        // colour) first takes the old stone off.
        if (board.getColor(point) != 2)
          board.removeStone(point);
        board.playMove(point, property.getValue(), false);
      }
      break;
    case 18:
      // The slot must be 0 or 1, or the array index throws.
      int slot = property.getValue();
      pendingProperties[slot] = property;
      pendingNodes[slot] = node;
      return 1 << slot;
    case 26:
      board.setActiveColor(property.getValue());
    }
    return 0;
  }

  /**
   * Builds and returns a GoBoard representing the position described by
   * the path from the root of the tree to the given node.
   *
   * @param tree the game tree
   * @param node the node whose position to build
   * @return the board at that node
   */
  public static final GoBoard buildPosition(GameTree tree, GameNode node){
    int size = tree.root.getProperty(0).getRules().size;
    GoBoard result = new GoBoard(size);
    // Pushed from node up to the root and popped root-first, so properties apply in tree order.
    Stack nodes = new Stack();
    do
      nodes.push(node);
    while ((node = node.parent) != null);
    while (!nodes.isEmpty()){
      node = (GameNode)nodes.pop();
      Iterator it = node.propertyIterator();
      // The do-while needs at least one element, so nodes without properties are skipped.
      if (!it.hasNext())
        continue;
      do{
        NodeProperty property = (NodeProperty)it.next();
        int type = property.type;
        switch (type){
        case 14:
          if (property.getPoint() != BoardPoint.INVALID)
            result.play(property.getPoint(), property.getValue(),
                false, null);
          continue;
        case 16:
          result.removeStone(property.getPoint());
          continue;
        case 17:
          BoardPoint point = property.getPoint();
          if (property.getValue() == 2){
            result.removeStone(point);
          }else{
            // As in applyProperty, an occupied point is first removed.
            if (result.getColor(point) != 2)
              result.removeStone(point);
            result.play(point, property.getValue(),
                false, null);
          }
          continue;
        }
      }while (it.hasNext());
    }
    return result;
  }

  /** Removes this sync's listeners from the tree. */
  private void detach(){
    tree.removeListener(nodeListener);
    tree.removeNodeListener(eventListener);
  }

  /**
   * Returns the board controller this sync drives.
   *
   * @return the board controller
   */
  public final BoardController getBoard(){
    return (BoardController)boardRef.get();
  }
  
  /**
   * Clears a pending selection slot if it belongs to the given node.
   *
   * @param node the node whose pending property should be cleared
   */
  private void clearPending(GameNode node){
    // Only the node is cleared. The kept property tells updateClocks to search for the slot
    // again.
    if (node == pendingNodes[0])
      pendingNodes[0] = null;
    if (node == pendingNodes[1])
      pendingNodes[1] = null;
  }

  /**
   * Updates the board's two slot markers based on what is in the current
   * tree path.
   *
   * @param board the board to update
   * @param regenerateMask bitmask of slots (0 and 1) to regenerate
   */
  private void updateClocks(BoardController board, int regenerateMask){
    for (int color = 0; color <= 1; color++){
      // A slot whose node was cleared but whose property remains is looked up again from current
      // toward the root. A slot it finds is always redrawn.
      if (pendingNodes[color] == null
          && pendingProperties[color] != null){
        regenerateMask |= 1 << color;
        pendingProperties[color] = null;
        GameNode n = tree.current;
        while (n != null){
          NodeProperty property =
              n.findProperty(18, color);
          if (property != null){
            pendingProperties[color] = property;
            pendingNodes[color] = n;
            board.getClock(color).setPosition(
                property.getDouble(), property.getInt());
            break;
          }
          n = n.parent;
        }
      }
      if ((regenerateMask & 1 << color) != 0){
        NodeProperty property =
            pendingProperties[color];
        if (property == null){
          board.getClock(color).clear();
        }else{
          board.getClock(color).setPosition(
              property.getDouble(), property.getInt());
        }
      }
    }
  }
}
