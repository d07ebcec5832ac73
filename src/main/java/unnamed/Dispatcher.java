/*
 * Connects a ClientSession to the Swing windows by listening to the session, its two name lists,
 * rooms and games, and turning each event index into a dialog, panel or stored setting. The
 * constructor fills both lists from Settings before it adds the list listeners, so the restored
 * entries are not written back. List 1 comes from a map of names to expiry times and list 0 from a
 * set. Later list changes go through updateStore, which writes them to Settings. Games reported
 * with index 4 get messageListener, which routes their events through dispatchTask to handleTask.
 * The fields pending and suspended carry state from one event to a later one.
 */
package unnamed;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.CharArrayWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Stack;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;

public final class Dispatcher implements Listener
{
    public MainFrame window;
    private final ClientSession context;
    /**
     * Game waiting for its settings: set on game event 8 when the game has no handicap and
     * isPlayerColor is false for getSelf(), then used and cleared when event 12 arrives for the
     * same game.
     */
    private Game pending;
    /**
     * Set once trackDialog shows a dialog whose closing disposes the main window. After that,
     * event 54 neither disposes the window directly nor opens another such dialog.
     */
    private boolean suspended;
    private RecentGamesMenu recentGamesMenu;
    /**
     * Each holder keeps one window: tabsDialog the shared game tab dialog, joinDialog the join
     * question from event 76.
     */
    private final WindowHolder tabsDialog;
    private final WindowHolder joinDialog;
    private final Listener messageListener;

    static {
        // Runs once when the class loads, so the current ComponentFactory handler is wrapped in a
        // ClientViewBridge before any Dispatcher is built.
        ComponentFactory.setHandler(new ClientViewBridge(ComponentFactory.getHandler()));
    }
    
    public Dispatcher(final String userName, final String password, final String clientVersion, final Transport transport) {
        // The session id falls back to 0 when Settings has no value; event 73 stores a new one
        // under the same key.
        this(userName, password, clientVersion, transport, Settings.getLong("Z}TC_?~D", 0L));
    }
    
    public Dispatcher(final String userName, final String password, final String clientVersion, final Transport transport, final long sessionId) {
        this.pending = null;
        this.suspended = false;
        this.tabsDialog = new WindowHolder();
        this.joinDialog = new WindowHolder();
        this.messageListener = new Listener() {
            private final Dispatcher dispatcher = Dispatcher.this;
            
            @Override
            public final void onEvent(final CacheKey cacheKey) {
                dispatchTask(this.dispatcher, cacheKey);
            }
        };
        this.context = new ClientSession(userName, password, clientVersion, sessionId, new UiThreadPoster(), transport);
        // Stays false if anything up to the end of the try block throws, so the finally block
        // removes this listener and the session does not keep calling a partly built dispatcher.
        boolean registered = false;
        // Entries of list 1 are stored with an expiry time; expired ones are dropped.
        final HashMap map = (HashMap)Settings.getObject("r.AM{_FP", new HashMap());
        final long currentTimeMillis = System.currentTimeMillis();
        final Iterator<String> iterator = map.keySet().iterator();
        while (iterator.hasNext()) {
            final String key = iterator.next();
            // The cast unboxes the stored Long. An expiry time equal to or before now removes the
            // entry from the map; later ones add the name to list 1.
            if (currentTimeMillis >= (long)map.get(key)) {
                iterator.remove();
            }
            else {
                this.context.addToList(1, key);
            }
        }
        for (final String name : (HashSet<String>)Settings.getObject(":|^fdYdu", new HashSet())) {
            this.context.addToList(0, name);
        }
        try {
            this.context.addListener(this);
            this.window = new MainFrame(this.context);
            // One listener per list, indexes 0 and 1. The loop value is copied into listIndex so
            // that each listener keeps its own index.
            for (int i = 0; i < 2; ++i) {
                final int listIndex = i;
                this.context.getList(i).addListener(new Listener() {
                    private final int index = listIndex;
                    private final Dispatcher dispatcher;
                    
                    {
                        this.dispatcher = Dispatcher.this;
                    }
                    
                    @Override
                    public final void onEvent(final CacheKey cacheKey) {
                        dispatchStore(this.dispatcher, this.index, cacheKey);
                    }
                });
            }
            registered = true;
        }
        finally {
            if (!registered && this.context != null) {
                this.context.removeListener(this);
            }
        }
    }
    
    @Override
    public final void onEvent(final CacheKey cacheKey) {
        // The index selects the kind of session event; indexes not listed here are ignored.
        switch (cacheKey.index) {
            // From here on the game's events reach handleTask through messageListener.
            case 4: {
                ((Game)cacheKey.extra).addListener(this.messageListener);
                break;
            }
            case 5:
            case 6:
            case 7: {
                ComponentFactory.showMessage(cacheKey, this.window);
                break;
            }
            case 8: {
                // The panel receives recentGamesMenu, which stays null until event 53 has run.
                this.window.addPanel(new ChatRoomPanel((GameRoom)cacheKey.owner, this.context, this.window, this.recentGamesMenu), true);
                break;
            }
            case 53: {
                // The main window is shown and refreshed first; only then is the RecentGamesMenu
                // created for later room panels.
                this.window.setVisible(true);
                this.window.updateAll();
                this.recentGamesMenu = new RecentGamesMenu(this.context);
                break;
            }
            case 54: {
                // While suspended is false, an event without a message simply disposes the main
                // window. In every other case the other windows are disabled, and if suspended is
                // still false, a message dialog is shown whose closing disposes the main window.
                if (!this.suspended && cacheKey.extra == null) {
                    this.window.dispose();
                }
                else {
                    this.disableOtherComponents();
                }
                if (!this.suspended && cacheKey.extra != null) {
                    this.trackDialog(ComponentFactory.createMessage((String)cacheKey.extra, 7, null));
                    break;
                }
                break;
            }
            case 55: {
                new UserProfileDialog((RecordHeader)cacheKey.extra, this.window, this.context, this.window.listener);
                break;
            }
            // The room is registered with this dispatcher, so its events enter this same switch.
            case 57: {
                ((GameRoom)cacheKey.extra).addListener(this);
                break;
            }
            case 58: {
                BaseWriter.handle(cacheKey, this.window);
                break;
            }
            case 60: {
                this.trackDialog(ComponentFactory.createMessage((String)cacheKey.extra, 7, null));
                break;
            }
            case 61: {
                final PlayerMessenger playerMessenger = (PlayerMessenger)cacheKey.extra;
                // sendJoin is called unless isOptionOff is true, the messenger has pending input,
                // or the player is in list 0. A player below level 3 is then released with no
                // panel. In all other cases a ChatPanel is added, with hasPending as the second
                // addPanel argument.
                if (!this.window.isOptionOff() && !playerMessenger.hasPending && !this.context.isInList(0, playerMessenger.player.name)) {
                    playerMessenger.sendJoin();
                    if (playerMessenger.player.getLevel() < 3) {
                        playerMessenger.release();
                        break;
                    }
                }
                this.window.addPanel(new ChatPanel(playerMessenger, this.context, this.window), playerMessenger.hasPending);
                break;
            }
            case 62: {
                ComponentFactory.createMessage(Messages.getString(302), 6, this.window).addWindowListener(new WindowAdapter() {
                    private final Dispatcher dispatcher = Dispatcher.this;
                    
                    @Override
                    public final void windowClosed(final WindowEvent windowEvent) {
                        // sendNoOp is called only after the message dialog has been closed.
                        getContext(this.dispatcher).sendNoOp();
                    }
                });
                break;
            }
            case 63: {
                this.window.refreshMenuState();
                break;
            }
            case 64: {
                ComponentFactory.createMessage(Messages.getString(224), 6, this.window);
                break;
            }
            case 67: {
                new PairListDialog(this.window, (ArrayList)cacheKey.extra, this.context);
                break;
            }
            // Indexes 68 to 70 all hand the short in extra to PairListHelper: accept, a new helper
            // tied to the window, or decline.
            case 68: {
                PairListHelper.accept(this.context, (short)cacheKey.extra);
                break;
            }
            case 69: {
                new PairListHelper(this.context, this.window, (short)cacheKey.extra);
                break;
            }
            case 70: {
                PairListHelper.decline(this.context, (short)cacheKey.extra);
                break;
            }
            case 71: {
                // args[0] is the name and args[2] the amount, and the whole array also fills
                // message 223.
                final Object[] args = (Object[])cacheKey.extra;
                final String name = (String)args[0];
                final long amount = (long)args[2];
                new MessageDialog3(Messages.getString(468), Messages.formatArgs(223, args), JOptionPane.QUESTION_MESSAGE, this.window, new String[] { Messages.getString(56), Messages.getString(57) }, new ActionListener() {
                    private final String recipient = name;
                    private final long value = amount;
                    private final Dispatcher dispatcher;
                    
                    {
                        this.dispatcher = Dispatcher.this;
                    }
                    
                    @Override
                    public final void actionPerformed(final ActionEvent actionEvent) {
                        // Only the button labelled with message 56 acts. A guest sends the name
                        // from the event and everyone else sends their own name, in both cases
                        // with the amount.
                        if (actionEvent.getActionCommand().equals(Messages.getString(56))) {
                            getContext(this.dispatcher).sendLong(getContext(this.dispatcher).getSelf().isGuest() ? this.recipient : getContext(this.dispatcher).getSelf().name, this.value);
                        }
                    }
                });
                break;
            }
            case 72: {
                this.showError((Throwable)cacheKey.extra);
                break;
            }
            case 73: {
                // Stores the session id that the first constructor reads on the next start.
                Settings.setLong("Z}TC_?~D", (long)cacheKey.extra);
                break;
            }
            case 74: {
                ComponentFactory.createMessage(Messages.formatObject(618, cacheKey.extra), 5, this.window);
                break;
            }
            case 75: {
                ComponentFactory.createMessage(Messages.formatObject(619, cacheKey.extra), 5, this.window);
                break;
            }
            // The flag picks both the title and the message text. The dialog is kept in
            // joinDialog, and the game is joined only on the accept button.
            case 76: {
                final Object[] args = (Object[])cacheKey.extra;
                final GameRoom gameRoom = (GameRoom)args[0];
                final Game game = (Game)args[1];
                final boolean booleanValue = (boolean)args[2];
                this.joinDialog.show(new MessageDialog3(Messages.getString(booleanValue ? 561 : 399), Messages.formatObject(booleanValue ? 620 : 621, gameRoom.name), JOptionPane.QUESTION_MESSAGE, this.window, new String[] { Messages.getString(56), Messages.getString(57) }, new ActionListener() {
                    private final Game target = game;
                    
                    @Override
                    public final void actionPerformed(final ActionEvent actionEvent) {
                        if (actionEvent.getActionCommand().equals(Messages.getString(56))) {
                            this.target.join();
                        }
                    }
                }));
                break;
            }
            case 77: {
                // The message text depends on isStandalone; either form gets message 240 as its
                // argument.
                ComponentFactory.createMessage(Messages.formatObject(Messages.isStandalone() ? 633 : 632, Messages.getString(240)), 6, this.window);
                break;
            }
            case 78: {
                // Same choice as index 77, but the dialog goes through trackDialog, so closing it
                // disposes the main window.
                this.trackDialog(ComponentFactory.createMessage(Messages.formatObject(Messages.isStandalone() ? 635 : 634, Messages.getString(240)), 7, null));
                break;
            }
            case 79:
            case 80: {
                // Both indexes rebuild the recent menu from the session's recentGames.
                this.window.rebuildRecentMenu(this.context.recentGames);
                break;
            }
        }
    }
    
    private void updateStore(final int listIndex, final CacheKey cacheKey) {
        // Names are passed through Player.normalize, so the stored and removed keys are always the
        // normalized form.
        final String name = Player.normalize((String)cacheKey.extra);
        // Index 0 adds the name and index 1 removes it. List 0 is a set whose change also
        // refreshes every ChannelPopupMenu, and list 1 is a map from name to expiry time. Each
        // change reads the whole object, edits it and writes it back.
        switch (cacheKey.index) {
            case 0: {
                if (listIndex == 0) {
                    final HashSet<String> set = (HashSet<String>)Settings.getObject(":|^fdYdu", new HashSet());
                    set.add(name);
                    Settings.setObject(":|^fdYdu", set);
                    ChannelPopupMenu.refreshAll();
                    break;
                }
                final HashMap<String, Long> map = (HashMap<String, Long>)Settings.getObject("r.AM{_FP", new HashMap());
                // expires one year (365 days in milliseconds) from now
                map.put(name, new Long(System.currentTimeMillis() + 31536000000L));
                Settings.setObject("r.AM{_FP", map);
                break;
            }
            case 1: {
                if (listIndex == 0) {
                    final HashSet<String> set = (HashSet<String>)Settings.getObject(":|^fdYdu", new HashSet());
                    set.remove(name);
                    Settings.setObject(":|^fdYdu", set);
                    ChannelPopupMenu.refreshAll();
                    break;
                }
                final HashMap<String, Long> map = (HashMap<String, Long>)Settings.getObject("r.AM{_FP", new HashMap());
                map.remove(name);
                Settings.setObject("r.AM{_FP", map);
                break;
            }
        }
    }
    
    private void handleTask(final CacheKey cacheKey) {
        final Game game = (Game)cacheKey.owner;
        switch (cacheKey.index) {
            case 8: {
                if (!game.hasHandicap && !game.isPlayerColor(this.context.getSelf())) {
                    this.pending = game;
                    break;
                }
                break;
            }
            case 12: {
                // Only the game stored by event 8 opens a GameSettingsDialog; settings for any
                // other game are ignored.
                if (game == this.pending) {
                    this.pending = null;
                    new GameSettingsDialog(this.context, game, (GameSettings)cacheKey.extra, this.window);
                    break;
                }
                break;
            }
            case 13: {
                final Object[] array = (Object[])cacheKey.extra;
                // The text in array[2] is shown unless array[1] is the local user.
                if (!this.context.getSelf().equals(array[1])) {
                    ComponentFactory.createMessage((String)array[2], 5, this.window);
                    break;
                }
                break;
            }
            case 15: {
                // Setup games open a ReplayPanel and others a GameWindow; either one is
                // initialized before it is placed.
                final GameWindow gameWindow = game.isSetup() ? new ReplayPanel(this.context, game, (BoardState)cacheKey.extra, this.window) : new GameWindow(this.context, game, (BoardState)cacheKey.extra, this.window);
                gameWindow.initialize();
                // Games of type 3 where the local player holds colour 1 share one tab dialog kept
                // in tabsDialog. The first creates it and later ones add tabs. All other games get
                // their own frame.
                if (game.gameType == 3 && game.getPlayerColor(1).equals(this.context.getSelf())) {
                    if (!this.tabsDialog.isOpen()) {
                        this.tabsDialog.show(new GameTabsDialog(this.window, gameWindow));
                        ComponentFactory.installOn(this.context, this.tabsDialog.window);
                        break;
                    }
                    ((GameTabsDialog)this.tabsDialog.window).addTab(gameWindow);
                    break;
                }
                else {
                    ComponentFactory.installOn(this.context, new DocumentFrame(389, this.window, gameWindow));
                    break;
                }
            }
            case 33: {
                this.window.showErrorDialog((String)cacheKey.extra);
                break;
            }
        }
    }
    
    // The named dialog is left enabled; closing it disposes the main window.
    private void trackDialog(final MessageDialog3 dialog) {
        // Setting suspended before the dialog is shown makes a later event 54 skip its own dispose
        // and message.
        this.suspended = true;
        dialog.setName("bsYpZ5fJ");
        dialog.addWindowListener(new WindowAdapter() {
            private final Dispatcher dispatcher = Dispatcher.this;
            
            @Override
            public final void windowClosed(final WindowEvent windowEvent) {
                getWindow(this.dispatcher).dispose();
            }
        });
        ComponentFactory.installOn(this.context, dialog);
    }
    
    private void disableOtherComponents() {
        final Stack<Component[]> stack = new Stack<Component[]>();
        // Walks every frame of the WindowMenu stored under ComponentFactory.sentinel, except the
        // one named by trackDialog, depth first with an explicit stack. Each component below a
        // content pane is disabled except the main window's tabbedPane, whose own children are
        // still disabled.
        for (final JFrame jFrame : (Collection<JFrame>)((WindowMenu)this.context.pendingRequests.get(ComponentFactory.sentinel)).getFrames()) {
            if (!"bsYpZ5fJ".equals(jFrame.getName())) {
                stack.push(jFrame.getContentPane().getComponents());
            }
        }
        final JTabbedPane tabbedPane = this.window.tabbedPane;
        while (!stack.isEmpty()) {
            final Component[] array = stack.pop();
            for (int i = 0; i < array.length; ++i) {
                if (array[i] != tabbedPane) {
                    array[i].setEnabled(false);
                }
                if (array[i] instanceof Container) {
                    stack.push(((Container)array[i]).getComponents());
                }
            }
        }
    }
    
    private void showError(final Throwable t) {
        // The stack trace is printed into a CharArrayWriter so that it can become part of the
        // message text. An OutOfMemoryError gets a fixed message instead, with no trace or
        // versions.
        final CharArrayWriter charArrayWriter = new CharArrayWriter();
        t.printStackTrace(new PrintWriter(charArrayWriter, true));
        final AppFrame appFrame = new AppFrame(Messages.getString(13));
        final String text;
        if (t instanceof OutOfMemoryError) {
            text = Messages.getString(569);
        }
        else {
            final String beta = Config.getConfig("version.beta");
            final String bugfix = Config.getConfig("version.bugfix");
            // The third version part is the bugfix number as an Integer, or bugfix followed by
            // beta as text when version.beta is set. new Integer throws NumberFormatException if
            // major, minor or that bugfix value is missing or not a number.
            text = Messages.formatArgs(329, new Object[] { charArrayWriter.toString(), new Integer(Config.getConfig("version.major")), new Integer(Config.getConfig("version.minor")), beta == null ? new Integer(bugfix) : new StringBuffer().append(bugfix).append(beta).toString(), System.getProperty("java.vendor"), System.getProperty("java.version") });
        }
        appFrame.getContentPane().add(new JScrollPane(new WrappedTextArea(text, 40), JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER));
        appFrame.pack();
        appFrame.setVisible(true);
    }
    
    /**
     * Static entry points that let the anonymous listeners reach the private handlers and fields.
     */
    public static final void dispatchTask(final Dispatcher dispatcher, final CacheKey cacheKey) {
        dispatcher.handleTask(cacheKey);
    }
    
    public static final void dispatchStore(final Dispatcher dispatcher, final int listIndex, final CacheKey cacheKey) {
        dispatcher.updateStore(listIndex, cacheKey);
    }
    
    public static final ClientSession getContext(final Dispatcher dispatcher) {
        return dispatcher.context;
    }
    
    public static final MainFrame getWindow(final Dispatcher dispatcher) {
        return dispatcher.window;
    }
}
