package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Holds the game nodes and the current node. Listeners registered here are attached to every
 * existing node, and addChildAt hands them to new nodes.
 */
public final class GameTree extends EventSource {
    /**
     * Root game tree node, which is a holder node before the initial game
     * position.
     */
    public final GameNode root = new GameNode(null, null, -1);

    /** Current game tree node representing the position displayed on the board. */
    public GameNode current = root;

  /** Active listeners for this GameTree.  These listeners are added
      to each GameNode of the tree. */
    private final ArrayList listeners = new ArrayList();

  /** Create an empty GameTree. */
    public GameTree() { }

  /** Create a deep copy of the specified GameTree. */
    public GameTree(GameTree template) {
	// Create a hash table to map template elements onto elements
	// of the newly created tree
	HashMap copies = new HashMap();

	// Copy all nodes in one pass of the iterator
      GameNode.NodeIterator nodeIt = template.nodeIterator();
	// Each node's parent must already be in the map, so the iterator has to visit parents before
	// their children.
	while (nodeIt.hasNext()) {
          GameNode node = nodeIt.nextNode();
          GameNode newNode;
	    if (node.parent == null)
              newNode = root;
	    else
              newNode = new GameNode((GameNode)copies.get(node.parent), null, -1);
	    copies.put(node, newNode);

          Iterator propIt = node.propertyIterator();
	    while (propIt.hasNext()) {
            NodeProperty prop = (NodeProperty)propIt.next();
            // Rules are copied so the two trees don't share them
            if (prop.type == 0)
              prop = new NodeProperty(0, new Rules(prop.getRules()));
	      newNode.addProperty(prop); } }

	// Set current node and path end to their corresponding new versions
        GameNode pathEnd = template.root;
        // Making the end of the template's active line current first marks that same line active
        // in the copy; then the template's current node is selected.
        while (pathEnd.activeChild != null)
          pathEnd = pathEnd.activeChild;
      setCurrent((GameNode)copies.get(pathEnd));
      setCurrent((GameNode)copies.get(template.current));
    }

    /** Set current node. */
    public final void setCurrent(GameNode current) {
        // Selecting the node that is already current fires no event.
        if (current == this.current) return;
        GameNode prev = this.current;
        this.current = current;

        // The new node is activated before the old one is deactivated; event 6 carries the
        // previous node.
        current.setActive(true);
        prev.setActive(false);
        notifyStateWithValue(6, prev);
    }

    /** Can be used to traverse every node. */
    public final GameNode.NodeIterator nodeIterator() {
      return new GameNode.NodeIterator(root); }

    public final void addNodeListener(Listener listener) {
        // The list serves nodes created later; the loop covers the existing ones.
        listeners.add(listener);
      GameNode.NodeIterator nodeIt = nodeIterator();
        while (nodeIt.hasNext())
            nodeIt.nextNode().addListener(listener);
    }

    public final void removeNodeListener(Listener listener) {
        listeners.remove(listener);
      GameNode.NodeIterator nodeIt = nodeIterator();
        while (nodeIt.hasNext())
            nodeIt.nextNode().removeListener(listener);
    }

    /** Add a child to the current node. */
    public final GameNode addChildToCurrent() {
        GameNode parent = current;
        GameNode newNode = addChild(parent);
        setCurrent(newNode);
        return newNode; }

  /** Add a child to the specified node, placing it at the end
      of the children. */
    public final GameNode addChild(GameNode parent) {
      return addChildAt(parent,-1); }

  /** Add a child to the specified node at the given index. */
    public final GameNode addChildAt(GameNode parent, int index) {
      GameNode newNode = new GameNode(parent, listeners, index);
        notifyStateWithValue(4, newNode);

      return newNode; }

    /** Find the nearest node from the current one whose move is at the
        specified point, searching down the active line first if asked. */
    public final GameNode findNodeForPoint(BoardPoint point, boolean preferCurrent) {
      GameNode node = null;
      if (preferCurrent)
        node = searchNodeForPoint(point, true);
      if (node == null)
        node = searchNodeForPoint(point, false);

      return node; }

    /** Helper routine for findNodeForPoint. */
  private GameNode searchNodeForPoint(BoardPoint point, boolean down) {
        GameNode node;
      // Both directions check the current node first. Down follows active children, up follows
      // parents, and the result is null when no type 14 property matches.
      for (node = current; node != null; node = (down ? node.activeChild : node.parent)) {
            NodeProperty prop;
          if ((prop = node.getProperty(14)) != null &&
                prop.getPoint().equals(point))
                break;
        }

	return node;
    }

    /**
     * Add a property to the current node.
     */
    public final boolean addProperty(NodeProperty prop) {
        return current.putProperty(prop, false); }

  /**
   * Add a property to the current node, passing the flag on to the node.
   */
    public final boolean addProperty(NodeProperty prop, boolean fromHere) {
        return current.putProperty(prop, fromHere); }

    /** Remove a node from the game tree. If the current node is inside the
        removed subtree, the parent of the removed node becomes current. */
    public final void removeNode(GameNode node) {
        GameNode newCurrent = current;
        // This walk finds out whether the current node lies inside the subtree being removed.
        while (newCurrent != null && newCurrent != node)
            newCurrent = newCurrent.parent;

        node.detach();
        // Current moves to the parent before event 7 fires, so listeners never see a detached
        // current node.
        if (newCurrent == node)
          setCurrent(newCurrent.parent);

	notifyStateWithValue(7, node);
    }

    /** Copy the specified subtree below the current node and make
        the copy current. */
    public final GameNode duplicateAndSelect(GameNode node) {
      GameNode newNode = copySubtree(node, current);
      setCurrent(newNode);
      return newNode; }

  /** Make a copy of the specified subtree. */
    public final GameNode copySubtree(GameNode node, GameNode newParent) {
      return copySubtree(node, newParent, null); }

  /** Copy a subtree, leaving out the given copy of its top node when met again. */
    private GameNode copySubtree(GameNode node, GameNode newParent, GameNode skip) {
      GameNode newNode = addChild(newParent);
      if (skip == null)
        skip = newNode;
      Iterator props = node.propertyIterator();
      while (props.hasNext())
        newNode.addProperty((NodeProperty)props.next());

      // Recursion depth equals the depth of the copied subtree, and copied properties are the same
      // objects as in the source.
      for (GameNode child : (List<GameNode>) node.getChildren())
        if (child != skip)
          copySubtree(child, newNode, skip);
      return newNode; }

  /** Move the current node by offset places among its siblings (-1 up, +1 down). */
  public final void moveCurrent(int offset) {
    // Current must have a parent; called on the root this throws NullPointerException.
    current.parent.moveChild(current, offset);
    notifyStateWithValue(5, current); }
}
