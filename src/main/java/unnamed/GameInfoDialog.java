package unnamed;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Read-only game summary. The constructor itself packs and shows the dialog.
 */
public final class GameInfoDialog
    extends FramePanel
    implements ActionListener
{
    public GameInfoDialog(
        final Player black, final Player white, int gameType,
        boolean isPrivate, Rules rules, GameTree tree, Component parent
    ) {
        super(Messages.getString(546), parent);

        final JPanel blackPanel = new JPanel(new CellGridLayout());
        content.add("x=0,xGrow=t", blackPanel);

        JLabel label = new JLabel(Messages.getString(448));
        blackPanel.add(label);
        PromptField field = new PromptField(black.name, false);
        blackPanel.add("xGrow=t", field);

        JPanel whitePanel = new JPanel(new CellGridLayout());
        content.add(whitePanel);

        label = new JLabel(Messages.getString(313));
        whitePanel.add(label);
        field = new PromptField(white.name, false);
        whitePanel.add("xGrow=t", field);

        JPanel gameTypePanel = new JPanel(new CellGridLayout());
        content.add("x=0", gameTypePanel);

        label = new JLabel(Messages.getString(383));
        gameTypePanel.add(label);
        // gameType is an offset from message 210, so it must stay within the messages that follow
        // it.
        label = new JLabel(Messages.getString(210 + gameType), JLabel.RIGHT);
        gameTypePanel.add("xGrow=t", label);

        // An empty label keeps the same number of cells when the game is not private, so the rule
        // editor's row placement does not change.
        label = new JLabel(isPrivate ? Messages.getString(579) : "", JLabel.RIGHT);
        content.add(label);

        SgfRuleEditor ruleEditor = new SgfRuleEditor(
            rules, true, true, false
        );
        content.add("x=0,xSpan=2", ruleEditor);

        addButton(Messages.getString(16), this);
        // Packing before setResizable and setVisible sizes the fixed window to its content.
        pack();
        setResizable(false);
        setVisible(true);
    }

    /**
     * The single button only closes the dialog.
     */
    public final void actionPerformed(ActionEvent evt) {
        dispose();
    }
}
