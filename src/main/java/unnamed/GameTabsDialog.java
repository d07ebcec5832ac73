package unnamed;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.JCheckBox;
import javax.swing.JTabbedPane;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Dialog that displays multiple game windows in a tabbed pane.
 * Highlights tabs whose game waits for the user and can switch between them.
 */
public final class GameTabsDialog extends DocumentFrame {
    private final JTabbedPane tabs;
    private final JCheckBox advanceBox;
    /**
     * Set when auto-advance found no other waiting tab. The next tab to light up is then selected.
     */
    private boolean jumpPending;

    /**
     * Creates a tabbed game dialog and adds the initial game window.
     *
     * @param parent the parent application frame
     * @param gw the initial game window to display
     */
    public GameTabsDialog(AppFrame parent, GameWindow gw){
        super(389, parent, null);
        tabs = new JTabbedPane();
        advanceBox = new JCheckBox(Messages.getString(290));
        jumpPending = false;
        setTitle(Messages.getString(292));
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(tabs);
        getContentPane().add("South", advanceBox);
        tabs.addChangeListener(new ChangeListener(){
            private final GameTabsDialog outer;

            {
                outer = GameTabsDialog.this;
            }

            public final void stateChanged(ChangeEvent e){
                // Any selection change, including those made by updateTab, cancels a pending jump.
                GameTabsDialog.setJumpPending(outer, false);
            }
        });
        advanceBox.setSelected(Settings.getBoolean("ng,<[MI{", false));
        advanceBox.setBorderPainted(true);
        advanceBox.setBorderPaintedFlat(false);
        addTab(gw);
        pack();
        setVisible(true);
    }

    /**
     * Adds a new game window as a tab and subscribes it to board/game events.
     *
     * @param gw the game window to add
     */
    public final void addTab(GameWindow gw){
        Game g = gw.game;
        gw.setLayout(new PanelLayout(gw));
        gw.addListener(listener);
        // The tab title is the name getPlayerColor returns for the seat opposite the user's.
        tabs.add(g.getPlayerColor(RankUtil.opponentOf(g.getSeat())).name, gw);
        gw.boardState.addListener(new Listener(){
            private final GameWindow tab;
            private final GameTabsDialog dialog;

            {
                dialog = GameTabsDialog.this;
                tab = gw;
            }

            public final void onEvent(CacheKey key){
                // Every board event except index 4 refreshes the tab, but only game events 17 and
                // 18 do.
                if (key.index != 4)
                    GameTabsDialog.refreshTab(dialog, tab);
            }
        });
        g.addListener(new Listener(){
            private final GameWindow tab;
            private final GameTabsDialog dialog;

            {
                dialog = GameTabsDialog.this;
                tab = gw;
            }

            public final void onEvent(CacheKey key){
                if (key.index == 18 || key.index == 17)
                    GameTabsDialog.refreshTab(dialog, tab);
            }
        });
        updateTab(gw);
    }

    /**
     * Refreshes the tab highlight based on whose move it is. When the check
     * box is selected and the selected tab loses its highlight, moves on to
     * the next highlighted tab.
     *
     * @param gw the game window to update
     */
    private void updateTab(GameWindow gw){
        // Windows whose tabs are already removed are ignored, so late events do nothing.
        int index = tabs.indexOfComponent(gw);
        if (index == -1)
            return;
        Game game = gw.game;
        if (game.board == null)
            return;
        int seat = game.getSeat();
        BoardController bc = gw.boardState;
        // Highlighted while unfinished, the user holds seat 0 or 1, and either a score waits for
        // that seat to accept it or it is that seat's turn.
        boolean itsMe = !game.hasResult()
                && (seat == 0 || seat == 1)
                && ((bc.isScoreMode() && game.board.isAwaitingAcceptance(seat)) || bc.mode == seat);
        Color highlightBg = UIManager.getColor("org.igoweb.selTextBg");
        // The tab background is the only record of the previous highlight, so it must be read
        // before being overwritten.
        boolean wasHighlighted = highlightBg.equals(tabs.getBackgroundAt(index));
        tabs.setBackgroundAt(index, itsMe ? highlightBg : null);
        int selectedIndex = tabs.getSelectedIndex();
        if (itsMe && jumpPending){
            if (index != selectedIndex)
                tabs.setSelectedIndex(index);
            jumpPending = false;
            return;
        }
        // Auto-advance only happens when the selected tab just lost its highlight and the box is
        // checked.
        if (itsMe || !wasHighlighted || index != selectedIndex || !advanceBox.isSelected())
            return;
        jumpPending = false;
        int count = tabs.getTabCount();
        // Search wraps from the next tab. With 3 tabs and index 2 it checks 0, then 1, and
        // reaching 2 again means no tab waits.
        for (int i = index + 1; ; i++){
            if (i == count)
                i = 0;
            if (i == index){
                jumpPending = true;
                return;
            }
            if (highlightBg.equals(tabs.getBackgroundAt(i))){
                tabs.setSelectedIndex(i);
                return;
            }
        }
    }

    /**
     * Shows a message if any tab's game is neither being scored nor finished;
     * otherwise calls promptEndGame on every tab.
     */
    public final void requestClose(){
        // Every tab is checked before any is prompted, so the result is either one message or
        // prompts on all tabs.
        for (int i = tabs.getTabCount() - 1; i >= 0; i--){
            GameWindow gw = (GameWindow)tabs.getComponentAt(i);
            if (!gw.boardState.isScoreMode() && !gw.game.hasResult()){
                new MessageDialog3(Messages.getString(320), this);
                return;
            }
        }
        for (int i = tabs.getTabCount() - 1; i >= 0; i--)
            ((GameWindow)tabs.getComponentAt(i)).promptEndGame();
    }

    /** Does nothing. */
    public final void updateTitle(Object object){}

    /**
     * Removes the window's tab when it is closed. Disposes the dialog itself
     * if this was the last tab.
     *
     * @param window the child window that is closing
     */
    public final void onClose(BaseWindow window){
        // The last tab is not removed, and the whole dialog is disposed instead.
        if (tabs.getTabCount() == 1){
            dispose();
            return;
        }
        tabs.remove(window);
    }

    /** Saves the check box state then closes the dialog. */
    public final void dispose(){
        // Saved on every dispose, under the same key the constructor reads.
        Settings.setBoolean("ng,<[MI{", advanceBox.isSelected());
        super.dispose();
    }

    /**
     * Sets the field that controls tab-switch suppression.
     *
     * @param dialog the dialog to change
     * @param flag value to store
     * @return flag
     */
    public static final boolean setJumpPending(GameTabsDialog dialog, boolean flag){
        dialog.jumpPending = flag;
        return flag;
    }

    /**
     * Refreshes the highlight state of the given window's tab.
     *
     * @param dialog the dialog holding the tab
     * @param gw the game window whose tab should be refreshed
     */
    public static final void refreshTab(GameTabsDialog dialog, GameWindow gw){
        dialog.updateTab(gw);
    }
}
