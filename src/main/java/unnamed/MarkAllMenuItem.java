package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;

/** Labels the moves of the current node's children with letters, as MarkDialog does for a tree. */
public final class MarkAllMenuItem extends JMenuItem implements ActionListener {
    private final BaseWindow document;

    public MarkAllMenuItem(BaseWindow document) {
        super(Messages.getString(79));
        this.document = document;
        addActionListener(this);
    }

    public void actionPerformed(ActionEvent e) {
        MarkDialog.markAll(document, document.tree.current);
    }
}
