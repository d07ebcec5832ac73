package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

/**
 * Game editor in its own window.
 */
public final class GameEditor extends BaseWindow {

	/**
	 * Game editor document - this window edits this game tree document.
	 */
	private SgfFile document;

	/**
	 * Holds the info panel window.
	 */
	private final WindowHolder infoWindow = new WindowHolder();

	/**
	 * Holds the digits window.
	 */
	private final WindowHolder chooserWindow = new WindowHolder();

	/**
	 * Set by a "save as" before closing; the window is closed once the file
	 * is saved.
	 */
	private boolean saving = false;

	/**
	 * Game editor save button - enabled once the document has a file.
	 */
	private JButton saveButton;

	/**
	 * Game editor tool panel.
	 */
	private final ToolPanel toolPanel;

	private final JMenuItem rewindItem = new JMenuItem((Messages.getString(164)));

	private final JMenuItem forwardItem = new JMenuItem((Messages.getString(177)));

	private final JMenuItem prevBranchItem = new JMenuItem((Messages.getString(190)));

	private final JMenuItem nextBranchItem = new JMenuItem((Messages.getString(165)));

	private GameNode lastNode = null;

	/**
	 * Rewind needs a parent. Previous or next branch need siblings and the current node not being
	 * the first or last child. A single child disables both.
	 */
	private final Listener navListener = new Listener() {
		private final GameEditor editor = GameEditor.this;

		public final void onEvent(CacheKey ge) {
			// Refresh state of rewind and (prev|next)Branch items
			GameNode current = editor.tree.current;
			GameNode parent = current.parent;
			GameEditor.getRewindItem(editor).setEnabled(parent != null);
			GameEditor.getPrevBranchItem(editor).setEnabled((parent != null)
					&& (parent.childCount() > 1)
					&& (current != parent.getChild(0)));
			GameEditor.getNextBranchItem(editor).setEnabled(
					(parent != null)
							&& (parent.childCount() > 1)
							&& (current != parent.getChild(parent.childCount() - 1)));
		}
	};

	/**
	 * Game editor constructor.
	 * 
	 * @param document
	 *            the SGF file to edit with this editor.
	 */
	public GameEditor(SgfFile document) {
		// The save button is only assigned in populateToolbar, so that must have run before
		// setEnabled is called on it below.
		attach(document.gameTree, new PanelLayout(this));
		this.document = document;

		// Set up menu bar
		createMenus();

		setEditingEnabled(true);
		saveButton.setEnabled(document.file != null);

		// Set up alternate line buttons & initial state
		rewindItem.addActionListener(new ActionListener() {
			private final GameEditor editor = GameEditor.this;

			public final void actionPerformed(ActionEvent ae) {
				// Only the most recently rewound node is kept, so forward can only bring back that
				// one.
				editor.tree.removeNode(GameEditor.setLastNode(editor, editor.tree.current));
				GameEditor.getForwardItem(editor).setEnabled(true);
			}
		});
		forwardItem.addActionListener(new ActionListener() {
			private final GameEditor editor = GameEditor.this;

			public final void actionPerformed(ActionEvent ae) {
				editor.tree.duplicateAndSelect(GameEditor.getLastNode(editor));
			}
		});
		forwardItem.setEnabled(false);
		prevBranchItem.addActionListener(new ActionListener() {
			private final int delta = -1;
			private final GameEditor editor = GameEditor.this;

			public final void actionPerformed(ActionEvent ae) {
				// The previous branch passes -1 and the next branch passes +1 to the same call.
				editor.tree.moveCurrent(delta);
			}
		});
		nextBranchItem.addActionListener(new ActionListener() {
			private final int delta = 1;
			private final GameEditor editor = GameEditor.this;

			public final void actionPerformed(ActionEvent ae) {
				editor.tree.moveCurrent(delta);
			}
		});
		tree.addListener(navListener);
		// Sets the initial enabled states before any tree event arrives.
		navListener.onEvent(null);

		// Set up tool panel
		toolPanel = new ToolPanel(this);
		toolPanel.initMenu(new JComponent[]{null, rewindItem,
				forwardItem, null, prevBranchItem, nextBranchItem});
		toolPanel.init();
		toolPanel.selectTool(0);
	}

	/**
	 * Game editor current node setter - set as current the new node supplied.
	 */
	public final void setCurrentNode(GameNode gn) {
		tree.setCurrent(gn);
	}

	/**
	 * Game editor close function. If the document has unsaved changes, a
	 * save/discard/cancel dialog pops up first; otherwise the window is
	 * closed together with its info panel.
	 */
	public final void promptEndGame() {
		((NoteScrollPane) getNotePane()).refresh();
		// Ask first if the document has changes
		if (document.modified) {
			String saveMessage = (Messages.getString(56));
			String discardMessage = (Messages.getString(57));
			String cancelMessage = (Messages.getString(58));

			new MessageDialog3((Messages.getString(160)),
					document.file == null ? (Messages.getString(188))
							: Messages.formatObject(187, document.file),
					JOptionPane.WARNING_MESSAGE, this, new String[]{
							saveMessage, discardMessage, cancelMessage},
					new ActionListener() {
						private final String cancel = cancelMessage;
						private final String discard = discardMessage;
						private final GameEditor editor = GameEditor.this;

						public final void actionPerformed(ActionEvent ae) {
							String action = ae.getActionCommand();

							// Cancel leaves the window open. Discard closes it together with the
							// info panel.
							if (action.equals(cancel)) {
								return;
							} else
								if (action.equals(discard)) {
								GameEditor.setSaveMode(editor, 2);
								GameEditor.getInfoWindow(editor).close();
							} else
								if (GameEditor.getDocument(editor).file == null) {
								// Without a file, saving goes through the chooser. The window
								// closes only if that save succeeds.
								editor.saveAs(true);
							} else {

								try {
									GameEditor.getDocument(editor).save();
									GameEditor.setSaveModeOnce(editor, 2);
									GameEditor.getInfoWindow(editor).close();
								} catch (java.io.IOException ioe) {
									String message = ioe.getMessage();
									if (message == null)
										message = ioe.toString();
									new ErrorDialog(Messages.formatArgs(159, new Object[]{
											GameEditor.getDocument(editor).file,
											message}));
								}

							}
						}
					});
		} else {
			// Close without a dialog
			fireEvent(2);
			infoWindow.close();
		}
	}

	/**
	 * Game editor info panel showing method. If not already open, an info panel
	 * will be brought up; otherwise, nothing will happen.
	 */
	public final void showGameInfo() {
		if (!infoWindow.isOpen())
			infoWindow.show(new InfoPanel(tree, getLocationOnScreen().x
					+ getSize().width, getLocationOnScreen().y));
	}

	/**
	 * Game editor save function - save with the current file.
	 */
	public final void save() {
		try {
			((NoteScrollPane) getNotePane()).refresh();
			document.save();
		} catch (java.io.IOException ioe) {
			String message = ioe.getMessage();
			if (message == null)
				message = ioe.toString();
			new ErrorDialog(Messages.formatArgs(159, new Object[]{
					document.file, message}));
		}
	}

	/**
	 * Game editor save as... function - save with a new file. Prompts for the
	 * file name. If it is <code>null</code> don't do anything.
	 */
	public final void saveAs(boolean andClose) {
		// Read by saveToFile to decide whether to close after saving.
		saving = andClose;
		File file;

		if ((file = FileDialogs.chooseFile(this,
				(Messages.getString(162)), document.file, true)) != null) {
			saveToFile(file);
		}
	}

	/**
	 * Game editor direct save function - save to <em>this</em> file, regardless
	 * of what the current file is.
	 */
	public final void saveToFile(File file) {
		if (file != null) {
			try {
				document.save(file);
				// Once the document has a file, the plain save button can be used.
				saveButton.setEnabled(true);
				fireEvent(0);
				if (saving) {
					fireEvent(2);
				}
			} catch (java.io.IOException ioe) {
				saving = false;
				new ErrorDialog(Messages.formatArgs(159, new Object[]{file, ioe.toString()}));
			}
		}
		// Cleared on every path through saveToFile so a later save does not close the window.
		saving = false;
	}

	/**
	 * The file's name, or the untitled name (string 45) for a game read from a .go file.
	 */
	public final String getDocumentName() {
		return document.file == null ? Messages.getString(45) : document.file.getName();
	}

	/**
	 * Clicking off the board (the pass button) with another tool goes back to tool 0.
	 */
	public final void resetTool() {
		toolPanel.selectTool(0);
	}

	/**
	 * Game editor help page name getter.
	 */
	public final String getHelpPage() {
		return "app/editor.html#goban"; //$NON-NLS-1$
	}

	/**
	 * Game editor menu creation subroutine - creates the menu items.
	 */
	private void createMenus() {
		JMenuItem digitsMenuItem;

		JMenuItem printMenuItem = new JMenuItem((Messages.getString(179)));

		printMenuItem.addActionListener(new ActionListener() {
			private final GameEditor editor = GameEditor.this;

			public final void actionPerformed(ActionEvent ae) {
				PrinterJob printer = PrinterJob.getPrinterJob();

				printer.setPageable(new BoardPrinter(editor.tree));
				printer.setJobName(editor.getDocumentName());
				if (printer.printDialog()) {
					try {
						printer.print();
					} catch (PrinterException pe) {
						new ErrorDialog(Messages.formatArgs(180, new Object[]{pe.toString()}));
					}
				}
			}
		});

		toolItem.setText((Messages.getString(169)));

		// Set up the digits menu item
		digitsMenuItem = new JMenuItem((Messages.getString(172)));
		digitsMenuItem.addActionListener(new ActionListener() {
			private final GameEditor editor = GameEditor.this;

			public final void actionPerformed(ActionEvent ae) {
				if (!GameEditor.getChooserWindow(editor).isOpen())
					GameEditor.getChooserWindow(editor).show(new ItemChooser(editor.tree, editor));
			}
		});

		// Set up the load item
		JMenuItem loadItem = new JMenuItem((Messages.getString(192)));

		loadItem.addActionListener(new ActionListener() {
			private final GameEditor editor = GameEditor.this;

			public final void actionPerformed(ActionEvent ae) {
				GameEditor.loadFileAction(editor);
			}
		});

		addMenuItems(new JMenuItem[]{toolItem, optionsItem, digitsMenuItem, null, printMenuItem,
				loadItem, null, FileMenu.create(this),
				MarkDialog.createMenuItem(this), new MarkAllMenuItem(this)});
	}

	/**
	 * Game editor edit method - adds the property to the node (the current
	 * node if <code>null</code>). A property of type 14, or of type 17 on a
	 * node that already has a type 14 property, goes into a new child node,
	 * which becomes current if the node was current. A type 14 property with
	 * a valid point also adds a type 15 property with that point.
	 * 
	 * @param node
	 *            the node to edit.
	 * @param np
	 *            the property to add.
	 */
	public final void addProperty(GameNode node, NodeProperty np) {
		if (node == null)
			node = tree.current;

		if ((np.type == 14)
				|| (np.type == 17)) {
			if ((np.type == 14)
					|| (node.getProperty(14) != null)) {
				// The new child receives np, and for type 14 first a type 15 property with the
				// same point.
				GameNode child = tree.addChild(node);
				if (node == tree.current)
					tree.setCurrent(child);
				node = child;
				if ((np.type == 14)
						&& (np.getPoint() != BoardPoint.INVALID))
					node.addProperty(new NodeProperty(
							15, np.getPoint()));
			}
		}

		node.addProperty(np);
	}

	/**
	 * Game editor remove property method.
	 */
	public final void removeProperty(GameNode node, NodeProperty np) {
		node.removeProperty(np);
	}

	/**
	 * Game editor node adder - adds a child to the given node and optionally
	 * selects it.
	 */
	public final void addChild(GameNode parent, boolean select) {
		GameNode added = tree.addChild(parent);

		if (select)
			tree.setCurrent(added);
	}

	/**
	 * Stores the color as a type 26 property on the current node and passes
	 * it to the board. Returns <code>false</code> if the board is read-only.
	 */
	public final boolean requestMode(int color) {
		if (boardState.isReadOnly())
			return false;

		// Overwrite old value
		tree.current.removeProperty(26);

		NodeProperty np = new NodeProperty(
				26, color);

		// The old type 26 value was removed first, so at most one stays after a merge or add.
		if (!tree.current.mergeProperty(np)) {
			tree.addProperty(np);
		}
		boardState.setActiveColor(color);
		return true;
	}

	/**
	 * Markings removal method.
	 * 
	 * @param all
	 *            if <code>true</code>, remove all type 23 and type 22
	 *            properties of the current node. Otherwise, mark the invalid
	 *            point with the tool panel.
	 */
	public final void removeMarks(boolean all) {
		GameTree gt = tree;
		GameNode gn = gt.current;
		NodeProperty np;

		if (all) {
			// Removes one property at a time until none of that type is left. This relies on
			// current not changing during the loop.
			while ((np = gt.current.getProperty(23)) != null)
				gn.removeProperty(np);

			while ((np = gt.current.getProperty(22)) != null)
				gn.removeProperty(np);

			return;
		} else {
			// Passing INVALID instead of a real point.
			toolPanel.markGroup(BoardPoint.INVALID, false);
		}
	}

	/**
	 * Load file action - asks for a file and copies its game tree into this
	 * one.
	 */
	private void loadFile() {
		File file;
		
		if ((file = FileDialogs.chooseFile(this,
				(Messages.getString(192)), (String) null, false)) == null) {
			return;
		}

		SgfFile newFile;

		// Attempt to parse
		{
			String errorMessage = null;

			newFile = null;
			try {
				// Read errors and parse errors are reported in the same dialog.
				newFile = new SgfFile(file);
			} catch (java.io.IOException ioe) {
				errorMessage = ioe.toString();
			} catch (CodecException pe) {
				errorMessage = pe.getMessage();
			}

			// If the thing fails to load, it didn't load.
			if (errorMessage != null) {
				new ErrorDialog(
						Messages.formatArgs(193, new Object[]{file, errorMessage}), this);
				return;
			}
		}
		
		// Check to make sure the thing is the same dimension
		int dimension = newFile.gameTree.root.getProperty(
				0).getRules().size;

		// Trees of a different board size are rejected.
		if (dimension != boardState.size) {
			new ErrorDialog(
					Messages.formatArgs(194, new Object[]{
							new Integer(boardState.size), new Integer(dimension)}), this);
			return;
		}

		// Insert a branch if the root properties differ, then dup the nodes
		{
			GameTree old = tree;
			ArrayList hdrOld = collectProperties(old), hdr = collectProperties(newFile.gameTree);
			GameNode omn = old.root;

			// Compares element by element in order. When the headers differ, a new child of the
			// root holds both as type 17 properties: the old ones with value 2, the new ones with
			// their own value.
			if (!hdrOld.equals(hdr)) {
				omn = old.addChild(old.root);
				for (Iterator i = hdrOld.iterator(); i.hasNext();) {
					NodeProperty np = (NodeProperty) i.next();

					omn.addProperty(new NodeProperty(
							17,
							2, np.getPoint()));
				}

				for (Iterator i = hdr.iterator(); i.hasNext();) {
					NodeProperty np = (NodeProperty) i.next();

					if (np.type == 17) {
						System.err.println("Adding " + np);
						omn.addProperty(np);
					} else {
						omn.addProperty(new NodeProperty(
								17,
								np.getValue(), np.getPoint()));
					}
				}
			}

			// Finally done inserting info, do the duplicates
			GameNode original = old.current;

			for (Iterator i = newFile.gameTree.root.getChildren().iterator(); i
					.hasNext();) {
				// Current is reset before each call so every node is duplicated from omn, whatever
				// the previous call left as current.
				old.setCurrent(omn);
				old.duplicateAndSelect(((GameNode) i.next()));
			}
			// Puts the user back on the node they were on before the load.
			old.setCurrent(original);
		}
	}

	/**
	 * Collect the root node properties to be compared: type 17 properties
	 * whose value isn't 2, and type 14 properties.
	 */
	private static ArrayList collectProperties(GameTree gt) {
		ArrayList props = new ArrayList();
		for (Iterator i = gt.root.propertyIterator(); i.hasNext();) {
			NodeProperty np;

			// && binds tighter than ||: type 17 with a value other than 2, or any type 14. Root
			// order is kept, which matters for equals.
			if (((np = (NodeProperty) i.next()).type == 17)
					&& (np.getValue() != 2)
					|| (np.type == 14))
				props.add(np);
		}
		return props;
	}

	public final void addButtons(ArrayList buttons) {
		saveButton = new JButton((Messages.getString(183)));
		saveButton.addActionListener(new ActionListener() {
			private final GameEditor editor = GameEditor.this;

			public final void actionPerformed(ActionEvent ae) {
				editor.save();
			}
		});
		JButton saveAsButton = new JButton((Messages.getString(185)));
		saveAsButton.addActionListener(new ActionListener() {
			private final GameEditor editor = GameEditor.this;

			public final void actionPerformed(ActionEvent ae) {
				editor.saveAs(false);
			}
		});

		// Add the tools & buttons
		buttons.add(newButton);
		buttons.add(openButton);
		buttons.add(navigator);
		buttons.add(saveButton);
		buttons.add(saveAsButton);
		buttons.add(helpButton);

		super.addButtons(buttons);
	}

	/**
	 * Access to a single field.
	 */
	public static final JMenuItem getRewindItem(GameEditor gameEditor) {
		return gameEditor.rewindItem;
	}

	/**
	 * Access to a single field.
	 */
	public static final JMenuItem getPrevBranchItem(GameEditor gameEditor) {
		return gameEditor.prevBranchItem;
	}

	/**
	 * Access to a single field.
	 */
	public static final JMenuItem getNextBranchItem(GameEditor gameEditor) {
		return gameEditor.nextBranchItem;
	}

	/**
	 * Access to a single field.
	 */
	public static final GameNode setLastNode(GameEditor gameEditor,
			GameNode gameNode) {
		gameEditor.lastNode = gameNode;
		return gameNode;
	}

	/**
	 * Access to a single field.
	 */
	public static final JMenuItem getForwardItem(GameEditor gameEditor) {
		return gameEditor.forwardItem;
	}

	/**
	 * Access to a single field.
	 */
	public static final GameNode getLastNode(GameEditor gameEditor) {
		return gameEditor.lastNode;
	}

	/**
	 * Access to a single method.
	 */
	public static final void setSaveMode(GameEditor gameEditor, int saveMode) {
		// Both this and setSaveModeOnce just call updateStatus with the given mode.
		gameEditor.fireEvent(saveMode);
	}

	/**
	 * Access to a single field.
	 */
	public static final WindowHolder getInfoWindow(GameEditor gameEditor) {
		return gameEditor.infoWindow;
	}

	/**
	 * Access to a single field.
	 */
	public static final SgfFile getDocument(GameEditor gameEditor) {
		return gameEditor.document;
	}

	/**
	 * Access to a single method.
	 */
	public static final void setSaveModeOnce(GameEditor gameEditor, int saveModeOnce) {
		gameEditor.fireEvent(saveModeOnce);
	}

	/**
	 * Access to a single field.
	 */
	public static final WindowHolder getChooserWindow(GameEditor gameEditor) {
		return gameEditor.chooserWindow;
	}

	/**
	 * Access to a single method.
	 */
	public static final void loadFileAction(GameEditor gameEditor) {
		gameEditor.loadFile();
	}

}
