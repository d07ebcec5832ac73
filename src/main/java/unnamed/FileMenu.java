package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

/**
 * The menu item that names the current node (property 28). Named nodes are the ones the
 * ItemChooser lists; an empty name removes the name.
 */
public final class FileMenu {
    private FileMenu() {
    }

    public static JMenuItem create(final BaseWindow window) {
        final JMenuItem item = new JMenuItem(Messages.getString(81));
        item.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                GameNode node = window.tree.current;
                NodeProperty old = node.getProperty(28);
                String name = JOptionPane.showInputDialog(window, item.getText(),
                    old == null ? "" : old.getText());
                if (name == null)
                    return;
                if (old != null)
                    window.removeProperty(node, old);
                if (name.length() > 0)
                    window.addProperty(node, new NodeProperty(28, name));
            }
        });
        return item;
    }
}
