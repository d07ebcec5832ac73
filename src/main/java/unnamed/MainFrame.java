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
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Top-level client window. Side panels sit directly in the content pane while there is one, and
 * move into tabbedPane once there are two or more. The single listener receives every menu action,
 * panel event and tab change.
 */
public final class MainFrame extends AppFrame {
    public final MainFrameListener listener = new MainFrameListener();
    public boolean active = true;
    private final WindowHolder accountDialogs = new WindowHolder();
    private final WindowHolder gameDialogs = new WindowHolder();
    private final WindowHolder seekDialogs = new WindowHolder();
    private final WindowHolder observeWindows = new WindowHolder();
    private final WindowHolder playWindows = new WindowHolder();
    private final JMenuItem newGameItem = new JMenuItem(Messages.getString(502));
    private final JMenuItem loginItem = new JMenuItem(Messages.getString(506));
    private final JMenuBar menuBar = new JMenuBar();
    private final JMenu advancedMenu = new JMenu(Messages.getString(297));
    private final JMenu recentMenu = new JMenu(Messages.getString(648));
    private final JMenuItem reviewItem = new JMenuItem(Messages.getString(637));
    private final JMenuItem resignItem = new JMenuItem(Messages.getString(476));
    private final JMenuItem startItem = new JMenuItem(Messages.getString(360));
    private final JMenuItem chatItem = new JMenuItem(Messages.getString(554));
    private final JMenuItem proposeItem = new JMenuItem(Messages.getString(592));
    private final JMenuItem personalizeItem = new JMenuItem(Messages.getString(580));
    private final JMenuItem openOneItem = new JMenuItem(Messages.getString(668));
    private final JMenuItem openTwoItem = new JMenuItem(Messages.getString(669));
    private final JCheckBoxMenuItem optionsItem = new JCheckBoxMenuItem(Messages.getString(629));
    private final JMenuItem importItem = new JMenuItem(Messages.getString(375));
    private final JMenuItem renameItem = new JMenuItem(Messages.getString(427));
    private final JMenuItem deleteItem = new JMenuItem(Messages.getString(345));
    private final JMenuItem copyItem = new JMenuItem(Messages.getString(457));
    private final JMenuItem matchItem = new JMenuItem(Messages.getString(492));
    private final JMenuItem drawOfferItem = new JMenuItem(Messages.getString(339));
    private final JCheckBoxMenuItem[] checkItems = new JCheckBoxMenuItem[2];
    private TimedRefreshPanel[] sessionWindows = new TimedRefreshPanel[2];
    private final JMenuItem openNewItem = new JMenuItem(Messages.getString(412));
    private final JMenuItem searchItem = new JMenuItem(Messages.getString(510));
    private final JMenuItem roomItem = new JMenuItem(Messages.getString(417));
    private final JMenuItem quitItem = new JMenuItem(Messages.getString(408));
    private final JMenuItem aboutItem = new JMenuItem(Messages.getString(286));
    private final JMenuItem helpItem = new JMenuItem(Messages.getString(14));
    private final JMenuItem termsItem = new JMenuItem(Messages.getString(570));
    public final WindowHolder eventQueue = new WindowHolder();
    private int levelShown = 0;

    public final JTabbedPane tabbedPane = new JTabbedPane();
    private final ClientSession owner;

    public MainFrame(final ClientSession session) {
        super(Messages.getString(413));
        this.owner = session;

        // 0 is WindowConstants.DO_NOTHING_ON_CLOSE, so closing the window only calls
        // session.disconnect() and never disposes the frame directly.
        this.setDefaultCloseOperation(0);
        this.addWindowListener(new WindowAdapter() {
            public final void windowClosing(WindowEvent e) {
                session.disconnect();
            }

            // Keeps the public active flag in step with window focus.
            public final void windowActivated(WindowEvent e) {
                MainFrame.setActive(MainFrame.this, true);
            }

            public final void windowDeactivated(WindowEvent e) {
                MainFrame.setActive(MainFrame.this, false);
            }

        });
        // One column with any number of rows and 2-pixel gaps, so the content pane shows either
        // one panel or the tab pane.
        this.getContentPane().setLayout(new GridLayout(0, 1, 2, 2));
        this.tabbedPane.addChangeListener(this.listener);

        //Menus
        JMenuBar menuBar = this.menuBar;
        setJMenuBar(menuBar);

        JMenu menu = new JMenu(Messages.getString(369));
        // Top-level menus start disabled; updateAll() enables every JMenu on the bar.
        menu.setEnabled(false);
        menu.add(this.roomItem);
        this.roomItem.addActionListener(this.listener);

        menu.add(this.newGameItem);
        this.newGameItem.addActionListener(this.listener);

        menu.add(this.loginItem);
        this.loginItem.addActionListener(this.listener);

        JMenu modeMenu;
        JMenu mainMenu = menu;
        JMenuBar jMenuBar1 = menuBar;

        //Mode menu
        if (Messages.isStandalone()) {
            modeMenu = new DynamicMenu(Messages.getString(532), session, 1, this.listener, 3, null);
            mainMenu.add(modeMenu);
            modeMenu = new DynamicMenu(Messages.getString(623), session, 1, this.listener, 4, null);
            mainMenu.add(modeMenu);
        }

        mainMenu.addSeparator();
        mainMenu.add(this.quitItem);
        this.quitItem.addActionListener(this.listener);
        // Ctrl+Q triggers the same quit path as the menu item.
        this.quitItem.setAccelerator(KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_Q, java.awt.event.InputEvent.CTRL_MASK));

        jMenuBar1.add(mainMenu);
        JMenuBar jMenuBar = jMenuBar1;
        JMenu gameMenu = new JMenu(Messages.getString(534));
        jMenuBar.add(gameMenu);
        JMenu jMenu = gameMenu;

        jMenu.setEnabled(false);
        jMenu.add(this.resignItem);
        final Player ds = session.getSelf();
        this.resignItem.addActionListener(this.listener);

        jMenu.add(this.startItem);
        this.startItem.addActionListener(this.listener);

        jMenu.add(ComponentFactory.getHandler().createAboutItem(this, session));
        this.proposeItem.addActionListener(this.listener);
        jMenu.add(this.proposeItem);
        // The item is registered in the session's pendingRequests map, and its initial enabled
        // state comes from PairListDialog.hasListKey.
        session.pendingRequests.put(PairListDialog.disableKey, this.proposeItem);
        this.proposeItem.setEnabled(PairListDialog.hasListKey(session));
        this.optionsItem.setToolTipText(Messages.getString(631));
        jMenu.add(this.optionsItem);
        jMenu.addSeparator();

        if (Messages.isStandalone()) {
            jMenu.add(this.openOneItem);
            this.openOneItem.addActionListener(this.listener);

            jMenu.add(this.openTwoItem);
            this.openTwoItem.addActionListener(this.listener);

            jMenu.addSeparator();
        }

        jMenu.add(this.chatItem);
        this.chatItem.addActionListener(this.listener);

        jMenu.add(this.personalizeItem);
        this.personalizeItem.addActionListener(this.listener);

        jMenuBar = jMenuBar1;
        jMenu = new JMenu(Messages.getString(490));
        jMenuBar.add(jMenu);

        modeMenu = jMenu;
        modeMenu.setEnabled(false);
        modeMenu.add(this.matchItem);
        this.matchItem.addActionListener(this.listener);

        modeMenu.add(this.drawOfferItem);
        this.drawOfferItem.addActionListener(this.listener);
        // Guests cannot use this item.
        this.drawOfferItem.setEnabled((!ds.isGuest()));
        modeMenu.addSeparator();

        JCheckBoxMenuItem sessionItem;
        for (int i = 0; i < 2; i++) {
            this.checkItems[i] = sessionItem = new JCheckBoxMenuItem(Messages.getString(650 + i));
            modeMenu.add(sessionItem);
            sessionItem.addActionListener(this.listener);
            // The per-session setting defaults to true, so both session panels are on until the
            // user unchecks one. The same key pattern is written in handleAction and handleEvent
            // case 2.
            sessionItem.setSelected(Settings.getBoolean(new StringBuffer().append("Iy{jg!Rw").append(i).toString(), true));
        }

        //Window menu
        WindowMenu jMenu1 = new WindowMenu(Messages.getString(539));
        jMenu1.setEnabled(false);
        session.pendingRequests.put(ComponentFactory.sentinel, jMenu1);
        menuBar.add(jMenu1);
        jMenu1.addFrame(this);

        JMenu nntsMenu = new JMenu(Messages.getString(641));
        menuBar.add(nntsMenu);

        JMenuItem nntsChannelItem = new JMenuItem(Messages.getString(286));
        nntsMenu.add(nntsChannelItem);
        nntsChannelItem.addActionListener(new ActionListener() {
            private String url = "http://go-server.example/default/kgsPlus.xhtml";
            private int messageKey = 643;

            // Not standalone: the page opens through Messages.showUrl. Standalone with platform
            // services: the URL goes to them. Otherwise only an information dialog is shown. A
            // malformed URL is rethrown unchecked, with the URL as the message.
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

        JMenuItem nntsScheduleItem = new JMenuItem(Messages.getString(642));
        nntsMenu.add(nntsScheduleItem);
        nntsScheduleItem.addActionListener(new ActionListener() {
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

        nntsMenu.add(this.recentMenu);
        nntsMenu.add(this.reviewItem);
        final WindowHolder reviewHolder = new WindowHolder();

        this.reviewItem.addActionListener(new ActionListener() {
            public final void actionPerformed(ActionEvent e) {
                reviewHolder.show(new DateRangePanel(session, MainFrame.this));
            }

        });


        //Help menu
        JMenuBar jMenuBar2 = menuBar;
        JMenu helpMenu = new JMenu(Messages.getString(14));
        jMenuBar2.add(helpMenu);

        helpMenu.setEnabled(false);
        helpMenu.add(this.helpItem);
        this.helpItem.addActionListener(this.listener);

        helpMenu.add(this.termsItem);
        this.termsItem.addActionListener(this.listener);
        helpMenu.addSeparator();

        helpMenu.add(this.aboutItem);
        this.aboutItem.addActionListener(this.listener);


        this.advancedMenu.add(this.openNewItem);
        this.openNewItem.addActionListener(this.listener);

        this.advancedMenu.add(this.searchItem);
        this.searchItem.addActionListener(this.listener);

        this.advancedMenu.addSeparator();
        this.advancedMenu.add(this.importItem);
        this.importItem.addActionListener(this.listener);

        this.advancedMenu.add(this.copyItem);
        this.copyItem.addActionListener(this.listener);

        this.advancedMenu.add(this.renameItem);
        this.renameItem.addActionListener(this.listener);

        this.advancedMenu.add(this.deleteItem);
        this.deleteItem.addActionListener(this.listener);


        this.pack();
    }

    /**
     * Only enlarges the inherited size, never shrinks it. Worked example: a 16-pixel line height
     * gives base 608, so the width is 608 plus the side insets. The height is (608*181+128)>>8 =
     * 430 plus the top and bottom insets; 608/1.414 is 429.9. Adding 128 before shifting by 8
     * rounds to the nearest integer.
     */
    public final Dimension getDefaultPreferredSize() {
        Dimension std = super.getDefaultPreferredSize();
        Insets ins = this.getInsets();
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
     * Dispatches on the identity of the source component. The outer test routes resignItem and
     * startItem to the final else branch; every other source is handled inside the first branch.
     */
    private void handleAction(Object action) {
        if (action == this.quitItem) {
            this.owner.disconnect();
        } else if (action == this.newGameItem) {
            this.gameDialogs.show(new ServerStatsWindow(this.owner, this));
        } else if (action == this.loginItem) {
            this.accountDialogs.show(ComponentFactory.getHandler().createPreferencesDialog(this));
            ComponentFactory.installOn(this.owner, this.accountDialogs.window);
        } else if (action != this.resignItem && action != this.startItem) {

            if (action == this.chatItem) {
                new InputDialog(366, this, new ActionListener() {
                    public final void actionPerformed(ActionEvent e) {
                        MainFrame.getController(MainFrame.this).requestUser(e.getActionCommand());
                    }

                }, this.owner);
            } else if (action == this.proposeItem) {
                new PairListDialog(this, null, this.owner);
            } else if (action == this.matchItem) {
                this.eventQueue.show(new GameListWindow(this.owner, this));
            } else if (action == this.drawOfferItem) {
                new OfferDialog(this.owner, this);
            } else if (action == this.importItem) {
                new ItemDialog(null, this.owner, this);
            } else if (action == this.copyItem) {
                new InputDialog(350, this, new ActionListener() {
                    public final void actionPerformed(ActionEvent e) {
                        MainFrame.getController(MainFrame.this).sendCopyRequest(e.getActionCommand(), 0, null);
                    }

                }
                        , this.owner);
            } else if (action == this.renameItem) {
                new InputDialog(283, this, new ActionListener() {
                    public final void actionPerformed(ActionEvent e) {
                        MainFrame.getController(MainFrame.this).sendRenameRequest(e.getActionCommand());
                    }

                }, this.owner);
            } else if (action == this.deleteItem) {
                new InputDialog(364, this, new ActionListener() {
                    public final void actionPerformed(ActionEvent e) {
                        MainFrame.getController(MainFrame.this).sendDeleteRequest(e.getActionCommand());
                    }

                }, this.owner);
            } else if (action == this.openNewItem) {
                new NameDialog(this.owner, this);
            } else if (action == this.searchItem) {
                new ShutdownDialog(this.owner, this);
            } else if (action == this.roomItem) {
                new LanguageDialog(this.owner, this);
            } else if (action == this.helpItem) {
                bV.showHelp("main.html");
            } else if (action == this.termsItem) {
                bV.showHelp("../tos.xhtml");
            } else if (action == this.aboutItem) {
                this.showAboutDialog();
            } else if (action == this.personalizeItem) {
                this.seekDialogs.show(new ImageLoaderDialog(this, this.owner));
            } else if (action == this.openOneItem) {
                ChannelDialog m = new ChannelDialog(this, this.owner, 0);
                m.pack();
                m.setVisible(true);
                this.observeWindows.show(m);
                ComponentFactory.installOn(this.owner, m);
            } else if (action == this.openTwoItem) {
                ChannelDialog m = new ChannelDialog(this, this.owner, 1);
                m.pack();
                m.setVisible(true);
                this.playWindows.show(m);
                ComponentFactory.installOn(this.owner, m);
            } else {
                // Session check items. Checking one applies any existing panel, stores true and
                // opens a fresh TimedRefreshPanel as the selected tab. Unchecking only applies the
                // existing panel; the false setting is written by handleEvent case 2.
                for (short s = 0; s < 2; s++) {
                    if (action == this.checkItems[s]) {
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
            // Resign stays disabled after this request until event 82 enables it again.
            this.owner.requestUser(this.owner.getSelf().name);
            this.resignItem.setEnabled(false);
        }
    }

    /**
     * The advanced menu appears only at level 3 or higher, and its items are enabled only at level
     * 4 or higher. The menu bar is rebuilt only when the level changes. levelShown starts at 0, so
     * the first call at level 3 or higher adds the menu.
     */
    public final void refreshMenuState() {
        Player ds = this.owner.getSelf();
        this.resignItem.setEnabled(ds.isGuest());
        this.startItem.setEnabled((!ds.isGuest()));
        this.personalizeItem.setEnabled((!ds.isGuest()));
        this.drawOfferItem.setEnabled((!ds.isGuest()));
        int state = ds.getLevel();
        if (this.levelShown != state) {
            JMenuBar jMenuBar = this.getJMenuBar();
            // Removing before adding keeps the advanced menu as the last entry on the bar.
            if (this.levelShown >= 3) {
                jMenuBar.remove(this.advancedMenu);
            }

            if (state >= 3) {
                jMenuBar.add(this.advancedMenu);
            }

            // Queues the menu bar for relayout after its children changed.
            RepaintManager.currentManager(jMenuBar).addInvalidComponent(jMenuBar);
            this.levelShown = state;
            int s = state >= 4 ? 1 : 0;
            this.openNewItem.setEnabled((s != 0));
            this.searchItem.setEnabled((s != 0));
            this.deleteItem.setEnabled((s != 0));
            this.copyItem.setEnabled((s != 0));
            this.renameItem.setEnabled((s != 0));
        }

        // Limited users below level 4 have every SidePanel that canApply() applied. Both
        // containers are scanned because a panel lives in only one of them at a time.
        if (ds.isLimited() && ds.getLevel() < 4) {
            ArrayList v = new ArrayList();
            int i;
            Component component;
            for (i = this.tabbedPane.getComponentCount() - 1; i >= 0; --i) {
                if ((component = this.tabbedPane.getComponent(i)) instanceof SidePanel) {
                    v.add(component);
                }
            }

            for (i = this.getContentPane().getComponentCount() - 1; i >= 0; --i) {
                if ((component = this.getContentPane().getComponent(i)) instanceof SidePanel) {
                    v.add(component);
                }
            }

            Iterator it = v.iterator();

            while (it.hasNext()) {
                SidePanel panel;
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
     * which then takes index 0. Later panels become extra tabs. input selects the new tab.
     */
    public final void addPanel(SidePanel panel, boolean input) {
        panel.addListener(this.listener);
        if (this.getContentPane().getComponentCount() > 0) {
            if (this.tabbedPane.getComponentCount() == 0) {
                this.placePanel((SidePanel) this.getContentPane().getComponent(0), true, -1);
                this.placePanel(panel, true, -1);
                this.getContentPane().add(this.tabbedPane, 0);
            } else {
                this.tabbedPane.add(panel.getTitle(), panel);
            }

            if (input) {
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
     * When only one tab is left, the tab pane is removed and that panel returns to content index
     * 0. Whatever panel then leads the content pane gets setNextEnabled(false).
     */
    public final void removePanel(JPanel input) {
        JComponent content = (JComponent) this.getContentPane();
        if (this.tabbedPane.indexOfComponent(input) == -1) {
            content.remove(input);
        } else {
            this.tabbedPane.remove(input);
            if (this.tabbedPane.getComponentCount() == 1) {
                content.remove(this.tabbedPane);
                this.placePanel((SidePanel) this.tabbedPane.getComponent(0), false, 0);
            }
        }

        Component component;
        if (content.getComponentCount() > 0 && (component = content.getComponent(0)) instanceof SidePanel) {
            ((SidePanel) component).setNextEnabled(false);
        }

        content.revalidate();
        this.repaint();
    }

    /**
     * Each version part must be a decimal integer string, or the Integer constructor throws
     * NumberFormatException. The beta suffix is appended only when configured.
     */
    public final void showAboutDialog() {
        final FramePanel dialog = new FramePanel(Messages.getString(540), this);

        String sub = Config.getConfig("version.beta");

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
        // This line is shown only when the message is non-empty.
        if ((info = Messages.getString(529)) != null && info.length() > 0) {
            dialog.content.add("x=0", new JLabel(info, JLabel.CENTER));
        }

        dialog.addButton(Messages.getString(16), new ActionListener() {
            public final void actionPerformed(ActionEvent e) {
                dialog.dispose();
            }

        });

        dialog.packRelativeTo(this);
        dialog.setResizable(false);
        ComponentFactory.installOn(this.owner, dialog);
        dialog.setVisible(true);
    }

    /**
     * Replays each session check item so panels for checked sessions are created, then enables the
     * top-level menus that the constructor left disabled.
     */
    public final void updateAll() {
        this.refreshMenuState();

        int i;
        for (i = 0; i < 2; i++) {
            this.handleAction(this.checkItems[i]);
        }

        for (i = 0; i < this.menuBar.getComponentCount(); i++) {
            Component component;
            if ((component = this.menuBar.getComponent(i)) instanceof JMenu) {
                ((JMenu) component).setEnabled(true);
            }
        }

    }

    /**
     * Event index meanings: 0 highlights an unselected tab, 1 toggles a panel between tabbed and
     * standalone, 2 closes a session panel, 3 and 4 open an annotation, and 82 re-enables resign.
     * Any other index is rejected.
     */
    private void handleEvent(CacheKey event) {
        SidePanel panel = event.owner instanceof SidePanel ? (SidePanel) event.owner : null;
        switch (event.index) {
            case 0:
                // The highlight is cleared by MainFrameListener.stateChanged once the tab is
                // selected.
                if (this.tabbedPane.getSelectedComponent() != event.owner) {
                    int index;
                    if ((index = this.tabbedPane.indexOfComponent(panel)) >= 0) {
                        this.tabbedPane.setBackgroundAt(index, UIManager.getColor("org.igoweb.selTextBg"));
                    }
                }
                break;
            case 1:
                // Untabbed panel: nothing happens if it is already the leading content component.
                // Otherwise it joins the tabs (creating the tab pane if needed) and is selected.
                if (this.tabbedPane.indexOfComponent(panel) == -1) {
                    if (this.getContentPane().getComponent(0) != panel) {
                        if (this.tabbedPane.getComponentCount() == 0) {
                            this.placePanel((SidePanel) this.getContentPane().getComponent(0), true, -1);
                            this.placePanel(panel, true, -1);
                            this.getContentPane().add(this.tabbedPane, 0);
                        } else {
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
                // Stores false for this session, so the panel stays closed on the next start, and
                // clears its slot and check item.
                TimedRefreshPanel window = (TimedRefreshPanel) panel;
                Settings.setBoolean(new StringBuffer().append("Iy{jg!Rw").append(window.getListType()).toString(), false);
                this.removePanel(window);
                this.sessionWindows[window.getListType()] = null;
                this.checkItems[window.getListType()].setSelected(false);
                break;
            case 3:
            case 4:
                // Case 4 passes true and case 3 passes false.
                ComponentFactory.getHandler().notifyRoom(this.owner, (GameRoom) event.owner, this, event.index == 4);
                break;
            case 82:
                this.resignItem.setEnabled(true);
                break;
            default:
                throw new IllegalArgumentException();
        }

    }

    /**
     * needsSetting true: the panel moves into the tab pane without a border. false: it gets a
     * raised bevel border and moves from the tabs to content index i, where -1 means the end. -2
     * means the panel is already in the content pane, so only the border is set.
     */
    private void placePanel(SidePanel panel, boolean needsSetting, int i) {
        panel.setBorder(needsSetting ? null : BorderFactory.createBevelBorder(0));
        if (needsSetting) {
            this.getContentPane().remove(panel);
            this.tabbedPane.add(panel.getTitle(), panel);
            panel.setNextEnabled(true);
        } else {
            if (i != -2) {
                this.tabbedPane.remove(panel);
                this.getContentPane().add(panel, i);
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
     * True when the options check item is unchecked.
     */
    public final boolean isOptionOff() {
        if (!this.optionsItem.isSelected()) {
            return true;
        }

        return false;
    }

    /**
     * games maps millisecond timestamps (Long) to players. tailMap keeps ascending time order.
     */
    public final void rebuildRecentMenu(TreeMap games) {
        this.recentMenu.removeAll();
        final DateFormat df = DateFormat.getDateTimeInstance(3, 3);
        // One Date is reused because df.format consumes it immediately; each listener captures
        // longValue, not the Date.
        final Date date = new Date(0L);
        final JMenu menu = this.recentMenu;

        // Entries from the last 35 days; those older than 7 days of server time are disabled.
        for (Iterator it = games.tailMap(new Long(System.currentTimeMillis() - 3024000000L)).entrySet().iterator(); it.hasNext(); ) {
            Map.Entry game1 = (Map.Entry) it.next();
            final long longValue = (Long) game1.getKey();
            final Player value = (Player) game1.getValue();
            date.setTime(longValue);
            JMenuItem game;
            (game = new JMenuItem(new StringBuffer().append(value.getName()).append(" — ").append(df.format(date)).toString())).setEnabled(longValue > this.owner.serverTime - 604800000L);
            game.addActionListener(new ActionListener() {
                public final void actionPerformed(ActionEvent e) {
                    MainFrame.openRecordFor(MainFrame.this, longValue, value.name);
                }


            });
            menu.add(game);
        }

    }

    /**
     * Only subscribers can request the record; others get an explanatory dialog.
     */
    private void openRecord(long time, String user) {
        if (this.owner.getSelf().isSubscriber()) {
            this.owner.sendTimedNote(time, user);
        } else {
            this.showErrorDialog(Messages.getString(638));
        }

    }

    /**
     * Standalone without platform services gets a plain information dialog. Otherwise a second
     * button, message 639, opens the page. A malformed URL silently does nothing.
     */
    public final void showErrorDialog(String info) {
        if (Messages.isStandalone() && !PlatformServices.isAvailable()) {
            new MessageDialog3(Messages.getString(399), info, JOptionPane.INFORMATION_MESSAGE, this);
        } else {
            String[] actions = new String[]{Messages.getString(639), Messages.getString(16)};
            new MessageDialog3(Messages.getString(399), info, JOptionPane.INFORMATION_MESSAGE, this, actions, new ActionListener() {
                public final void actionPerformed(ActionEvent e) {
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
     * Static entry points through which the listener classes reach the frame's private members.
     */
    public static final boolean setActive(MainFrame frame, boolean status) {
        frame.active = status;
        return status;
    }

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

    public static final JTabbedPane getTabPane(MainFrame input) {
        return input.tabbedPane;
    }

    final class MainFrameListener implements ActionListener, Listener, ChangeListener {

        public final void actionPerformed(ActionEvent e) {
            MainFrame.dispatchAction(MainFrame.this, e.getSource());
        }

        public final void onEvent(CacheKey event) {
            MainFrame.dispatchEvent(MainFrame.this, event);
        }

        /**
         * Clears the highlight set by event 0 when its tab becomes selected; -1 means no tab is
         * selected.
         */
        public final void stateChanged(ChangeEvent e) {
            int index;
            if ((index = MainFrame.getTabPane(MainFrame.this).getSelectedIndex()) >= 0) {
                MainFrame.getTabPane(MainFrame.this).setBackgroundAt(index, null);
            }
        }

    }

}
