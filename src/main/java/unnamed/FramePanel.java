/*
 * Base frame made of a content panel built by createPanel with a CellGridLayout, and a "South" bar
 * of buttons that each get the constraint xGrow=t; subclasses fill content and add their buttons.
 */
package unnamed;

import java.awt.Component;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class FramePanel extends AppFrame {

    public JComponent content;
    private final JPanel buttonBar;

    public FramePanel(String title) {
        this(title, null);
    }

    public FramePanel(String title, Component parent) {
        super(title, parent);
        JPanel root = (JPanel) getContentPane();
        root.add(content = createPanel(new CellGridLayout()));
        root.add("South", buttonBar = new JPanel(new CellGridLayout()));
        buttonBar.setBorder(BorderFactory.createEmptyBorder(2, 0, 0, 0));
        buttonBar.setOpaque(false);
    }

    /**
     * The button is appended after any added earlier and returned so the caller can enable or
     * disable it later.
     */
    public final JButton addButton(String name, ActionListener listener) {
        JButton button;
        button = new JButton(name);
        button.addActionListener(listener);
        buttonBar.add("xGrow=t", button);
        return button;
    }

    public final void addButton(JButton button) {
        buttonBar.add("xGrow=t", button);
    }

    /**
     * The replacement is added without a constraint, unlike the button bar's "South", and the bar
     * itself stays in place.
     */
    public final void setContent(JComponent comp) {
        getContentPane().remove(content);
        getContentPane().add(content = comp);
    }
}
