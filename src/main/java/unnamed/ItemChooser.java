/*
 * Keeps a sorted list model in step with a game tree. The constructor fills the model with every
 * node that carries property 28, and one listener, registered for both kinds of tree event, adds
 * or removes nodes as that property comes and goes. The model is re-sorted after each change and
 * the selection follows the tree's current node. Sorting compares the property-28 text with the
 * default locale's Collator. The renderer reads tree.current at paint time to decide which row is
 * bold.
 */
package unnamed;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.Collator;
import java.util.Comparator;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.UIManager;

/**
 * Lists the tree nodes that have property 28, ordered by its value. Picking one makes it the
 * tree's current node, and the current node is drawn bold.
 */
public final class ItemChooser extends FramePanel
{
    private final GameTree tree;

    /**
     * Assumes both nodes have property 28, because getText is called without a null check; only
     * such nodes are ever added to the model.
     */
    private static final Comparator nameOrder = new Comparator()
        {
            private final Collator collator = Collator.getInstance();

            public final int compare(Object a, Object b)
            {
		a = ((GameNode)a).getProperty(28).getText();
		b = ((GameNode)b).getProperty(28).getText();
                return collator.compare(a, b);
            }
        };

    private final ListModel2 model = new ListModel2(nameOrder);
    /**
     * Picking a row calls tree.setCurrent with the node carried in the event's extra field.
     */
    private final ListPane list = new ListPane
        (new ItemRenderer(), 3,
         new Listener()
          {
              public final void onEvent(CacheKey e)
              {
                  tree.setCurrent((GameNode)e.extra);
              }
          },
         model);
    /**
     * The listener is held in a field so that dispose can remove the same instance that was added.
     */
    private final Listener listener = new Listener()
        {
            public final void onEvent(CacheKey e)
            {
                ItemChooser.this.handleEvent(e);
            }
        };



    public ItemChooser(GameTree tree, Component location)
    {
	super(Messages.getString(175), location);
	this.tree = tree;

	addButton(Messages.getString(16),
		  new ActionListener()
		  {
		      public final void actionPerformed(ActionEvent e)
		      {
			  dispose();
		      }
		  }
		  );

	// The listener is added to both lists, and dispose removes it from both. Otherwise the tree
	// keeps sending events to a closed window.
	tree.addNodeListener(listener);
        tree.addListener(listener);

	content.add("xGrow=t,yGrow=t", list);

        // Walks every node once and sorts a single time after all adds, rather than after each
        // add.
        for (GameNode.NodeIterator i = tree.nodeIterator(); i.hasNext(); )
        {
            GameNode node = i.nextNode();
            if (node.getProperty(28) != null)
                model.add(node);
        }
        model.sort();

	pack();
	setVisible(true);
    }



    public final void dispose()
    {
	tree.removeNodeListener(listener);
        tree.removeListener(listener);
	super.dispose();
    }



    public final String getBoundsKey()
    {
	// Fixed string used as this window's bounds key, returned as is.
	return "^Ict' 3E";
    }



    private void handleEvent(CacheKey e)
    {
        // Index 0 adds the owner node when the property in extra has type 28, and index 1 removes
        // it. Each change re-sorts the whole model. Index 6 moves the selection, and any other
        // index is ignored.
        switch (e.index)
        {
        case 0:
            NodeProperty prop = (NodeProperty)e.extra;
            if (prop.type == 28)
            {
                model.add(e.owner);
                model.sort();
            }
            break;

        case 1:
            prop = (NodeProperty)e.extra;
            if (prop.type == 28)
            {
                model.remove(e.owner);
                model.sort();
            }
            break;

        // The second call runs last, so the selection ends on tree.current.
        case 6:
            model.setSelected(e.extra);
            model.setSelected(tree.current);
        }
    }



    private final class ItemRenderer extends JComponent
        implements ListCellRenderer
    {
        private final Font plainFont = UIManager.getFont("Label.font");
        private final Font boldFont = plainFont.deriveFont(Font.BOLD);

        private GameNode item;

        public final Component getListCellRendererComponent
            (JList list, Object item, int index,
             boolean isSelected, boolean cellHasFocus)
        {
            // One renderer component serves every row, so the node is stored for the paint call
            // that follows.
            this.item = (GameNode)item;

            // The background marks the list pane's current value, not Swing's isSelected flag.
            setBackground(UIManager.getColor
                          (((ListPane.SelectableList)list).currentValue() == this.item
                           ? "org.igoweb.selTextBg"
                           : "org.igoweb.inputBg"));
            
            setEnabled(list.isEnabled());
            return this;
        }



        public final Dimension getMinimumSize()
        {
            int em = UIManager.getInt("org.igoweb.fontH");
            // Width is about 8.5 font heights: with fontH 12, (12*17+1)/2 = 102, so the cell is
            // 102 by 12.
            return new Dimension((em*17+1)/2, em);
        }



        public final Dimension getPreferredSize() { return getMinimumSize(); }



        public final void paint(Graphics g)
        {
            // No node is set until the first getListCellRendererComponent call.
            if (item == null)
                return;

            g.setColor(getBackground());
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setFont(item == tree.current ? boldFont : plainFont);
            g.setColor(UIManager.getColor("Label.foreground"));
            // The text is drawn 2 pixels from the left, with the baseline at the font ascent so
            // that it sits at the top of the cell.
            g.drawString
                (item.getProperty(28).getText(), 2,
                 g.getFontMetrics().getAscent());
        }
    }
}
