package unnamed;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;

/**
 * The document panel of a board window (GameEditor, GameWindow): a header (tool menu, status,
 * window menu), the board, a side panel with one ClockPanel per colour and a footer holding the
 * content area (the note pane) and the button row, placed by a PanelLayout. Events to its
 * listeners, owned by this window: 0 title changed (extra = the title), 1 layout changed (wide or
 * not), 2 closed.
 */
public abstract class BaseWindow extends JPanel implements ActionListener {
    public GameTree tree;
    public BoardController boardState;
    public BoardPanel boardPanel;
    public final JPanel header = new JPanel(new BorderLayout()), side = new JPanel(new GridLayout(2, 1, 0, 2));
    /** True while the footer stands right of the board (landscape). */
    public boolean wide = true;
    public final JButton newButton = new JButton(Messages.getString(166));
    public final JButton openButton = new JButton(Messages.getString(167));
    public final JButton helpButton = new JButton(Messages.getString(14));
    public final JButton backButton = new JButton(new SymbolIcon(1)), forwardButton = new JButton(new SymbolIcon(2));
    private final JButton startButton = new JButton(new SymbolIcon(0)), endButton = new JButton(new SymbolIcon(3));
    /** The four navigation buttons: first node, back, forward, last node of the active line. */
    public final JPanel navigator = new JPanel(new GridLayout(1, 4));
    /** Shows or hides the button row. */
    public final JMenuItem toolItem = new JCheckBoxMenuItem("", true);
    public final JMenuItem optionsItem = new JMenuItem(Messages.getString(173));
    public final JMenuItem helpItem = new JMenuItem(Messages.getString(14));
    /** Estimates the score of the position; 19x19 boards only. */
    public final JMenuItem estimateItem = new JMenuItem(Messages.getString(171));
    /** Only when standalone. */
    public final JMenuItem closeItem = Messages.isStandalone() ? new JMenuItem(Messages.getString(174)) : null;
    private final JPanel footer = new JPanel(new BorderLayout()), contentArea = new JPanel(new BorderLayout());
    private final JPanel toolbar = new JPanel(new CellGridLayout());
    private final JLabel status = new JLabel();
    private final JMenu menu = new JMenu(Messages.getString(161));
    private final ArrayList buttons = new ArrayList();
    private final ClockPanel[] sideItems = new ClockPanel[2];
    private NoteScrollPane notePane;
    private final EventSource events = new EventSource();
    private final Listener treeListener = new Listener() {
        public void onEvent(CacheKey event) {
            processEvent(event);
        }
    };

    /**
     * Builds the window's parts for the tree; the subclass's addButtons runs before this returns.
     */
    public void attach(GameTree tree, PanelLayout layout) {
        this.tree = tree;
        boardState = new BoardController(tree.root.getRules());
        boardPanel = new BoardPanel(boardState);
        boardPanel.installKeyBinding();
        createTreeView(boardPanel, tree);
        contentArea.add(notePane = new NoteScrollPane(tree, true));
        footer.add(contentArea);
        footer.add("South", toolbar);
        for (int i = 0; i < 2; i++) {
            NodeProperty name = tree.root.findProperty(2, i);
            side.add(sideItems[i] = createPanelFor(i, name == null ? null : name.getText()));
        }
        JMenuBar bar = new JMenuBar();
        bar.add(menu);
        menu.add(estimateItem);
        estimateItem.setEnabled(new ScoreEstimator().isStandardBoard(boardState));
        bar.setBorder(null);
        header.add(status);
        header.add("After", bar);
        JButton[] navigation = {startButton, backButton, forwardButton, endButton};
        for (int i = 0; i < navigation.length; i++)
            navigator.add(navigation[i]);
        AbstractButton[] sources = {newButton, openButton, helpButton, startButton, backButton,
            forwardButton, endButton, toolItem, optionsItem, helpItem, closeItem, estimateItem};
        for (int i = 0; i < sources.length; i++)
            if (sources[i] != null)
                sources[i].addActionListener(this);
        addButtons(buttons);
        setLayout(layout);
        add(header);
        add(boardPanel);
        add(side);
        add(footer);
        tree.addListener(treeListener);
        refreshView();
    }

    /** Keeps the board following the tree; GameWindow makes its own. */
    public void createTreeView(BoardPanel boardPanel, GameTree tree) {
        new BoardUpdater(boardPanel, tree, true);
    }

    /** The side panel of a colour, showing the player's name. */
    public ClockPanel createPanelFor(int color, String name) {
        return new ClockPanel(color, boardState, name);
    }

    /** Subclasses add their buttons to the list, then call this. */
    public void addButtons(ArrayList list) {
        addLayoutRow(toolbar, list, wide);
    }

    /** Puts the buttons in one row, or in one column when vertical. */
    public void addLayoutRow(JPanel panel, ArrayList list, boolean vertical) {
        for (int i = 0; i < list.size(); i++)
            panel.add(vertical ? "x=0" : null, (Component) list.get(i));
    }

    /** Items for the window menu; null is a separator. */
    public void addMenuItems(JMenuItem[] items) {
        for (int i = 0; i < items.length; i++) {
            if (items[i] == null)
                menu.addSeparator();
            else
                menu.add(items[i]);
        }
    }

    /** The layout changed between wide (footer right of the board) and tall. */
    public void layoutPanels(boolean vertical) {
        wide = vertical;
        toolbar.removeAll();
        addLayoutRow(toolbar, buttons, vertical);
        events.notifyEvent(new CacheKey(this, 1, null));
    }

    public final JComponent getFooter() {
        return footer;
    }

    public final JPanel getContentArea() {
        return contentArea;
    }

    public final JComponent getNotePane() {
        return notePane;
    }

    public final ClockPanel getSideItem(int color) {
        return sideItems[color];
    }

    public void setToolbarVisible(boolean visible) {
        toolbar.setVisible(visible);
        toolItem.setSelected(visible);
        revalidate();
    }

    public void setEditingEnabled(boolean enabled) {
        boardState.setEditable(enabled);
    }

    public final void addListener(Listener listener) {
        events.addListener(listener);
    }

    public final void removeListener(Listener listener) {
        events.removeListener(listener);
    }

    /** Tells the listeners of event index (2 closes the window); the title goes with it. */
    public final void fireEvent(int index) {
        events.notifyEvent(new CacheKey(this, index, getTitle()));
    }

    public String getTitle() {
        return getDocumentName();
    }

    public String getDocumentName() {
        return "";
    }

    public String getStatusText() {
        return "";
    }

    /** Tree events: the status and the navigation buttons follow the current node. */
    public void processEvent(CacheKey event) {
        refreshView();
    }

    public void refreshView() {
        status.setText(getStatusText());
        startButton.setEnabled(tree.current.parent != null);
        backButton.setEnabled(tree.current.parent != null);
        forwardButton.setEnabled(tree.current.activeChild != null);
        endButton.setEnabled(tree.current.activeChild != null);
    }

    public void refreshMenus() {
        updateControls();
    }

    /** Enables the subclass's menu items. */
    public void updateControls() {
    }

    public final void addProperty(NodeProperty prop) {
        addProperty(null, prop);
    }

    /** Takes the property off the current node. */
    public final void removeProperty(NodeProperty prop) {
        removeProperty(tree.current, prop);
    }

    public void beginBatch() {
    }

    public void commitBatch() {
    }

    public void resetTool() {
    }

    public void appendCoord(BoardPoint point) {
    }

    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();
        GameNode node = tree.current;
        if (source == newButton)
            newGame();
        else if (source == openButton) {
            File file = FileDialogs.chooseFile(this, Messages.getString(680), (File) null, false);
            if (file != null)
                WelcomeFrame.loadFile(file, (AppFrame) getTopLevelAncestor());
        } else if (source == helpButton || source == helpItem)
            bV.showHelp(getHelpPage());
        else if (source == closeItem)
            promptEndGame();
        else if (source == optionsItem)
            showGameInfo();
        else if (source == estimateItem)
            new ScoreEstimator().showEstimate(boardState, this, getTitle());
        else if (source == toolItem)
            setToolbarVisible(toolItem.isSelected());
        else if (source == startButton)
            setCurrentNode(tree.root);
        else if (source == backButton && node.parent != null)
            setCurrentNode(node.parent);
        else if (source == forwardButton && node.activeChild != null)
            setCurrentNode(node.activeChild);
        else if (source == endButton) {
            while (node.activeChild != null)
                node = node.activeChild;
            setCurrentNode(node);
        }
    }

    /** A new editor window for a new game. */
    private void newGame() {
        try {
            new DocumentFrame(168, this, new GameEditor(new SgfFile((File) null)));
        } catch (Exception ex) {
            new MessageDialog3(Messages.formatArgs(193, new Object[] {null, ex.getMessage()}), this);
        }
    }

    /** Make the node current. */
    public abstract void setCurrentNode(GameNode node);

    /** Add the property to the node (the current node if null). */
    public abstract void addProperty(GameNode node, NodeProperty prop);

    public abstract void removeProperty(GameNode node, NodeProperty prop);

    /** Set the colour to play; false if the board may not change. */
    public abstract boolean requestMode(int color);

    public abstract void showGameInfo();

    /** The user asked to close the window. */
    public abstract void promptEndGame();

    public abstract String getHelpPage();
}
