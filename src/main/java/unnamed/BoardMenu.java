/*
 * Lists games in a sortable Swing list and attaches a right-click menu for opening a game and
 * picking the sort order. Users of level 4 or above also get two per-game check boxes and an undo
 * acknowledgement. The list model is ordered by a GroupSorter whose mode the radio items change
 * through setMode. Every menu item event goes through relayAction to handleAction, which matches
 * the event source by identity, and relayGroup refreshes item states from the clicked game before
 * the popup shows. onEvent receives both join requests raised by this pane and add, remove and
 * update notices for the list.
 */
package unnamed;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JRadioButtonMenuItem;

public final class BoardMenu
    extends ListPane
    implements Listener
{
    /**
     * Construct a menu to list open boards
     * @param boards a collection of current open boards, may be null.
     * @param session session associated with this menu
     * @param mode bit flags controlling the renderer and the available
     * sort modes
     */
    public BoardMenu(
        Collection boards, ClientSession session, int mode
    ) {
        // Bit 2 of mode is passed to the renderer as its flag.
        super(new ItemListRenderer(session, (mode&2) != 0), 2);
        // The mask keeps bits 0 and 2 of mode; together they pick the saved settings key and which
        // sort modes can be chosen.
        int mask = 5;
        // The masked value is appended to the key, so each combination of bits 0 and 2 keeps its
        // own saved sort mode; mode 6 gives 6&5 = 4, so the key ends in "4" and a missing setting
        // defaults to 4, while mode 2 gives 0 and defaults to 0.
        GroupSorter sorter = new GroupSorter(
            "v7Sc6C\\)" + (mode & mask),
            (mode & mask) == 0 ? 0 : 4
        );
        // setModel must run before getModel below, which casts the model back to ListModel2 to
        // fill it.
        setModel(new ListModel2(sorter));
        addListener(this);

        ListModel2 model = (ListModel2)getModel();
        if (boards != null)
            model.addAll(boards);
        // Sorted once after the bulk add so the first order follows the saved mode; this also runs
        // when boards is null and the list is empty.
        model.sort();
        if (boards != null)
            for (Object board : boards) {
                // nothing to do per board
            }

        menu = new ContextMenu(Messages.getString(382))
        {
            public final void showAt(
                Component component, int x, int y, Object value
            ) {
                // Item states are refreshed from the clicked game before the popup becomes
                // visible, so the check boxes show that game's current flags.
                relayGroup(
                    BoardMenu.this, (Game)value
                );
                super.showAt(component, x, y, value);
            }
        };

        setPopupHandler(menu);
        // One listener serves every item; handleAction tells them apart by comparing the event
        // source.
        ActionListener listener =
            new ActionListener()
            {
                public final void actionPerformed(ActionEvent evt) {
                    relayAction(
                        BoardMenu.this, evt.getSource()
                    );
                }
            };

        openItem = new JMenuItem(Messages.getString(400));
        menu.add(openItem);
        openItem.addActionListener(listener);

        menu.addSeparator();
        ButtonGroup group = new ButtonGroup();
        // Read after construction, so it holds the mode loaded from Settings or the default, and
        // it decides which radio item starts selected.
        int sortMode = sorter.mode;

        mode1Item =
            new JRadioButtonMenuItem(Messages.getString(514));
        group.add(mode1Item);
        mode1Item.setSelected(sortMode == 1);
        mode1Item.addActionListener(listener);

        mode4Item =
            new JRadioButtonMenuItem(
                Messages.getString(517)
            );
        group.add(mode4Item);
        mode4Item.setSelected(sortMode == 4);
        mode4Item.addActionListener(listener);

        mode0Item =
            new JRadioButtonMenuItem(Messages.getString(455));
        group.add(mode0Item);
        mode0Item.setSelected(sortMode == 0);
        menu.add(mode0Item);
        mode0Item.addActionListener(listener);
        // Sort mode 0 can be chosen only when bits 0 and 2 of mode are both clear, the same case
        // in which it is the default.
        mode0Item.setEnabled((mode & mask) == 0);

        // Items are added in a different order from their creation; the menu shows mode 0, 4, 1,
        // 2, 3 from top to bottom.
        menu.add(mode4Item);
        menu.add(mode1Item);

        mode2Item =
            new JRadioButtonMenuItem(Messages.getString(515));
        group.add(mode2Item);
        mode2Item.setSelected(sortMode == 2);
        // Modes 2 and 3 are disabled whenever bit 0 of mode is set.
        mode2Item.setEnabled((mode & 1) == 0);
        menu.add(mode2Item);
        mode2Item.addActionListener(listener);

        mode3Item =
            new JRadioButtonMenuItem(
                Messages.getString(516)
            );
        group.add(mode3Item);
        mode3Item.setSelected(sortMode == 3);
        mode3Item.setEnabled((mode & 1) == 0);
        menu.add(mode3Item);
        mode3Item.addActionListener(listener);

        // Below level 4 the flag and undo items stay null. updateItems checks for null, and
        // handleAction compares by identity, so a null item never matches an event source.
        self = session.getSelf();
        if (self.getLevel() >= 4)
        {
            menu.addSeparator();
            ownerFlagItem =
                new JCheckBoxMenuItem(Messages.getString(624));
            menu.add(ownerFlagItem);
            ownerFlagItem.addActionListener(listener);
        } else
            ownerFlagItem = null;

        if (self.getLevel() >= 4)
        {
            teachingFlagItem =
                new JCheckBoxMenuItem(Messages.getString(625));
            menu.add(teachingFlagItem);
            teachingFlagItem.addActionListener(listener);

            menu.addSeparator();
            undoItem = new JMenuItem(Messages.getString(524));
            menu.add(undoItem);
            undoItem.addActionListener(listener);
        } else
            undoItem = teachingFlagItem = null;
    }

    /**
     * Runs the action of the item that raised the event. Sort items re-sort the list in place, the
     * check boxes send their new state for the target game, and undo asks for confirmation first.
     */
    private void handleAction(Object source)
    {
        // menu.target is read as the Game the menu was opened on; the sort branches do not use it.
        final Game game = (Game)menu.target;
        if (source == openItem)
        {
            ((Game)menu.target).join();
            return;
        }
        if (source == mode4Item)
        {
            setMode(4);
            return;
        }
        if (source == mode1Item)
        {
            setMode(1);
            return;
        }
        if (source == mode2Item)
        {
            setMode(2);
            return;
        }
        if (source == mode3Item)
        {
            setMode(3);
            return;
        }
        if (source == mode0Item)
        {
            setMode(0);
            return;
        }
        if (source == ownerFlagItem)
        {
            game.sendOwnerFlag(ownerFlagItem.isSelected());
            return;
        }
        if (source == teachingFlagItem)
        {
            game.sendTeachingFlag(teachingFlagItem.isSelected());
            return;
        }
        if (source == undoItem)
        {
            // The dialog is parented to this pane, and its text names the game through message 472
            // and the window title. Only the button whose label equals message 56 sends the undo
            // acknowledgement; any other choice does nothing.
            new MessageDialog3(
                Messages.getString(384),
                Messages.formatObject(472,
                    GameWindow.buildTitle(game)),
                JOptionPane.QUESTION_MESSAGE,
                this,
                new String[] {
                    Messages.getString(56),
                    Messages.getString(8)
                },
                new ActionListener()
                {
                    public final void actionPerformed(ActionEvent evt)
                    {
                        if (evt.getActionCommand()
                            .equals(Messages.getString(56)))
                            game.sendUndoAck();
                    }
                }
            );
        }
    }

    /**
     * Changes the shared comparator in place and then re-sorts. GroupSorter.setMode also stores
     * the mode in Settings under this menu's key.
     */
    private void setMode(int mode)
    {
        ListModel2 model = (ListModel2)getModel();
        GroupSorter sorter = (GroupSorter)model.comparator;
        sorter.setMode(mode);
        model.sort();
    }

    /**
     * Events owned by this pane are join requests for event.extra. All others are list changes
     * keyed by event.index: 38 adds, 39 removes, 40 updates.
     */
    public final void onEvent(final CacheKey event)
    {
        if (event.owner == this)
        {
            final Game board = (Game)event.extra;
            // Only a user of level 4 or above who sits at player index 2 of a private game is
            // asked to confirm before joining; everyone else joins at once.
            if (self.getLevel() >= 4
                && board.indexOfPlayer(self) == 2
                && board.isPrivate)
            {
                new MessageDialog3(
                    Messages.getString(384),
                    Messages.getString(640),
                    JOptionPane.QUESTION_MESSAGE,
                    null,
                    new String[] {
                        Messages.getString(56),
                        Messages.getString(8)
                    },
                    new ActionListener()
                    {
                        public final void actionPerformed(ActionEvent evt)
                        {
                            if (evt.getActionCommand()
                                .equals(Messages.getString(56)))
                                board.join();
                        }
                    }
                );
            }
            else
                board.join();
        }
        else switch (event.index)
        {
        // Adds and removes go straight to the model. Case 40 only re-sorts, because an updated
        // game may now belong elsewhere in the order.
        case 38:
        {
            ListModel2 model = (ListModel2)getModel();
            model.add(event.extra);
            break;
        }
        case 39:
        {
            ListModel2 model = (ListModel2)getModel();
            model.remove(event.extra);
            break;
        }
        case 40:
        {
            ListModel2 model = (ListModel2)getModel();
            model.sort();
        }
        }
    }

    private final ContextMenu menu;
    private final JMenuItem openItem;
    private final JMenuItem mode1Item;
    private final JMenuItem mode2Item, mode4Item;
    private final JMenuItem mode3Item, mode0Item;
    private final JMenuItem undoItem;
    private final JCheckBoxMenuItem ownerFlagItem;
    private final JCheckBoxMenuItem teachingFlagItem;
    private Player self;

    /**
     * With a null selection every item that exists is disabled and the check boxes keep their old
     * marks. With a game, the first box shows hasTimeWarning and the second shows isTeaching.
     */
    private void updateItems(Game selection)
    {
        boolean selected = selection != null;
        openItem.setEnabled(selected);
        if (ownerFlagItem != null)
        {
            ownerFlagItem.setEnabled(selected);
            if (selected)
                ownerFlagItem.setSelected(selection.hasTimeWarning());
        }
        if (teachingFlagItem != null)
        {
            teachingFlagItem.setEnabled(selected);
            if (selected)
                teachingFlagItem.setSelected(selection.isTeaching());
        }
        if (undoItem != null)
            undoItem.setEnabled(selected);
    }

    // Lets outer methods call our "private" methods
    public final static void relayAction(BoardMenu outer, Object source) {
        outer.handleAction(source);
    }
    public final static void relayGroup(
        BoardMenu outer, Game selection
    ) {
        outer.updateItems(selection);
    }
}
