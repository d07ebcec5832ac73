/*
 * Shows players in a sorted list whose model puts players from the controller's list 0 ahead of
 * the rest, and attaches a context menu whose items are enabled for the row it opens on. The
 * constructor builds the menu once, adding extra items depending on standalone mode and the user's
 * level. Each click goes to actionPerformed, which acts on the menu's target through the
 * ClientSession. Between addNotify and removeNotify the list is registered with the controller and
 * its model sits in a shared static list, so refreshAll can re-sort every displayed list.
 */
package unnamed;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;

/**
 * A player list with a popup menu of player actions.
 *
 */
public final class ChannelPopupMenu extends ListPane implements ActionListener, Listener {
	/**
	 * Holds the models of the lists currently displayed; addNotify adds to it, removeNotify
	 * removes from it and refreshAll walks it.
	 */
	private static final ArrayList instances = new ArrayList();

	private final ClientSession controller;

	private final PinnedListModel model;

	// The player menu; populated on popup.
    private final ContextMenu menu = new ContextMenu() {
        // Before showing, sets the title from the target player, or an empty title for no player,
        // and updates the item states for that player.
        @Override
        public final void showAt(final Component component, final int x, final int y, final Object selectedValue) {
            final Player player = (Player) selectedValue;
            this.setLabel(player == null ? "" : Messages.formatObject(535, player.name));
            updateItemStates(ChannelPopupMenu.this, player);
            super.showAt(component, x, y, selectedValue);
        }
    };

	// Number of built-in menu items (insert index of additional items).
	private int baseItemCount;

	private final JMenuItem chatMenuItem;
	private final JMenuItem profileMenuItem;
	private final JMenuItem playerSwitchMenuItem;
	private final JMenuItem listViewItem;
	private final JMenuItem detailViewItem;
	private final JCheckBoxMenuItem flagZeroItem;
    private final JCheckBoxMenuItem flagOneItem;
	private final JMenuItem newRoomItem;
	private final JMenuItem disconnectItem;
	private JMenuItem removeAccountItem;

	// The selected game.
	private Game selection;

	/**
	 * Constructs the list with the given entries.
	 */
	public ChannelPopupMenu(final ClientSession controller, final Collection items, final Game selection) {
		// The model's pinned key set is the one returned by controller.getList(0), so players in
		// list 0 sort ahead of the others.
		super(new NodeCellRenderer(controller), 2, null, new PinnedListModel(controller.getList(0)), false);
		// Registers this pane as its own listener, so its events reach onEvent with an owner other
		// than the controller.
		this.addListener(this);
		this.model = (PinnedListModel) this.getModel();
		this.model.addAll(items);
		this.controller = controller;
		this.selection = selection;
		(this.chatMenuItem = new JMenuItem(Messages.getString(522))).addActionListener(this);
        this.menu.add(this.chatMenuItem);
        (this.profileMenuItem = new JMenuItem(Messages.getString(553))).addActionListener(this);
        this.menu.add(this.profileMenuItem);
        (this.playerSwitchMenuItem = new JMenuItem(Messages.getString(390))).addActionListener(this);
		this.menu.add(this.playerSwitchMenuItem);
		this.playerSwitchMenuItem.setToolTipText(Messages.getString(431));
		// Counted after the first three items, so addItem inserts extras right after them: the
		// first at index 3, the next at 4, and so on, all ahead of the flag items.
		this.baseItemCount = this.menu.getComponentCount();
		if (Messages.isStandalone()) {
			(this.flagZeroItem = new JCheckBoxMenuItem(Messages.getString(670))).addActionListener(this);
            this.menu.add(this.flagZeroItem);
            (this.flagOneItem = new JCheckBoxMenuItem(Messages.getString(671))).addActionListener(this);
            this.menu.add(this.flagOneItem);
		}
		else
			this.flagZeroItem = this.flagOneItem = null;
		this.menu.addSeparator();
		final ButtonGroup group = new ButtonGroup();
		(this.listViewItem = new JRadioButtonMenuItem(Messages.getString(513))).addActionListener(this);
        group.add(this.listViewItem);
        this.menu.add(this.listViewItem);
        (this.detailViewItem = new JRadioButtonMenuItem(Messages.getString(517))).addActionListener(this);
        group.add(this.detailViewItem);
        this.menu.add(this.detailViewItem);
		// Level 3 and above adds the new room item, and level 4 and above also adds the disconnect
		// and remove-account items; an item left null never equals an event source.
		if (controller.getSelf().getLevel() >= 3) {
			this.menu.addSeparator();
			(this.newRoomItem = new JMenuItem(Messages.getString(374))).addActionListener(this);
			this.menu.add(this.newRoomItem);
		}
		else
			this.newRoomItem = null;
		if (controller.getSelf().getLevel() >= 4) {
            (this.disconnectItem = new JMenuItem(Messages.getString(346))).addActionListener(this);
            this.menu.add(this.disconnectItem);
			this.removeAccountItem = new JMenuItem(Messages.getString(457));
			this.menu.add(this.removeAccountItem);
			// Removal goes through a confirmation dialog in ConfirmRemoveListener rather than
			// through actionPerformed.
			this.removeAccountItem.addActionListener(new ConfirmRemoveListener(this, controller));
        }
        else
            this.disconnectItem = null;
        this.setPopupHandler(this.menu);
		this.setSelection(selection);
	}

	/**
	 * Only a changed game replaces the tooltip. The constructor's call passes the value already
	 * stored, so the tooltip set there stays until the selection changes.
	 */
	public final void setSelection(final Game sel) {
		if (sel != this.selection) {
			this.selection = sel;
			this.playerSwitchMenuItem.setToolTipText(Messages.getString(451));
		}
	}

	public final void addItem(final JMenuItem item) {
		this.menu.insert(item, this.baseItemCount++);
	}

	public final Object getSelectedValue() {
		// Returns the player the menu last opened on, not the list's own selection.
		return this.menu.target;
	}

	public final void addEntry(final Player player) {
		this.model.add(player);
	}

	public final void removeEntry(final Player player) {
		this.model.remove(player);
    }

    // Unregisters this list when it is removed from its container.
    @Override
    public final void removeNotify() {
        // Undoes addNotify's registration, so the controller stops notifying this list and
        // refreshAll skips its model.
        instances.remove(this.model);
		this.controller.removeListener(this);
		super.removeNotify();
    }

	@Override
	public final void addNotify() {
		ChannelPopupMenu.instances.add(this.model);
		this.controller.addListener(this);
        // Each attach re-sorts, picking up list changes made while the list was detached.
        this.model.sort();
        super.addNotify();
	}

	private void updateEnablement(final Player player) {
		final Player self = this.controller.getSelf();
		// The blank separator row counts as no player, so every player action is disabled on it.
		final boolean realUser = (player != NodeCellRenderer.blankNode) && (player != null);
		// Chat needs another player, and either side at level 4 or above or a self that is not
		// limited.
		this.chatMenuItem.setEnabled(realUser && !player.equals(self) && ((self.getLevel() >= 4) || (player.getLevel() >= 4) || !self.isLimited()));
		this.playerSwitchMenuItem.setEnabled(realUser && (this.controller.isConnected() || (this.selection != null)));
		this.profileMenuItem.setEnabled(realUser);
		if (this.flagZeroItem != null) {
            this.flagZeroItem.setEnabled(realUser);
            this.flagOneItem.setEnabled(realUser);
            // The check marks show whether the player's name is currently in list 0 or list 1.
            this.flagZeroItem.setSelected(realUser && this.controller.isInList(0, player.name));
			this.flagOneItem.setSelected(realUser && this.controller.isInList(1, player.name));
		}
		(this.model.getSeparatorIndex() == 1 ? this.detailViewItem : this.listViewItem).setSelected(true);
		if (this.newRoomItem != null)
			this.newRoomItem.setEnabled(realUser);
		if (this.disconnectItem != null)
			this.disconnectItem.setEnabled(realUser);
		if (this.removeAccountItem != null)
			this.removeAccountItem.setEnabled(realUser);
	}

	/**
	 * Responds to menu items.
	 */
	public final void actionPerformed(final ActionEvent ev) {
		// The InputDialog opened by the disconnect item reports back here with itself as the
		// source, and its action command is sent as the disconnect request.
		final Object source = ev.getSource();
        final Player player = (Player) this.menu.target;
		if (source == this.chatMenuItem)
			this.controller.findOrCreate(player, true);
		else if (source == this.playerSwitchMenuItem)
			this.controller.sendPlayerSwitch(player);
		else if (source == this.profileMenuItem)
			this.controller.requestUser(player.name);
		else if (source == this.newRoomItem)
			new ItemDialog(player.name, this.controller, this);
		else if (source == this.flagZeroItem)
			if (this.flagZeroItem.isSelected())
				this.controller.addToList(0, player.name);
			else
				this.controller.removeFromList(0, player.name);
		else if (source == this.flagOneItem)
			if (this.flagOneItem.isSelected())
				this.controller.addToList(1, player.name);
			else
				this.controller.removeFromList(1, player.name);
		else if (source == this.disconnectItem)
			new InputDialog(364, this, ((Player) this.menu.target).name, this, this.controller);
		else if (source == this.listViewItem)
			this.model.setPivot(0);
		else if (source == this.detailViewItem)
			this.model.setPivot(1);
		else if (source instanceof InputDialog)
			this.controller.sendDisconnect(ev.getActionCommand());
	}

	/**
	 * Respond to events from the chat controller.
	 */
	public final void onEvent(final CacheKey key) {
		// Controller events matter only for code 81, which repaints. Events from other owners open
		// a chat with the player they carry, unless it is missing or is the separator row.
		if (key.owner == this.controller) {
			if (key.index == 81)
				this.repaint();
		} else {
			Object argument;
			if (((argument = key.extra) instanceof Player) && (argument != NodeCellRenderer.blankNode))
				this.controller.findOrCreate((Player) argument, true);
		}
	}

	/**
	 * Refreshes the models of all displayed lists.
	 */
	public static final void refreshAll() {
		for (final PinnedListModel model : (ArrayList<PinnedListModel>) instances)
			model.sort();
	}

	/**
	 * Lets ConfirmRemoveListener read the menu's target.
	 */
	public static final ContextMenu getMenu(final ChannelPopupMenu panel) {
		return panel.menu;
	}

	public static final void updateItemStates(final ChannelPopupMenu panel, final Player player) {
		panel.updateEnablement(player);
	}
}
