package unnamed;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.JComponent;

/**
 * A dialog which shows the pending list of pairs.
 */
public final class PairListDialog extends FramePanel implements ActionListener {

    // ====================================================================================
    // - Private Data Members ----------------------------------------------------------
    // ====================================================================================
    /** The session the pair list belongs to. */
    private ClientSession owner;

    /** The ok button. */
    private JButton okButton;

    /** A user data marking the pending request list. */
    private final static Object listKey = new Object();

    /**
     * A user data marking a component that is disabled while this dialog is open.
     */
    public final static Object disableKey = new Object();

    // ====================================================================================
    // - Implementation methods --------------------------------------------------------
    // ====================================================================================
    /** Creates and shows the dialog. */
    public PairListDialog(final Component parent, final java.util.ArrayList pairs,
            final ClientSession owner) {
        super(Messages.getString(584), parent);
        ComponentFactory.installOn((this.owner = owner), this);
        final ArrayList pairList;
        // A null list reopens the one stored in the session; a given list replaces the stored one.
        if (pairs == null)
            pairList = (ArrayList) owner.pendingRequests.get(listKey);
        else {
            pairList = pairs;
            owner.pendingRequests.put(listKey, pairs);
        }
        final JComponent disableMe;
        // The component under disableKey stays disabled while this dialog is open; dispose
        // re-enables it only if a pair list is still pending.
        if ((disableMe = (JComponent) owner.pendingRequests.get(disableKey)) != null)
            disableMe.setEnabled(false);

        content.add("yGrow=f,xGrow=t", new WrappedTextArea(Messages.getString(585), 40));
        final BaseWriter text = new BaseWriter(owner, 0);
        content.add("x=0,yGrow=t", text);
        final Object[] pairArgs = new Object[3];
        // The list is read in threes: two items formatted by message 593, then a string written on
        // its own. Its size must be a multiple of three; the third slot of pairArgs stays null.
        Iterator it = pairList.iterator();
        while (it.hasNext()) {
            pairArgs[0] = it.next();
            pairArgs[1] = it.next();
            text.appendStyled(Messages.formatArgs(593, pairArgs), 1, true);
            text.appendStyled((String) it.next(), 0, false);
        }
        addButton(Messages.getString(586), this);
        okButton = addButton(Messages.getString(587), this);
        packRelativeTo(parent);
        setVisible(true);
    } // end constructor

    /** Handles button events. */
    public final void actionPerformed(final ActionEvent ae) {
        final Object src = ae.getSource();
        if (src == okButton) {
            // Removed before dispose runs, so hasListKey is then false and the disabled component
            // stays disabled.
            owner.sendEmptyList();
            owner.pendingRequests.remove(listKey);
        } // end if
        dispose();
    } // end actionPerformed()

    /**
     * Re-enables the component stored under disableKey if a pair list is still pending.
     */
    public final void dispose() {
        final JComponent enableMe;
        if ((enableMe = (JComponent) owner.pendingRequests.get(disableKey)) != null)
            enableMe.setEnabled(hasListKey(owner));
        super.dispose();
    } // end dispose()

    public final Dimension getPreferredSize() {
        final Dimension superPreferredSize = super.getPreferredSize();
        // Height is raised to at least width divided by 1.414, rounded: width 400 and height 200
        // give (400000 + 707) / 1414 = 283.
        int height =
            superPreferredSize.height * 1414 < superPreferredSize.width * 1000 ? (superPreferredSize.width * 1000 + 707) / 1414
                    : superPreferredSize.height;
        return new Dimension(superPreferredSize.width, height);
    }

    // ====================================================================================
    // - Static Methods -----------------------------------------------------------------
    // ====================================================================================
    /**
     * Returns true if the session has a pending pair list.
     */
    public final static boolean hasListKey(final ClientSession session) {
        return session.pendingRequests.containsKey(listKey);
    } // end hasListKey()
} // end class PairListDialog
