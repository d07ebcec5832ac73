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
    private Player settings;

    /** The client session to send the new anchor rank to. */
    private final ClientSession session;

    // ====================================================================================
    // - Implementation methods --------------------------------------------------------
    // ====================================================================================
    /**
     * Creates and shows the dialog.
     */
    public RankAnchorDialog(final ClientSession session, final Player settings,
            final AppFrame parent) {
        super("Examplego: Set Ranking Anchors");
        this.settings = settings;
        this.session = session;
        content.add("xGrow=t,yGrow=t", new WrappedTextArea(Messages.getString(499), 20));
        final Vector v = new Vector();
        // Ranks from 48 down to 1, so list index k holds rank 48 - k.
        for (int i = 48; i > 0; i--)
            v.addElement(RankUtil.formatDefault(i));
        content.add("ySpan=3,xGrow=f", new JScrollPane(anchorList = new JList(v),
                JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER));
        anchorList.setVisibleRowCount(3);
        // A rank outside 1 to 48, such as 0, selects index 0, which is rank 48; otherwise the
        // index is 48 minus the rank, so rank 30 selects index 18.
        if (settings.rank() > 0 && settings.rank() <= 48)
            anchorList.setSelectedIndex(48 - settings.rank());
        else
            anchorList.setSelectedIndex(0);
        // Deferred until after the current event, by which time packRelativeTo below has given the
        // list a size to scroll within.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                anchorList.ensureIndexIsVisible(anchorList.getSelectedIndex());
            }
        });
        anchorList.addListSelectionListener(this);
        final JPanel pain = new JPanel(new CellGridLayout());
        content.add("x=0,y=1,ySpan=1,yGrow=f", pain);
        pain.add(new JLabel(Messages.getString(428)));
        final PromptField nameField;
        pain.add("xGrow=t", nameField = new PromptField(settings.name));
        nameField.setEditable(false);
        content.add("x=0", limitCheckBox = new JCheckBox(Messages.getString(304), settings
                .isLimited()));
        limitCheckBox.setOpaque(false);
        limitCheckBox.addItemListener(this);
        // The list can be changed only while the limit box is checked; itemStateChanged keeps the
        // two in step.
        anchorList.setEnabled(limitCheckBox.isSelected());
        addButton(Messages.getString(8), this);
        // Only this button is matched in actionPerformed; the other button shares the listener and
        // just closes the dialog.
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
        // Sends 48 minus the selected index, so index 18 sends rank 30; an unchecked box sends 0.
        if (src == okButton)
            session.sendRank(settings.name, (limitCheckBox.isSelected()) ? 48
                    - anchorList.getSelectedIndex()
                    : 0);
        // Every button closes the dialog, whether or not anything was sent.
        dispose();
    } // end actionPerformed()

    // ===================================================================
    // - ListSelectionListener interface ---------------------------------
    // ===================================================================
    /**
     * Handles list selection events
     */
    public final void valueChanged(final ListSelectionEvent lse) {
        // A selected rank is required only while the limit box is checked.
        okButton.setEnabled(!limitCheckBox.isSelected() || !anchorList.isSelectionEmpty());
    } // end valueChanged()

    // ===================================================================
    // - ItemListener interface ------------------------------------------
    // ===================================================================
    /**
     * Handles item events
     */
    public final void itemStateChanged(final ItemEvent ie) {
        final boolean status = limitCheckBox.isSelected();
        anchorList.setEnabled(status);
        okButton.setEnabled(!status || !anchorList.isSelectionEmpty());
    } // end itemStateChanged();

} // end class RankAnchorDialog
