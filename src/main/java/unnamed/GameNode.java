package unnamed;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

/**
 * A node of a game tree: its properties in order, its children and its place on the active line.
 * Events (owner = the node): 0 property added (extra = property), 1 removed (extra = property),
 * 2 text appended (extra = {property, appended text}), 3 display state changed.
 */
public final class GameNode extends EventSource {
    public GameNode parent;
    /** The child on the active line, or null. */
    public GameNode activeChild = null;
    /** On the active line: root to the current node and on through the active children. */
    public boolean active;
    /** On the path from the root to the current node. */
    public boolean applied;
    /** Highlight shown by the node's button. */
    public boolean marked = false;
    /** Moves from the root up to this node; MN sets it. */
    public int moveNumber;
    private boolean selected;
    private final ArrayList properties = new ArrayList();
    private final ArrayList children = new ArrayList();

    /** Link a new node into parent at index (-1 appends); the root is (null, null, -1). */
    public GameNode(GameNode parent, ArrayList listeners, int index) {
        this.parent = parent;
        if (parent == null) {
            active = applied = selected = true;
        } else {
            parent.children.add(index == -1 ? parent.children.size() : index, this);
            moveNumber = parent.moveNumber;
            if (parent.activeChild == null) {
                parent.activeChild = this;
                active = parent.active;
            }
        }
        if (listeners != null)
            for (Iterator i = listeners.iterator(); i.hasNext(); )
                addListener((Listener) i.next());
    }

    public int childCount() { return children.size(); }

    public GameNode getChild(int index) { return (GameNode) children.get(index); }

    public List getChildren() { return children; }

    public NodeProperty getProperty(int type) {
        for (Iterator i = properties.iterator(); i.hasNext(); ) {
            NodeProperty p = (NodeProperty) i.next();
            if (p.type == type)
                return p;
        }
        return null;
    }

    public NodeProperty findProperty(int type, BoardPoint point) {
        for (Iterator i = properties.iterator(); i.hasNext(); ) {
            NodeProperty p = (NodeProperty) i.next();
            if (p.type == type && p.getPoint() == point)
                return p;
        }
        return null;
    }

    public NodeProperty findProperty(int type, int index) {
        for (Iterator i = properties.iterator(); i.hasNext(); ) {
            NodeProperty p = (NodeProperty) i.next();
            if (p.type == type && p.getValue() == index)
                return p;
        }
        return null;
    }

    /** A server game's root holds no rules; its first node does (BoardState). */
    public Rules getRules() { return (getProperty(0) != null ? this : getChild(0)).getProperty(0).getRules(); }

    /** The properties in order; remove() takes one off and fires event 1. */
    public Iterator propertyIterator() {
        return new Iterator() {
            private final Iterator it = properties.iterator();
            private NodeProperty last;

            public boolean hasNext() { return it.hasNext(); }

            public Object next() { return last = (NodeProperty) it.next(); }

            public void remove() {
                it.remove();
                changed(last, 1);
            }
        };
    }

    public boolean hasProperty(NodeProperty prop) { return properties.contains(prop); }

    /** Append a property; a node may hold equal ones, but a setup (type 17) replaces the one on its point. */
    public boolean addProperty(NodeProperty prop) {
        if (prop.type == 17)
            removeProperty(findProperty(17, prop.getPoint()));
        properties.add(prop);
        changed(prop, 0);
        return true;
    }

    /**
     * Add a property coming through the tree. Game information belongs on the root, so elsewhere
     * it is refused with an SgfPropertyException. With append, text joins the text of the
     * property of that type already here (event 2).
     */
    public boolean putProperty(NodeProperty prop, boolean append) {
        if (!canAddProperty(prop))
            throw new SgfPropertyException(prop);
        NodeProperty old = getProperty(prop.type);
        if (!append || old == null || old.getText() == null)
            return addProperty(prop);
        NodeProperty joined = new NodeProperty(prop.type, old.getText() + prop.getText());
        properties.set(properties.indexOf(old), joined);
        notifyStateWithValue(2, new Object[] {joined, prop.getText()});
        return true;
    }

    /** Game information belongs on the root. */
    public boolean canAddProperty(NodeProperty prop) {
        return parent == null || !(prop.type >= 1 && prop.type <= 13 || prop.type == 25);
    }

    /** Put the property in place of the first one of its type, or add it. */
    public void setProperty(NodeProperty prop) {
        NodeProperty old = getProperty(prop.type);
        if (old == null) {
            addProperty(prop);
            return;
        }
        properties.set(properties.indexOf(old), prop);
        changed(prop, 0);
    }

    /** Put the property in place of the one of the same type and index; false if there is none. */
    public boolean mergeProperty(NodeProperty prop) {
        NodeProperty old = findProperty(prop.type, prop.getValue());
        if (old == null)
            return false;
        properties.set(properties.indexOf(old), prop);
        changed(prop, 0);
        return true;
    }

    public boolean removeProperty(NodeProperty prop) {
        int index = properties.indexOf(prop);
        if (index == -1)
            return false;
        changed((NodeProperty) properties.remove(index), 1);
        return true;
    }

    /** Remove every property of the type. */
    public void removeProperty(int type) {
        NodeProperty p;
        while ((p = getProperty(type)) != null)
            removeProperty(p);
    }

    private void changed(NodeProperty prop, int event) {
        if (prop.type == 14 || prop.type == 27)
            for (NodeIterator i = new NodeIterator(this); i.hasNext(); ) {
                GameNode n = i.nextNode();
                NodeProperty mn = n.getProperty(27);
                n.moveNumber = mn != null ? mn.getInt() : (n.parent == null ? 0 :
                    n.parent.moveNumber) + (n.getProperty(14) != null ? 1 : 0);
            }
        notifyStateWithValue(event, prop);
    }

    public boolean isSelected() { return selected; }

    /**
     * Make this node current (true) or no longer current (false). Being made current puts it and
     * its ancestors on the applied path and the active line; the old node, made not current
     * afterwards, leaves the applied path up to where it meets the new one.
     */
    public void setActive(boolean on) {
        selected = on;
        if (on) {
            GameNode n;
            for (n = this; n.parent != null; n = n.parent) {
                n.applied = true;
                if (n.parent.activeChild != n) {
                    if (n.parent.activeChild != null)
                        n.parent.activeChild.setLineActive(false);
                    n.parent.activeChild = n;
                }
            }
            n.applied = true;
            n.setLineActive(true);
        } else {
            for (GameNode n = this; n != null && !n.leadsToSelected(); n = n.parent)
                n.applied = false;
        }
        notifyState(3);
    }

    private boolean leadsToSelected() {
        for (GameNode n = this; n != null; n = n.activeChild)
            if (n.selected)
                return true;
        return false;
    }

    private void setLineActive(boolean on) {
        for (GameNode n = this; n != null; n = n.activeChild)
            if (n.active != on) {
                n.active = on;
                n.notifyState(3);
            }
    }

    /** Unlink this node from its parent; parent stays set. */
    public void detach() {
        parent.children.remove(this);
        if (parent.activeChild == this) {
            setLineActive(false);
            parent.activeChild = parent.children.isEmpty() ? null : parent.getChild(0);
            if (parent.activeChild != null && parent.active)
                parent.activeChild.setLineActive(true);
        }
    }

    /** Move the child by delta places among its siblings (-1 up, +1 down). */
    public void moveChild(GameNode child, int delta) {
        int index = children.indexOf(child);
        children.remove(index);
        children.add(index + delta, child);
    }

    /**
     * The dead stones of this node change by the given type 23 properties: the board scores the
     * position with them, and this node's territory (type 22) follows.
     */
    public void applyChanges(BoardController board, ArrayList added, ArrayList removed) {
        HashSet dead = new HashSet();
        for (Iterator i = properties.iterator(); i.hasNext(); ) {
            NodeProperty p = (NodeProperty) i.next();
            if (p.type == 23)
                dead.add(p.getPoint());
        }
        for (Iterator i = added.iterator(); i.hasNext(); )
            dead.add(((NodeProperty) i.next()).getPoint());
        for (Iterator i = removed.iterator(); i.hasNext(); )
            dead.remove(((NodeProperty) i.next()).getPoint());
        ArrayList territory = board.markTerritory(dead);
        removeProperty(22);
        for (Iterator i = territory.iterator(); i.hasNext(); )
            addProperty((NodeProperty) i.next());
    }

    /** Visits a subtree, each node before its children. */
    public static final class NodeIterator {
        private final Stack stack = new Stack();

        public NodeIterator(GameNode start) {
            stack.push(start);
        }

        public boolean hasNext() { return !stack.isEmpty(); }

        public GameNode nextNode() {
            GameNode n = (GameNode) stack.pop();
            for (int i = n.children.size() - 1; i >= 0; i--)
                stack.push(n.children.get(i));
            return n;
        }
    }
}
