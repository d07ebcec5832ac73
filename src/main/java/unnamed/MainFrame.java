/*
 * Builds the client's main window: a menu bar whose items share one listener, and a content area
 * that holds side panels either directly or inside a tab pane. MainFrameListener sends menu clicks
 * to handleAction, panel events to handleEvent, and tab selection changes to clearing a tab's
 * highlight. Most top-level menus start disabled, and updateAll later enables every menu on the
 * bar. refreshMenuState sets items by the player's guest status and level, and adds the advanced
 * menu at level 3 or above. A lone side panel sits in the content pane; when a second one arrives,
 * both move into the tab pane, and when one tab remains it moves back out.
 */
package unnamed;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.BorderFactory;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.RepaintManager;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.border.BevelBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public final class MainFrame extends AppFrame {
    /**
     * One listener object serves every menu item, the tab pane and each added SidePanel. It routes
     * by event source or by event index, so no item needs a listener of its own.
     */
    public final MainFrameListener listener = new MainFrameListener();
    /**
     * The window listener sets this through setActive, to true when the frame is activated and to
     * false when it is deactivated.
     */
    public boolean active = true;
    /**
     * Each holder is given a newly built window on every click of its menu action.
     */
    private final WindowHolder preferencesHolder = new WindowHolder();
    private final WindowHolder serverStatsHolder = new WindowHolder();
    private final WindowHolder imageLoaderHolder = new WindowHolder();
    private final WindowHolder channelOneHolder = new WindowHolder();
    private final WindowHolder channelTwoHolder = new WindowHolder();
    private final JMenuItem serverStatsItem = new JMenuItem(Messages.getString(502));
    private final JMenuItem preferencesItem = new JMenuItem(Messages.getString(506));
    private final JMenuBar menuBar = new JMenuBar();
    private final JMenu advancedMenu = new JMenu(Messages.getString(297));
    private final JMenu recentMenu = new JMenu(Messages.getString(648));
    private final JMenuItem reviewItem = new JMenuItem(Messages.getString(637));
    private final JMenuItem guestProfileItem = new JMenuItem(Messages.getString(476));
    private final JMenuItem ownProfileItem = new JMenuItem(Messages.getString(360));
    private final JMenuItem findUserItem = new JMenuItem(Messages.getString(554));
    private final JMenuItem pairListItem = new JMenuItem(Messages.getString(592));
    private final JMenuItem personalizeItem = new JMenuItem(Messages.getString(580));
    private final JMenuItem openOneItem = new JMenuItem(Messages.getString(668));
    private final JMenuItem openTwoItem = new JMenuItem(Messages.getString(669));
    private final JCheckBoxMenuItem optionsItem = new JCheckBoxMenuItem(Messages.getString(629));
    private final JMenuItem createRoomItem = new JMenuItem(Messages.getString(375));
    private final JMenuItem renameItem = new JMenuItem(Messages.getString(427));
    private final JMenuItem deleteItem = new JMenuItem(Messages.getString(345));
    private final JMenuItem removeUserItem = new JMenuItem(Messages.getString(457));
    private final JMenuItem gameListItem = new JMenuItem(Messages.getString(492));
    private final JMenuItem offerItem = new JMenuItem(Messages.getString(339));
    /**
     * Holds one check item per session list type, 0 and 1. The index is the same as the
     * TimedRefreshPanel list type and the suffix of its settings key.
     */
    private final JCheckBoxMenuItem[] checkItems = new JCheckBoxMenuItem[2];
    /**
     * Holds the open TimedRefreshPanel for each list type, or null. Event 2 in handleEvent clears
     * a slot when its panel closes.
     */
    private TimedRefreshPanel[] sessionWindows = new TimedRefreshPanel[2];
    private final JMenuItem nameItem = new JMenuItem(Messages.getString(412));
    private final JMenuItem shutdownItem = new JMenuItem(Messages.getString(510));
    private final JMenuItem languageItem = new JMenuItem(Messages.getString(417));
    private final JMenuItem quitItem = new JMenuItem(Messages.getString(408));
    private final JMenuItem aboutItem = new JMenuItem(Messages.getString(286));
    private final JMenuItem helpItem = new JMenuItem(Messages.getString(14));
    private final JMenuItem termsItem = new JMenuItem(Messages.getString(570));
    public final WindowHolder gameListHolder = new WindowHolder();
    /**
     * Holds the level the advanced menu was last set up for. Because it starts at 0, a first
     * refreshMenuState with level 0 skips the level block, so the advanced menu is not added.
     */
    private int levelShown = 0;

    /**
     * Holds side panels only while two or more share it. addPanel and event 1 insert it at content
     * index 0.
     */
    public final JTabbedPane tabbedPane = new JTabbedPane();
    private final ClientSession owner;

    public MainFrame(final ClientSession session) {
        super(Messages.getString(413));
        this.owner = session;

        // Closing the window only calls session.disconnect() and never disposes the frame
        // directly.
        this.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        this.addWindowListener(new WindowAdapter() {
            public final void windowClosing(WindowEvent e) {
                session.disconnect();
            }

            public final void windowActivated(WindowEvent e) {
                MainFrame.setActive(MainFrame.this, true);
            }

            public final void windowDeactivated(WindowEvent e) {
                MainFrame.setActive(MainFrame.this, false);
            }

        });
        // One column and any number of rows, with 2-pixel gaps. The tab pane and any standalone
        // panels stack vertically at equal heights.
        this.getContentPane().setLayout(new GridLayout(0, 1, 2, 2));
        // Selecting a tab makes the listener clear the highlight background that event 0 puts on
        // an unselected tab.
        this.tabbedPane.addChangeListener(this.listener);

        //Menus
        JMenuBar menuBar = this.menuBar;
        setJMenuBar(menuBar);

        JMenu mainMenu = new JMenu(Messages.getString(369));
        // The menu stays disabled until updateAll enables every menu on the bar.
        mainMenu.setEnabled(false);
        mainMenu.add(this.languageItem);
        this.languageItem.addActionListener(this.listener);

        mainMenu.add(this.serverStatsItem);
        this.serverStatsItem.addActionListener(this.listener);

        mainMenu.add(this.preferencesItem);
        this.preferencesItem.addActionListener(this.listener);

        JMenu roomsMenu;

        //Room menus
        if (Messages.isStandalone()) {
            // In standalone mode only, roomsMenu is used as a temporary for two DynamicMenus in
            // the main menu. It is then reassigned to the rooms menu further down.
            roomsMenu = new DynamicMenu(Messages.getString(532), session, 1, this.listener, 3, null);
            mainMenu.add(roomsMenu);
            roomsMenu = new DynamicMenu(Messages.getString(623), session, 1, this.listener, 4, null);
            mainMenu.add(roomsMenu);
        }

        mainMenu.addSeparator();
        mainMenu.add(this.quitItem);
        this.quitItem.addActionListener(this.listener);
        // Ctrl+Q fires quitItem, which disconnects the session just as closing the window does.
        this.quitItem.setAccelerator(KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_Q, java.awt.event.InputEvent.CTRL_MASK));

        menuBar.add(mainMenu);
        JMenu gameMenu = new JMenu(Messages.getString(534));
        menuBar.add(gameMenu);

        gameMenu.setEnabled(false);
        gameMenu.add(this.guestProfileItem);
        // self is read once here. The offer item's enabled state below reflects guest status at
        // construction time, and refreshMenuState updates it later.
        final Player self = session.getSelf();
        this.guestProfileItem.addActionListener(this.listener);

        gameMenu.add(this.ownProfileItem);
        this.ownProfileItem.addActionListener(this.listener);

        gameMenu.add(ComponentFactory.getHandler().createAboutItem(this, session));
        this.pairListItem.addActionListener(this.listener);
        gameMenu.add(this.pairListItem);
        // Stores the pair list item in the session's pendingRequests map under
        // PairListDialog.disableKey. Its enabled state starts from hasListKey.
        session.pendingRequests.put(PairListDialog.disableKey, this.pairListItem);
        this.pairListItem.setEnabled(PairListDialog.hasListKey(session));
        // This item gets no action listener. Only isOptionOff reads its checked state.
        this.optionsItem.setToolTipText(Messages.getString(631));
        gameMenu.add(this.optionsItem);
        gameMenu.addSeparator();

        if (Messages.isStandalone()) {
            gameMenu.add(this.openOneItem);
            this.openOneItem.addActionListener(this.listener);

            gameMenu.add(this.openTwoItem);
            this.openTwoItem.addActionListener(this.listener);

            gameMenu.addSeparator();
        }

        gameMenu.add(this.findUserItem);
        this.findUserItem.addActionListener(this.listener);

        gameMenu.add(this.personalizeItem);
        this.personalizeItem.addActionListener(this.listener);

        roomsMenu = new JMenu(Messages.getString(490));
        menuBar.add(roomsMenu);

        roomsMenu.setEnabled(false);
        roomsMenu.add(this.gameListItem);
        this.gameListItem.addActionListener(this.listener);

        roomsMenu.add(this.offerItem);
        this.offerItem.addActionListener(this.listener);
        this.offerItem.setEnabled((!self.isGuest()));
        roomsMenu.addSeparator();

        JCheckBoxMenuItem sessionItem;
        // Each item's label is message 650 or 651. Its checked state comes from the stored setting
        // for its index, read with true as the default. Checking the item here opens no panel;
        // updateAll later replays both items through handleAction so that checked types get
        // panels.
        for (int i = 0; i < 2; i++) {
            this.checkItems[i] = sessionItem = new JCheckBoxMenuItem(Messages.getString(650 + i));
            roomsMenu.add(sessionItem);
            sessionItem.addActionListener(this.listener);
            sessionItem.setSelected(Settings.getBoolean(new StringBuffer().append("Iy{jg!Rw").append(i).toString(), true));
        }

        //Window menu
        WindowMenu windowMenu = new WindowMenu(Messages.getString(539));
        windowMenu.setEnabled(false);
        // The window menu is stored in the session's pendingRequests map under
        // ComponentFactory.sentinel.
        session.pendingRequests.put(ComponentFactory.sentinel, windowMenu);
        menuBar.add(windowMenu);
        windowMenu.addFrame(this);

        JMenu plusMenu = new JMenu(Messages.getString(641));
        menuBar.add(plusMenu);

        JMenuItem plusInfoItem = new JMenuItem(Messages.getString(286));
        plusMenu.add(plusInfoItem);
        // Outside standalone mode the page opens through Messages.showUrl. In standalone mode with
        // PlatformServices available, the URL goes to isUrlAllowed; otherwise a message dialog
        // with key 643 appears. A malformed URL becomes a RuntimeException that carries the URL
        // text.
        plusInfoItem.addActionListener(new ActionListener() {
            private String url = "http://go-server.example/default/kgsPlus.xhtml";
            private int messageKey = 643;

            public final void actionPerformed(ActionEvent e) {
                if (!Messages.isStandalone()) {
                    Messages.showUrl(this.url, false);
                } else if (PlatformServices.isAvailable()) {
                    try {
                        PlatformServices.isUrlAllowed(new URL(this.url));
                    } catch (MalformedURLException exc) {
                        throw new RuntimeException(this.url);
                    }
                } else {
                    new MessageDialog3(Messages.getString(399), Messages.getString(this.messageKey), JOptionPane.INFORMATION_MESSAGE, MainFrame.this);
                }
            }


        });

        JMenuItem plusScheduleItem = new JMenuItem(Messages.getString(642));
        plusMenu.add(plusScheduleItem);
        // Makes the same three-way choice as the item above, with message key 644 for the fallback
        // dialog.
        plusScheduleItem.addActionListener(new ActionListener() {
            private String url = "http://go-server.example/default/plusSchedule.jsp";
            private int messageKey = 644;

            public final void actionPerformed(ActionEvent e) {
                if (!Messages.isStandalone()) {
                    Messages.showUrl(this.url, false);
                } else if (PlatformServices.isAvailable()) {
                    try {
                        PlatformServices.isUrlAllowed(new URL(this.url));
                    } catch (MalformedURLException exc) {
                        throw new RuntimeException(this.url);
                    }
                } else {
                    new MessageDialog3(Messages.getString(399), Messages.getString(this.messageKey), JOptionPane.INFORMATION_MESSAGE, MainFrame.this);
                }
            }


        });

        plusMenu.add(this.recentMenu);
        plusMenu.add(this.reviewItem);
        // The holder is a local captured by the listener below. It lives as long as that listener,
        // and each click builds a new DateRangePanel for it.
        final WindowHolder reviewHolder = new WindowHolder();

        this.reviewItem.addActionListener(new ActionListener() {
            public final void actionPerformed(ActionEvent e) {
                reviewHolder.show(new DateRangePanel(session, MainFrame.this));
            }

        });


        //Help menu
        JMenu helpMenu = new JMenu(Messages.getString(14));
        menuBar.add(helpMenu);

        helpMenu.setEnabled(false);
        helpMenu.add(this.helpItem);
        this.helpItem.addActionListener(this.listener);

        helpMenu.add(this.termsItem);
        this.termsItem.addActionListener(this.listener);
        helpMenu.addSeparator();

        helpMenu.add(this.aboutItem);
        this.aboutItem.addActionListener(this.listener);


        // The advanced menu is filled here but is not put on the bar. refreshMenuState adds it at
        // level 3 or above and enables its five admin items only at level 4 or above.
        this.advancedMenu.add(this.nameItem);
        this.nameItem.addActionListener(this.listener);

        this.advancedMenu.add(this.shutdownItem);
        this.shutdownItem.addActionListener(this.listener);

        this.advancedMenu.addSeparator();
        this.advancedMenu.add(this.createRoomItem);
        this.createRoomItem.addActionListener(this.listener);

        this.advancedMenu.add(this.removeUserItem);
        this.removeUserItem.addActionListener(this.listener);

        this.advancedMenu.add(this.renameItem);
        this.renameItem.addActionListener(this.listener);

        this.advancedMenu.add(this.deleteItem);
        this.deleteItem.addActionListener(this.listener);


        // pack runs after every menu is attached, so the packed size includes the menu bar.
        this.pack();
    }

    /**
     * Grows the inherited default size to at least 38 line heights wide, with height about that
     * width over sqrt(2), each plus the frame's insets. Each dimension is raised only when the
     * computed value is larger, so the inherited size never shrinks.
     */
    public final Dimension getDefaultPreferredSize() {
        Dimension std = super.getDefaultPreferredSize();
        Insets ins = this.getInsets();
        // With a 16-pixel line height, base is 608, so h is (608*181+128)>>8 = 430 plus the top
        // and bottom insets, and w is 608 plus the left and right insets.
        int base = this.getFontMetrics(this.getFont()).getHeight() * 38;
        // Height is about base / sqrt(2), rounded.
        int h = (base * 181 + 128 >> 8) + ins.top + ins.bottom;
        int w;
        if ((w = base + (ins.left + ins.right)) > std.width) {
            std.width = w;
        }

        if (h > std.height) {
            std.height = h;
        }


        return std;
    }

    /**
     * Dispatches on the identity of the source component. The outer test routes guestProfileItem
     * and ownProfileItem to the final else branch; every other source is handled inside the first
     * branch.
     */
    private void handleAction(Object source) {
        if (source == this.quitItem) {
            this.owner.disconnect();
        } else if (source == this.serverStatsItem) {
            // Each click builds a fresh window and passes it to the holder.
            this.serverStatsHolder.show(new ServerStatsWindow(this.owner, this));
        } else if (source == this.preferencesItem) {
            this.preferencesHolder.show(ComponentFactory.getHandler().createPreferencesDialog(this));
            // installOn gets the holder's window field after show has received the new dialog.
            ComponentFactory.installOn(this.owner, this.preferencesHolder.window);
        } else if (source != this.guestProfileItem && source != this.ownProfileItem) {

            if (source == this.findUserItem) {
                // The entered text arrives as the action command and goes straight to the
                // session's requestUser.
                new InputDialog(366, this, new ActionListener() {
                    public final void actionPerformed(ActionEvent e) {
                        MainFrame.getController(MainFrame.this).requestUser(e.getActionCommand());
                    }

                }, this.owner);
            } else if (source == this.pairListItem) {
                new PairListDialog(this, null, this.owner);
            } else if (source == this.gameListItem) {
                this.gameListHolder.show(new GameListWindow(this.owner, this));
            } else if (source == this.offerItem) {
                new OfferDialog(this.owner, this);
            } else if (source == this.createRoomItem) {
                new ItemDialog(null, this.owner, this);
            } else if (source == this.removeUserItem) {
                // The remove, rename and delete dialogs follow the same pattern as the find
                // dialog. Each passes the typed text to a different session request.
                new InputDialog(350, this, new ActionListener() {
                    public final void actionPerformed(ActionEvent e) {
                        MainFrame.getController(MainFrame.this).sendRemoveAccount(e.getActionCommand(), 0, null);
                    }

                }
                        , this.owner);
            } else if (source == this.renameItem) {
                new InputDialog(283, this, new ActionListener() {
                    public final void actionPerformed(ActionEvent e) {
                        MainFrame.getController(MainFrame.this).sendRenameRequest(e.getActionCommand());
                    }

                }, this.owner);
            } else if (source == this.deleteItem) {
                new InputDialog(364, this, new ActionListener() {
                    public final void actionPerformed(ActionEvent e) {
                        MainFrame.getController(MainFrame.this).sendDisconnect(e.getActionCommand());
                    }

                }, this.owner);
            } else if (source == this.nameItem) {
                new NameDialog(this.owner, this);
            } else if (source == this.shutdownItem) {
                new ShutdownDialog(this.owner, this);
            } else if (source == this.languageItem) {
                new LanguageDialog(this.owner, this);
            } else if (source == this.helpItem) {
                bV.showHelp("main.html");
            } else if (source == this.termsItem) {
                bV.showHelp("../tos.xhtml");
            } else if (source == this.aboutItem) {
                this.showAboutDialog();
            } else if (source == this.personalizeItem) {
                this.imageLoaderHolder.show(new ImageLoaderDialog(this, this.owner));
            } else if (source == this.openOneItem) {
                // The dialog is packed and made visible before it goes to the holder, and
                // installOn runs on it last. This item uses channel index 0 and the next uses 1.
                ChannelDialog dialog = new ChannelDialog(this, this.owner, 0);
                dialog.pack();
                dialog.setVisible(true);
                this.channelOneHolder.show(dialog);
                ComponentFactory.installOn(this.owner, dialog);
            } else if (source == this.openTwoItem) {
                ChannelDialog dialog = new ChannelDialog(this, this.owner, 1);
                dialog.pack();
                dialog.setVisible(true);
                this.channelTwoHolder.show(dialog);
                ComponentFactory.installOn(this.owner, dialog);
            } else {
                // Reached by a click on a session check item and by updateAll. When checked, any
                // existing panel for that type gets apply() first, then the setting is stored as
                // true and a new panel is added and selected. When unchecked, only apply() runs on
                // the open panel. The slot and the setting are cleared only by event 2 in
                // handleEvent.
                for (short s = 0; s < 2; s++) {
                    if (source == this.checkItems[s]) {
                        if (this.checkItems[s].isSelected()) {
                            if (this.sessionWindows[s] != null) {
                                this.sessionWindows[s].apply();
                            }
                            Settings.setBoolean(new StringBuffer().append("Iy{jg!Rw").append(s).toString(), true);
                            this.sessionWindows[s] = new TimedRefreshPanel(this.owner, s);
                            this.addPanel(this.sessionWindows[s], true);
                        } else {
                            if (this.sessionWindows[s] != null) {
                                this.sessionWindows[s].apply();
                            }
                        }
                    }
                }
            }
            return;
        } else {
            // The guest profile item stays disabled after this request until event 82 enables it
            // again.
            this.owner.requestUser(this.owner.getSelf().name);
            this.guestProfileItem.setEnabled(false);
        }
    }

    /**
     * Guests get only the guest profile item. Registered players get their own profile,
     * personalize and offer items. After that come the level-dependent admin menus and, for
     * limited players below level 4, forced apply() calls on side panels.
     */
    public final void refreshMenuState() {
        Player self = this.owner.getSelf();
        this.guestProfileItem.setEnabled(self.isGuest());
        this.ownProfileItem.setEnabled((!self.isGuest()));
        this.personalizeItem.setEnabled((!self.isGuest()));
        this.offerItem.setEnabled((!self.isGuest()));
        int level = self.getLevel();
        // Going from level 2 to 4 adds the advanced menu and enables its five items. Going from 4
        // to 3 removes the menu, adds it back, and disables those items.
        if (this.levelShown != level) {
            JMenuBar bar = this.getJMenuBar();
            if (this.levelShown >= 3) {
                bar.remove(this.advancedMenu);
            }

            if (level >= 3) {
                bar.add(this.advancedMenu);
            }

            // Adding or removing a menu changes the bar's layout, so the bar is queued for
            // revalidation.
            RepaintManager.currentManager(bar).addInvalidComponent(bar);
            this.levelShown = level;
            // s is 1 only at level 4 or above.
            int s = level >= 4 ? 1 : 0;
            this.nameItem.setEnabled((s != 0));
            this.shutdownItem.setEnabled((s != 0));
            this.deleteItem.setEnabled((s != 0));
            this.removeUserItem.setEnabled((s != 0));
            this.renameItem.setEnabled((s != 0));
        }

        if (self.isLimited() && self.getLevel() < 4) {
            // Panels from both containers are gathered into a list first. Both scans finish before
            // any apply() runs.
            ArrayList panels = new ArrayList();
            int i;
            Component component;
            for (i = this.tabbedPane.getComponentCount() - 1; i >= 0; --i) {
                if ((component = this.tabbedPane.getComponent(i)) instanceof SidePanel) {
                    panels.add(component);
                }
            }

            for (i = this.getContentPane().getComponentCount() - 1; i >= 0; --i) {
                if ((component = this.getContentPane().getComponent(i)) instanceof SidePanel) {
                    panels.add(component);
                }
            }

            Iterator it = panels.iterator();

            while (it.hasNext()) {
                SidePanel panel;
                // Only panels whose canApply returns true are applied.
                if ((panel = (SidePanel) it.next()).canApply()) {
                    panel.apply();
                }
            }
        }

    }

    public final String getBoundsKey() {
        return "b4O?(h46";
    }

    /**
     * First panel: added straight to the content pane, and placePanel with -2 only gives it the
     * bevel border. Second panel: both the existing and the new panel move into the tab pane,
     * which then takes index 0. Later panels become extra tabs. select makes the new tab selected.
     */
    public final void addPanel(SidePanel panel, boolean select) {
        // The listener is registered before placement, so tab highlight, toggle and close events
        // from this panel reach handleEvent.
        panel.addListener(this.listener);
        if (this.getContentPane().getComponentCount() > 0) {
            if (this.tabbedPane.getComponentCount() == 0) {
                // Content index 0 must hold a SidePanel here, or the cast throws.
                this.placePanel((SidePanel) this.getContentPane().getComponent(0), true, -1);
                this.placePanel(panel, true, -1);
                // Inserting at index 0 puts the tab pane first in the grid, above any panels still
                // standing alone.
                this.getContentPane().add(this.tabbedPane, 0);
            } else {
                this.tabbedPane.add(panel.getTitle(), panel);
            }

            if (select) {
                this.tabbedPane.setSelectedComponent(panel);
            }
        } else {
            this.getContentPane().add(panel);
            this.placePanel(panel, false, -2);
        }


        ((JComponent) this.getContentPane()).revalidate();
        this.getContentPane().repaint();
    }

    /**
     * A tabbed panel is removed from the tab pane. If that leaves one tab, the tab pane leaves the
     * content pane and its last panel returns to content index 0 with a bevel border. Otherwise
     * the panel is removed from the content pane. Example: three tabs become two and the tab pane
     * stays; two become one and the tab pane goes.
     */
    public final void removePanel(JPanel panel) {
        JComponent content = (JComponent) this.getContentPane();
        if (this.tabbedPane.indexOfComponent(panel) == -1) {
            content.remove(panel);
        } else {
            this.tabbedPane.remove(panel);
            if (this.tabbedPane.getComponentCount() == 1) {
                content.remove(this.tabbedPane);
                // The tab pane is removed before the panel is inserted at index 0, so the panel
                // takes the slot the tab pane held.
                this.placePanel((SidePanel) this.tabbedPane.getComponent(0), false, 0);
            }
        }

        Component component;
        // Whatever SidePanel ends up first in the content pane gets setNextEnabled(false).
        if (content.getComponentCount() > 0 && (component = content.getComponent(0)) instanceof SidePanel) {
            ((SidePanel) component).setNextEnabled(false);
        }

        content.revalidate();
        this.repaint();
    }

    public final void showAboutDialog() {
        final FramePanel dialog = new FramePanel(Messages.getString(540), this);

        // A null beta value adds nothing after the formatted version.
        String sub = Config.getConfig("version.beta");

        // new Integer parses each config value, so a missing or non-numeric entry throws
        // NumberFormatException.
        Object[] objs = new Object[]{
                new Integer(Config.getConfig("version.major")),
                new Integer(Config.getConfig("version.minor")),
                new Integer(Config.getConfig("version.bugfix"))
        };

        JLabel label = new JLabel(new StringBuffer().append(Messages.formatArgs(338, objs)).append(sub == null ? "" : sub).toString(), JLabel.CENTER);
        label.setFont(label.getFont().deriveFont(Font.BOLD));
        dialog.content.add(label);
        dialog.content.add("x=0", new JLabel("© 2000-2005 Sam Rowan", JLabel.CENTER));
        dialog.content.add("x=0", new JLabel("jspeex © 1999-2003 Wimba S.A.", JLabel.CENTER));

        dialog.content.add("x=0", new JLabel(Messages.getString(376), JLabel.CENTER));
        dialog.content.add("x=0", new JLabel(Messages.formatObject(362, "emailAdmin"), JLabel.CENTER));

        String info;
        // The message 529 line is added only when that text is non-null and non-empty.
        if ((info = Messages.getString(529)) != null && info.length() > 0) {
            dialog.content.add("x=0", new JLabel(info, JLabel.CENTER));
        }

        dialog.addButton(Messages.getString(16), new ActionListener() {
            public final void actionPerformed(ActionEvent e) {
                dialog.dispose();
            }

        });

        // The dialog is sized and positioned relative to this frame, fixed in size and passed to
        // installOn before it is shown, so it appears at its final size.
        dialog.packRelativeTo(this);
        dialog.setResizable(false);
        ComponentFactory.installOn(this.owner, dialog);
        dialog.setVisible(true);
    }

    /**
     * Refreshes menu state, then replays each session check item through handleAction, so every
     * checked list type gets a TimedRefreshPanel.
     */
    public final void updateAll() {
        this.refreshMenuState();

        int i;
        for (i = 0; i < 2; i++) {
            this.handleAction(this.checkItems[i]);
        }

        // Every JMenu on the bar is enabled, including those built disabled in the constructor and
        // any added later, such as the advanced menu.
        for (i = 0; i < this.menuBar.getComponentCount(); i++) {
            Component component;
            if ((component = this.menuBar.getComponent(i)) instanceof JMenu) {
                ((JMenu) component).setEnabled(true);
            }
        }

    }

    /**
     * Event index meanings: 0 highlights an unselected tab, 1 toggles a panel between tabbed and
     * standalone, 2 closes a session panel, 3 and 4 open an annotation, and 82 re-enables the
     * guest profile item. Any other index is rejected.
     */
    private void handleEvent(CacheKey event) {
        // panel is null when the event owner is not a SidePanel. In case 0 that makes
        // indexOfComponent return -1, so nothing is highlighted.
        SidePanel panel = event.owner instanceof SidePanel ? (SidePanel) event.owner : null;
        switch (event.index) {
            case 0:
                // Only a background tab is highlighted. The ChangeListener clears the color once
                // that tab is selected.
                if (this.tabbedPane.getSelectedComponent() != event.owner) {
                    int index;
                    if ((index = this.tabbedPane.indexOfComponent(panel)) >= 0) {
                        this.tabbedPane.setBackgroundAt(index, UIManager.getColor("org.igoweb.selTextBg"));
                    }
                }
                break;
            case 1:
                // A standalone panel other than the first content component moves into the tabs:
                // both panels go into a new tab pane if none exists, or it joins the existing
                // tabs. A tabbed panel moves out to the end of the content pane only while more
                // than one tab exists. If that leaves a single tab, the tab pane is taken down and
                // its panel returns to index 0.
                if (this.tabbedPane.indexOfComponent(panel) == -1) {
                    if (this.getContentPane().getComponent(0) != panel) {
                        if (this.tabbedPane.getComponentCount() == 0) {
                            this.placePanel((SidePanel) this.getContentPane().getComponent(0), true, -1);
                            this.placePanel(panel, true, -1);
                            this.getContentPane().add(this.tabbedPane, 0);
                        } else {
                            // placePanel ignores the index when toTabs is true, so 1 has no effect
                            // here.
                            this.placePanel(panel, true, 1);
                        }

                        this.tabbedPane.setSelectedComponent(panel);
                    }
                } else if (this.tabbedPane.getComponentCount() > 1) {
                    this.placePanel(panel, false, -1);
                    if (this.tabbedPane.getComponentCount() == 1) {
                        this.getContentPane().remove(this.tabbedPane);
                        SidePanel component;
                        this.placePanel(component = (SidePanel) this.tabbedPane.getComponent(0), false, 0);
                        component.setNextEnabled(false);
                    }
                }

                panel.revalidate();
                ((JComponent) this.getContentPane()).revalidate();
                this.getContentPane().repaint();
                break;
            case 2:
                // The list type indexes sessionWindows and checkItems, so it must be 0 or 1. The
                // setting is stored as false, the panel is removed, its slot is cleared and its
                // check item is unchecked.
                TimedRefreshPanel window = (TimedRefreshPanel) panel;
                Settings.setBoolean(new StringBuffer().append("Iy{jg!Rw").append(window.getListType()).toString(), false);
                this.removePanel(window);
                this.sessionWindows[window.getListType()] = null;
                this.checkItems[window.getListType()].setSelected(false);
                break;
            case 3:
            case 4:
                // Index 4 passes true and index 3 passes false as the last argument.
                ComponentFactory.getHandler().notifyRoom(this.owner, (GameRoom) event.owner, this, event.index == 4);
                break;
            case 82:
                this.guestProfileItem.setEnabled(true);
                break;
            default:
                throw new IllegalArgumentException();
        }

    }

    /**
     * toTabs true: the panel moves into the tab pane without a border. false: it gets a
     * raised bevel border and moves from the tabs to content index i, where -1 means the end. -2
     * means the panel is already in the content pane, so only the border is set.
     */
    private void placePanel(SidePanel panel, boolean toTabs, int i) {
        panel.setBorder(toTabs ? null : BorderFactory.createBevelBorder(BevelBorder.RAISED));
        if (toTabs) {
            this.getContentPane().remove(panel);
            this.tabbedPane.add(panel.getTitle(), panel);
            // Panels in the tab pane get setNextEnabled(true). removePanel and event 1 turn it off
            // for the panel left first in the content pane.
            panel.setNextEnabled(true);
        } else {
            if (i != -2) {
                this.tabbedPane.remove(panel);
                this.getContentPane().add(panel, i);
                // The tab pane is validated after losing the panel, and the panel is made visible
                // in its new container.
                this.tabbedPane.validate();
                panel.setVisible(true);
            }
        }

    }

    /**
     * beforeDispose() is called on every SidePanel in both containers before the frame is disposed.
     */
    public final void dispose() {
        int i;
        Component component;
        // Both loops run from the last index down to 0, over the tab pane first and then the
        // content pane.
        for (i = this.tabbedPane.getComponentCount() - 1; i >= 0; --i) {
            if ((component = this.tabbedPane.getComponent(i)) instanceof SidePanel) {
                ((SidePanel) component).beforeDispose();
            }
        }

        for (i = this.getContentPane().getComponentCount() - 1; i >= 0; --i) {
            if ((component = this.getContentPane().getComponent(i)) instanceof SidePanel) {
                ((SidePanel) component).beforeDispose();
            }
        }

        super.dispose();
    }

    /**
     * The options item starts unchecked, so this returns true until the user checks it.
     */
    public final boolean isOptionOff() {
        if (!this.optionsItem.isSelected()) {
            return true;
        }

        return false;
    }

    /**
     * games must be a TreeMap keyed by Long millisecond timestamps with Player values. tailMap
     * returns entries at or after the cutoff in ascending time order. The cutoff uses the local
     * clock, while enabling compares against the session's serverTime. Example: an entry 10 days
     * old is listed but disabled.
     */
    public final void rebuildRecentMenu(TreeMap games) {
        this.recentMenu.removeAll();
        final DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
        // One Date is reused because df.format consumes it immediately; each listener captures
        // time, not the Date.
        final Date date = new Date(0L);
        final JMenu menu = this.recentMenu;

        // Entries from the last 35 days; those older than 7 days of server time are disabled.
        for (Iterator it = games.tailMap(new Long(System.currentTimeMillis() - 3024000000L)).entrySet().iterator(); it.hasNext(); ) {
            Map.Entry entry = (Map.Entry) it.next();
            // A key that is not a Long makes this cast throw ClassCastException.
            final long time = (Long) entry.getKey();
            final Player player = (Player) entry.getValue();
            date.setTime(time);
            JMenuItem item;
            (item = new JMenuItem(new StringBuffer().append(player.getName()).append(" — ").append(df.format(date)).toString())).setEnabled(time > this.owner.serverTime - 604800000L);
            item.addActionListener(new ActionListener() {
                public final void actionPerformed(ActionEvent e) {
                    // A click reaches openRecord through openRecordFor, with the time and player
                    // name captured for this entry.
                    MainFrame.openRecordFor(MainFrame.this, time, player.name);
                }


            });
            menu.add(item);
        }

    }

    /**
     * Subscribers send a timed note for the given time and user. Everyone else sees the error
     * dialog with message 638.
     */
    private void openRecord(long time, String user) {
        if (this.owner.getSelf().isSubscriber()) {
            this.owner.sendTimedNote(time, user);
        } else {
            this.showErrorDialog(Messages.getString(638));
        }

    }

    /**
     * In standalone mode without PlatformServices, a plain information dialog appears. Otherwise
     * two buttons are offered, labeled with messages 639 and 16.
     */
    public final void showErrorDialog(String info) {
        if (Messages.isStandalone() && !PlatformServices.isAvailable()) {
            new MessageDialog3(Messages.getString(399), info, JOptionPane.INFORMATION_MESSAGE, this);
        } else {
            String[] actions = new String[]{Messages.getString(639), Messages.getString(16)};
            new MessageDialog3(Messages.getString(399), info, JOptionPane.INFORMATION_MESSAGE, this, actions, new ActionListener() {
                public final void actionPerformed(ActionEvent e) {
                    // The button is matched by its label text, so the action command must equal
                    // message 639. In standalone mode the URL goes to isUrlAllowed, and a
                    // malformed URL returns silently; otherwise the page opens through showUrl.
                    if (e.getActionCommand().equals(Messages.getString(639))) {
                        String url = "http://go-server.example/default/kgsPlus.xhtml";
                        if (Messages.isStandalone()) {
                            try {
                                PlatformServices.isUrlAllowed(new URL(url));
                            } catch (MalformedURLException exc) {
                                return;
                            }
                        } else {
                            Messages.showUrl(url, false);
                        }
                    }
                }
            });
        }
    }

    /**
     * Stores the focus flag and returns the same value.
     */
    public static final boolean setActive(MainFrame frame, boolean status) {
        frame.active = status;
        return status;
    }

    /**
     * These static bridges let the inner listener and the anonymous listeners reach private
     * members of the given frame.
     */
    public static final ClientSession getController(MainFrame frame) {
        return frame.owner;
    }

    public static final void openRecordFor(MainFrame frame, long time, String user) {
        frame.openRecord(time, user);
    }

    public static final void dispatchAction(MainFrame frame, Object source) {
        frame.handleAction(source);
    }

    public static final void dispatchEvent(MainFrame frame, CacheKey event) {
        frame.handleEvent(event);
    }

    public static final JTabbedPane getTabPane(MainFrame frame) {
        return frame.tabbedPane;
    }

    /**
     * One object acts as the action, panel-event and tab-change listener, and simply forwards to
     * the frame.
     */
    final class MainFrameListener implements ActionListener, Listener, ChangeListener {

        public final void actionPerformed(ActionEvent e) {
            MainFrame.dispatchAction(MainFrame.this, e.getSource());
        }

        public final void onEvent(CacheKey event) {
            MainFrame.dispatchEvent(MainFrame.this, event);
        }

        public final void stateChanged(ChangeEvent e) {
            int index;
            // getSelectedIndex is -1 when no tab exists. Otherwise the selected tab's background
            // is reset to null, which removes the highlight set by event 0.
            if ((index = MainFrame.getTabPane(MainFrame.this).getSelectedIndex()) >= 0) {
                MainFrame.getTabPane(MainFrame.this).setBackgroundAt(index, null);
            }
        }

    }

}
