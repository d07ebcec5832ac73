/*
 * Shows the text of property type 24 of the game tree's current node in a wrapping text area,
 * optionally editable. While on screen it listens to the tree and to the current node; a tree
 * event with index 6 saves edits to the previous node and loads the new one. Edits are written
 * back as a property set or removal, and the pending field lets the one echo event from that write
 * be skipped rather than reloading the text.
 */
package unnamed;

import java.awt.Dimension;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public final class NoteScrollPane extends JScrollPane implements Listener {
    private final GameTree owner;
    private final JTextArea textArea;
    private GameNode pending;

    public NoteScrollPane(GameTree tree, boolean isEditable) {
        super(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        this.textArea = new JTextArea();
        this.setMinimumSize(new Dimension(20, 20));
        this.setPreferredSize(new Dimension(20, 20));
        this.setViewportView(this.textArea);
        this.owner = tree;
        this.textArea.setEditable(isEditable);
        this.textArea.setLineWrap(true);
        this.textArea.setWrapStyleWord(true);
    }

    /**
     * Unhooks from the same node addNotify and index 6 events hooked, so no listener outlives the
     * component.
     */
    public final void removeNotify() {
        this.owner.removeListener(this);
        this.owner.current.removeListener(this);
        super.removeNotify();
    }

    public final void addNotify() {
        this.owner.addListener(this);
        GameNode n = this.owner.current;
        this.textArea.setText(this.textFor(n));
        n.addListener(this);
        super.addNotify();
    }

    public final void onEvent(CacheKey event) {
        GameNode old;
        // For this event the extra is the node being left: its edits are saved, then the listener
        // moves to the new current node.
        if (event.index == 6) {
            old = (GameNode)event.extra;
            old.removeListener(this);
            this.saveText(old);
            old = this.owner.current;
            this.textArea.setText(this.textFor(old));
            this.textArea.setCaretPosition(0);
            old.addListener(this);
            // Any echo still awaited belongs to the old node, so it is dropped.
            this.pending = null;
        } else if (event.owner == this.owner.current && event.extra != null) {
            // The first event after saveText wrote to this node is that write's echo; skipping it
            // keeps the caret and the typed text as they are.
            if (this.pending == event.owner) {
                this.pending = null;
                return;
            }

            NodeProperty prop;
            switch (event.index) {
                case 0:
                case 1:
                    prop = (NodeProperty)event.extra;
                    if (prop.type == 24) {
                        // Index 1 clears the text area; index 0 loads the property's text.
                        this.textArea.setText(event.index == 1 ? "" : ((NodeProperty)event.extra).getText());
                    }

                    return;
                case 2:
                    Object[] params = (Object[])event.extra;
                    prop = (NodeProperty)params[0];
                    if (prop.type == 24) {
                        // Index 2 carries the property and a string to append.
                        this.textArea.append((String)params[1]);
                    }

                    return;
            }
        }

    }

    public final void refresh() {
        this.saveText(this.owner.current);
    }

    private void saveText(GameNode n) {
        if (this.textArea.isEditable()) {
            String text = this.textArea.getText();
            // Writes only when the text differs, so an unchanged area triggers no event.
            if (!text.equals(this.textFor(n))) {
                this.pending = n;
                // Empty text removes the property rather than storing an empty one.
                if (text.length() > 0) {
                    n.setProperty(new NodeProperty(24, text));
                } else {
                    n.removeProperty(24);
                }

            }
        }
    }

    private String textFor(GameNode n) {
        NodeProperty p = n.getProperty(24);
        String text;
        if (p == null) {
            text = "";
        } else {
            text = p.getText();
        }

        // A read-only view shows a message instead of blank text, while an editable one stays
        // empty for typing.
        if (text.length() == 0 && !this.textArea.isEditable()) {
            text = Messages.getString(82);
        }

        return text;
    }
}
