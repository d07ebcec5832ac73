/*
 * Builds a form from the root's game information and writes back only what changed when OK is
 * pressed; any other button, and a completed OK, close the window.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;

/**
 * Edits the game information on the root of a tree: the players' names (PB, PW), the text
 * properties (labelled with their SGF codes), the dates (ItemListPanel), the result (OptionPanel)
 * and the rules (SgfRuleEditor). OK stores them; a bad number keeps the window open.
 */
public final class InfoPanel extends FramePanel implements ActionListener {
    /** Text properties shown: type, colour or index, SGF code (null for the player names). */
    private static final int[][] ROWS = {{2, 0}, {2, 1}, {10, 0}, {10, 1}, {1, 0}, {7, 0}, {8, 0},
        {9, 0}, {11, 0}, {12, 0}, {13, 0}, {5, 0}, {6, 0}};
    /**
     * Pairs with ROWS by index; the two null entries are the player-name rows, labelled from the
     * message table instead.
     */
    private static final String[] CODES = {null, null, "BT", "WT", "GN", "EV", "RO", "PC", "SO",
        "AN", "US", "CP", "GC"};
    private final GameNode root;
    private final PromptField[] fields = new PromptField[ROWS.length];
    private final ItemListPanel dates;
    private final OptionPanel result;
    private final SgfRuleEditor rules;
    private final JButton okButton;

    public InfoPanel(GameTree tree, int x, int y) {
        super(Messages.getString(173));
        root = tree.root;
        for (int i = 0; i < ROWS.length; i++) {
            NodeProperty prop = property(i);
            content.add("x=0", new JLabel(i < 2 ? Messages.getString(i == 0 ? 448 : 313) : CODES[i]));
            content.add("xGrow=t", fields[i] = new PromptField(prop == null ? "" : prop.getText(), 20));
        }
        content.add("x=0", new JLabel("DT"));
        content.add(dates = new ItemListPanel(tree));
        content.add("x=0", new JLabel(Messages.getString(383)));
        content.add(result = new OptionPanel(root));
        content.add("x=0", rules = new SgfRuleEditor(root.getRules(), true, true, true));
        okButton = addButton(Messages.getString(16), this);
        addButton(Messages.getString(8), this);
        pack();
        setLocation(x, y);
        setVisible(true);
    }

    /**
     * Types 2 and 10 are held once per colour or index, so they are found by both numbers; the
     * other types by type alone.
     */
    private NodeProperty property(int row) {
        return ROWS[row][0] == 2 || ROWS[row][0] == 10 ? root.findProperty(ROWS[row][0], ROWS[row][1]) :
            root.getProperty(ROWS[row][0]);
    }

    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == okButton) {
            Rules edited;
            try {
                // The rules are read before anything on the root changes, so a bad value shows its
                // message and leaves the tree as it was.
                edited = rules.getRules();
            } catch (RuntimeException bad) {
                new ErrorDialog(Messages.formatObject(123, bad.getMessage()), this);
                return;
            }
            // A false answer here also returns before any change; only after it passes is the old
            // type 25 removed and the result stored.
            if (!result.apply(false))
                return;
            // The result replaces the old one.
            root.removeProperty(25);
            result.apply(true);
            for (int i = 0; i < ROWS.length; i++) {
                NodeProperty old = property(i);
                String text = fields[i].getText();
                // A row is skipped when its text matches the stored one, or when it is empty and
                // nothing is stored; clearing a field removes the old property and adds nothing.
                if (old != null && text.equals(old.getText()) || old == null && text.length() == 0)
                    continue;
                if (old != null)
                    root.removeProperty(old);
                if (text.length() > 0)
                    root.addProperty(ROWS[i][0] == 2 || ROWS[i][0] == 10 ?
                        new NodeProperty(ROWS[i][0], ROWS[i][1], text) : new NodeProperty(ROWS[i][0], text));
            }
            dates.saveItems();
            // Set only when different, so an unchanged form fires no property event for the rules.
            if (!edited.equals(root.getRules()))
                root.setProperty(new NodeProperty(0, edited));
        }
        dispose();
    }
}
