/*
 * Builds and shows a window for choosing a user's ranking anchor from 48 ranks. It shows the
 * user's name read-only and has a check box that limits the user. The constructor fills the list,
 * preselects the user's current rank, registers itself as a listener, then packs and shows the
 * frame. Two listener methods keep the OK button usable only when the limit is off or a rank is
 * selected. actionPerformed sends either the chosen rank or 0 to the session before closing.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/** A dialog for setting a user's ranking anchor. */
public final class RankAnchorDialog extends FramePanel implements ActionListener, ItemListener,
        ListSelectionListener {

    // ====================================================================================
    // - Private Instance Data ----------------------------------------------------------
    // ====================================================================================
    /** The list of ranks to choose from. */
    private final JList anchorList;

    /** The OK button. */
    private final JButton okButton;

    /** The limit check box. */
    private final JCheckBox limitCheckBox;

    /** The user whose anchor is being set. */
    private Player user;

    /** The client session to send the new anchor rank to. */
    private final ClientSession session;

    // ====================================================================================
    // - Implementation methods --------------------------------------------------------
    // ====================================================================================
    /**
     * Creates and shows the dialog.
     */
    public RankAnchorDialog(final ClientSession session, final Player user,
            final AppFrame parent) {
        super("Examplego: Set Ranking Anchors");
        this.user = user;
        this.session = session;
        content.add("xGrow=t,yGrow=t", new WrappedTextArea(Messages.getString(499), 20));
        final Vector ranks = new Vector();
        // Ranks from 48 down to 1, so list index k holds rank 48 - k.
        for (int i = 48; i > 0; i--)
            ranks.addElement(RankUtil.formatDefault(i));
        content.add("ySpan=3,xGrow=f", new JScrollPane(anchorList = new JList(ranks),
                JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER));
        anchorList.setVisibleRowCount(3);
        // A rank in 1 to 48 maps to index 48 - rank, so rank 30 selects index 18; any other rank,
        // including 0, selects index 0, the top rank 48.
        if (user.rank() > 0 && user.rank() <= 48)
            anchorList.setSelectedIndex(48 - user.rank());
        else
            anchorList.setSelectedIndex(0);
        // Deferred so that, when the dialog is built on the event thread, the scroll happens after
        // the pack and setVisible calls below have sized the scroll pane.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                anchorList.ensureIndexIsVisible(anchorList.getSelectedIndex());
            }
        });
        // Added after the initial selection, so setting that selection did not call valueChanged;
        // the OK button starts enabled.
        anchorList.addListSelectionListener(this);
        final JPanel namePanel = new JPanel(new CellGridLayout());
        content.add("x=0,y=1,ySpan=1,yGrow=f", namePanel);
        namePanel.add(new JLabel(Messages.getString(428)));
        final PromptField nameField;
        namePanel.add("xGrow=t", nameField = new PromptField(user.name));
        nameField.setEditable(false);
        content.add("x=0", limitCheckBox = new JCheckBox(Messages.getString(304), user
                .isLimited()));
        limitCheckBox.setOpaque(false);
        limitCheckBox.addItemListener(this);
        // The list follows the check box from the start, using the same rule itemStateChanged
        // applies on later changes.
        anchorList.setEnabled(limitCheckBox.isSelected());
        addButton(Messages.getString(8), this);
        okButton = addButton(Messages.getString(16), this);
        packRelativeTo(parent);
        setResizable(false);
        setVisible(true);
    } // end constructor

    /**
     * Handles button events.
     */
    public final void actionPerformed(final ActionEvent ae) {
        final Object src = ae.getSource();
        // Only OK sends; the other button falls through to dispose alone. Index 18 sends 48 - 18 =
        // 30, and an unchecked box sends 0 whatever is selected.
        if (src == okButton)
            session.sendRank(user.name, (limitCheckBox.isSelected()) ? 48
                    - anchorList.getSelectedIndex()
                    : 0);
        dispose();
    } // end actionPerformed()

    // ===================================================================
    // - ListSelectionListener interface ---------------------------------
    // ===================================================================
    /**
     * Handles list selection events
     */
    public final void valueChanged(final ListSelectionEvent lse) {
        // With the limit on, an empty selection would make the send above use index -1 and rank
        // 49, so OK stays disabled until a rank is picked.
        okButton.setEnabled(!limitCheckBox.isSelected() || !anchorList.isSelectionEmpty());
    } // end valueChanged()

    // ===================================================================
    // - ItemListener interface ------------------------------------------
    // ===================================================================
    /**
     * Handles item events
     */
    public final void itemStateChanged(final ItemEvent ie) {
        final boolean limited = limitCheckBox.isSelected();
        anchorList.setEnabled(limited);
        // Repeats the rule in valueChanged, because toggling the box changes the outcome without
        // any selection event.
        okButton.setEnabled(!limited || !anchorList.isSelectionEmpty());
    } // end itemStateChanged();

} // end class RankAnchorDialog
