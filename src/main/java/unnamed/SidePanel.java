/*
 * Base for panels that are stepped through with previous and next buttons and that report steps
 * through a listener. Subclasses supply a title, say whether they can apply, perform the apply,
 * and may override beforeDispose. Events go out through fireAction, which wraps this panel and an
 * int value in a CacheKey. It passes that key to the single stored listener, which addListener
 * builds up.
 */
package unnamed;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * An abstract panel with previous and next buttons that reports events to a listener.
 */
public abstract class SidePanel extends JPanel {

    // ===================================================================================
    // - Public Data Members ----------------------------------------------------------
    // ===================================================================================
    final public JPanel buttonPanel = new JPanel(new CellGridLayout());
    /**
     * Both buttons are created with the panel, each with a WindowButtonIcon chosen by 0 or 1.
     */
    public final JButton prevButton = new JButton(new WindowButtonIcon(0));
    public final JButton nextButton = new JButton(new WindowButtonIcon(1));

    // ===================================================================================
    // - Private Data Members ---------------------------------------------------------
    // ===================================================================================
    private Listener listener;

    // ===================================================================================
    // - Implementation methods --------------------------------------------------------
    // ===================================================================================
    public SidePanel() {
        super(new CellGridLayout());
        // One Insets object is given to both buttons as their margin.
        final Insets buttonInsets = new Insets(2, 2, 2, 2);
        prevButton.setToolTipText(Messages.getString(12));
        prevButton.setMargin(buttonInsets);

        nextButton.setToolTipText(Messages.getString(519));
        nextButton.setMargin(buttonInsets);

        // A click on the next button fires value 1 to the listener.
        nextButton.addActionListener(new ActionListener() {
            public final void actionPerformed(final ActionEvent ae) {
                fireAction(1);
            }
        });
    } // end constructor


    public abstract String getTitle();
    public abstract boolean canApply();
    public abstract void apply();

    /**
     * Does nothing by default; a subclass overrides it for its own work.
     */
    public void beforeDispose() {}

       // ---------------------------------------------------------------------------------------
        // addListener()
        //
        // Adds a listener for the events of this panel.
        // ---------------------------------------------------------------------------------------
        public final void addListener(final Listener listener) {
            // The stored listener is replaced by what CompositeListener.combine returns for the
            // old and new one; on the first call the old one is null.
            this.listener = CompositeListener.combine(this.listener, listener);
        }

    // ---------------------------------------------------------------------------------------
    // fireAction()
    //
    // Sends an event with the given value to the listener.
    // ---------------------------------------------------------------------------------------
    public final void fireAction(final int value) {
        // If addListener has never been called, the event is dropped silently.
        if (listener != null)
            listener.onEvent(new CacheKey(this, value));
    } // end fireAction()

    // ---------------------------------------------------------------------------------------
    // setNextEnabled()
    //
    // Enables or disables the next button.
    //
    // ---------------------------------------------------------------------------------------
    public final void setNextEnabled(final boolean enabled) {
        // Only the next button is affected; its tooltip and listener stay in place.
        nextButton.setEnabled(enabled);
    } // end setNextEnabled()



} // end class SidePanel
