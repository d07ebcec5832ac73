package unnamed;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;

/**
 * A dialog for adding or removing letter labels that mark the variations of nodes.
 */
public final class MarkDialog extends FramePanel implements ActionListener {
	/** The OK button. */
	private final JButton okButton;
	/** The label type selector. */
	private final JComboBox modeBox = new JComboBox();
	/** The document. */
	private final BaseWindow document;

	/**
	 * A Listener on the document's tree which closes this dialog when
	 * the tree reports event 6.
	 */
	private final Listener closeListener = new Listener() {
		public final void onEvent(CacheKey e) {
			// The dialog closes itself when the tree reports event 6.
			if (e.index == 6) {
				MarkDialog.this.dispose();
			}
		}
	};

	/**
	 * Create a MarkDialog.
	 * 
	 * @param doc  the document used to configure the dialog
	 */
	public MarkDialog(BaseWindow doc) {
		super(Messages.getString(78), doc);
		document = doc;
		content.add(new JLabel(Messages.getString(77)));
		content.add("x=0", modeBox);
		modeBox.addItem(Messages.getString(85));
		modeBox.addItem(Messages.getString(100));
		modeBox.addItem(Messages.getString(59));
		modeBox.setSelectedIndex(1);
		okButton = this.addButton(Messages.getString(16), this);
		this.addButton(Messages.getString(8), this);

		doc.tree.addListener(closeListener);

		this.packRelativeTo((Component) doc);
		this.setVisible(true);
	}

	/**
	 * Process buttons in the dialog.
	 *  
	 */
	public final void actionPerformed(ActionEvent e) {
		if (e.getSource() == okButton) {
			// Nodes with no marks are skipped. Mode 0 clears, mode 2 labels. Mode 1 clears nodes
			// with exactly one mark and labels the rest.
			int mode = modeBox.getSelectedIndex();
			GameNode.NodeIterator iter = document.tree.nodeIterator();
			while (iter.hasNext()) {
				GameNode node = iter.nextNode();
				if (node.childCount() > 0) {
					if (mode == 0
						|| (mode == 1 && node.childCount() == 1)) {
						clearMark(node);
					} else {
						markAll(document, node);
					}
				}
			}
		}
		// Any button, OK or not, closes the dialog.
		this.dispose();
	}

	/**
	 * Remove the tree listener before disposing of the dialog.
	 */
	public final void dispose() {
		// Unhooks from the tree so it stops calling a disposed dialog.
		document.tree.removeListener(closeListener);
		super.dispose();
	}

	/**
	 * Label the moves of all the children of the specified GameNode.
	 * 
	 * @param parent  the parent node
	 */
	static void markAll(BaseWindow document, GameNode parent) {
		// Letters go to children in order. When the string runs out, the last letter repeats: with
		// "abc" and five children, a b c c c.
		String marks = Messages.getString(101);
		int index = 0;
		Iterator iter = parent.getChildren().iterator();
		while (iter.hasNext()) {
			GameNode child = (GameNode) iter.next();
			NodeProperty prop = child.getProperty(14);
			// Children without property 14 are skipped and take no letter.
			if (prop == null)
				continue;
			// Invalid or already marked points still use up a letter, keeping letters aligned with
			// clearMark.
			if (prop.getPoint() != BoardPoint.INVALID
				&& !hasMark(parent, prop.getPoint())) {
				document.addProperty(
					parent,
					new NodeProperty(
						19,
						prop.getPoint(),
						marks.substring(index, index + 1)));
			}
			if (index + 1 < marks.length()) {
				++index;
			}
		}
	}

	/**
	 * Determine if a node already has a mark on the specified intersection.
	 * 
	 * @param parent  the parent node
	 * @param pos  the intersection to test
	 * @return <CODE>true</CODE> if the node has a mark at the intersection
	 */
	private static boolean hasMark(GameNode parent, BoardPoint pos) {
		for (Iterator iter = parent.propertyIterator(); iter.hasNext();) {
			NodeProperty prop = (NodeProperty) iter.next();
			// Any set property at the point counts, not only labels.
			if (prop.isPoint() && prop.getPoint().equals(pos))
				return true;
		}
		return false;
	}

	/**
	 * Remove the labels that match the letters placed on the moves of the children.
	 * 
	 * @param parent  the parent node
	 */
	private void clearMark(GameNode parent) {
		String marks = Messages.getString(101);
		int index = 0;
		Iterator iter = parent.getChildren().iterator();
		while (iter.hasNext()) {
			GameNode child = (GameNode) iter.next();
			NodeProperty prop = child.getProperty(14);
			if (prop == null)
				continue;
			prop = parent.findProperty(19, prop.getPoint());
			// Removes a label only if its text is the letter this child would get, so other labels
			// stay.
			if (prop != null && prop.getText().equals(marks.substring(index, index + 1))) {
				document.removeProperty(parent, prop);
			}
			if (index + 1 < marks.length()) {
				++index;
			}
		}
	}

	/**
	 * Create a menu item that opens a MarkDialog.
	 * 
	 * @param doc  the document the dialog modifies
	 */
	public static final JMenuItem createMenuItem(final BaseWindow doc) {
		JMenuItem menuItem = new JMenuItem(Messages.getString(78));
		menuItem.addActionListener(new ActionListener() {
			private final  WindowHolder holder = new WindowHolder();
			public final void actionPerformed(ActionEvent e) {
				// The previous dialog held for this item is released before a new one opens.
				this.holder.close();
				this.holder.show(new MarkDialog(doc));
			}
		});
		return menuItem;
	}
}
