/*
 * Edits a list of partial dates that is stored as one comma-separated text in property 4 of the
 * tree's root node. loadItems parses the tokens in order, each against the date before it, into a
 * DefaultListModel and sorts them. saveItems writes them back, each formatted relative to its
 * predecessor. Add, Edit and double-click open a DateDialog on the shared model, and its OK
 * listener re-sorts the list. Only one editor is kept open at a time, and the Edit and Remove
 * buttons follow the list selection.
 */
package unnamed;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.ParseException;
import java.util.Enumeration;
import java.util.StringTokenizer;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public final class ItemListPanel extends JPanel
{
    private JList list;
    private DefaultListModel model = new DefaultListModel();
    private JButton removeButton, editButton;
    private DateDialog editor = null;
    private GameNode root;



    public ItemListPanel(GameTree tree)
    {
	super(new CellGridLayout());

	root = tree.root;
	loadItems();
	list = new JList(model);
	add("xGrow=t,ySpan=3",
	    new JScrollPane
	    (list, ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
	     ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER));
	list.addListSelectionListener(
				      new ListSelectionListener()
				      {
					  public final void valueChanged(ListSelectionEvent e)
					  {
					      boolean enable = e.getFirstIndex() <= e.getLastIndex();
					      removeButton.setEnabled(enable);
					      editButton.setEnabled(enable);
					  }
				      }
				      );

	list.addMouseListener
	    (new MouseAdapter()
	     {
		 public final void mouseClicked(MouseEvent e)
		 {
		     // On empty space, locationToIndex gives the nearest row, or -1 for an empty list; -1
		     // opens the editor for a new date.
		     if (e.getClickCount() == 2)
			 openEditor(list.locationToIndex(e.getPoint()));
		 }
	     }
	     );

	list.setCellRenderer
	    (new DefaultListCellRenderer()
	     {
		 public Component getListCellRendererComponent
		 (JList list, Object value, int index,
		  boolean isSelected, boolean cellHasFocus)
		 {
		     // Displays each PartialDate through its format() method rather than toString().
		     return super.getListCellRendererComponent
			 (list, ((PartialDate)value).format(), index, isSelected, cellHasFocus);
		 }
	     }
	     );

	list.setForeground(UIManager.getColor("org.igoweb.activeBg"));

	ActionListener addAction = new ActionListener()
	    {
		public final void actionPerformed(ActionEvent e)
		{
		    openEditor(-1);
		}
	    };
	JButton button = new JButton(Messages.getString(115));
	add("x=2,y=0,ySpan=1,xGrow=f,yGrow=t", button);
	button.addActionListener(addAction);
	add("x=2,y=1", editButton = new JButton(Messages.getString(134)));
	editButton.addActionListener
	    (new ActionListener()
	     {
		 public final void actionPerformed(ActionEvent e)
		 {
		     // With nothing selected, getMinSelectionIndex returns -1, which would open the editor
		     // for a new date; the button starts disabled.
		     openEditor(list.getMinSelectionIndex());
		 }
	     }
	     );
	editButton.setEnabled(false);

	ActionListener removeAction = new ActionListener()
	    {
		public final void actionPerformed(ActionEvent e)
		{
		    int index = list.getSelectedIndex();
		    if (index >= 0)
		    {
			// Removing only changes the model; property 4 is rewritten when saveItems is called.
			model.remove(index);
			editButton.setEnabled(false);
			removeButton.setEnabled(false);
		    }
		}
	    };
	removeButton = new JButton(Messages.getString(143));
	add("x=2,y=2", removeButton);
	removeButton.addActionListener(removeAction);
	removeButton.setEnabled(false);
    }



    private void loadItems()
    {
	NodeProperty prop = root.getProperty(4);
	if (prop == null)
	    return;

	PartialDate prevDate = null;
	// Each token is parsed with the previously parsed date as context, so the tokens must be read
	// in their stored order.
	StringTokenizer tokens = new StringTokenizer(prop.getText(), ",");
	while (tokens.hasMoreElements())
	{
	    try
	    {
		PartialDate date = new PartialDate((String)tokens.nextToken(), prevDate);
		model.addElement(date);
		prevDate = date;
	    }
	    catch (ParseException e)
	    {
		// A bad token clears everything read so far; later tokens are still parsed, with prevDate
		// left at the last good date.
		model.clear();
	    }
	}
	sortItems();
    }



    public final void saveItems()
    {
	// An empty list removes property 4 entirely instead of storing empty text.
	if (model.size() == 0)
	{
	    root.removeProperty(4);
	    return;
	}

	StringBuffer buffer = new StringBuffer();
	PartialDate prevDate = null;
	for (Enumeration e = model.elements(); e.hasMoreElements(); )
	{
	    PartialDate date = (PartialDate)e.nextElement();
	    String s = date.formatRelativeTo(prevDate);
	    prevDate = date;

	    // A date whose relative form is null is left out; each kept token is followed by a comma.
	    if (s != null)
		buffer.append(s).append(',');
	}
	// Drops the trailing comma, so the tokens "A" and "B" give "A,B," and then "A,B".
	buffer.setLength(buffer.length() - 1);
	String value = buffer.toString();

	NodeProperty prop = root.getProperty(4);
	if (prop != null)
	{
	    // Equal text leaves the root untouched, so no property change is made.
	    if (prop.getText().equals(value))
		return; // unchanged
	    root.removeProperty(prop);
	}
	root.addProperty(new NodeProperty(4, value));
    }



    /**
     * Bubble sort on PartialDate.isBefore. Each pass swaps out-of-order neighbours and repeats
     * until a pass makes no swap. For [c, a, b], the first pass gives [a, b, c] and the second
     * confirms it. After a swap previous still holds the larger date, so that date keeps moving
     * right within the pass.
     */
    private void sortItems()
    {
	if (model.isEmpty())
	    return;

	boolean changed = true;
	while (changed)
	{
	    changed = false;

	    PartialDate previous = (PartialDate)model.get(0);
	    for (int i = 1; i < model.size(); i++)
	    {
		PartialDate test = (PartialDate)model.get(i);
		if (test.isBefore(previous))
		{
		    changed = true;
		    model.set(i - 1, test);
		    model.set(i, previous);
		}
		else
		    previous = test;
	    }

	}
    }



    public Dimension getPreferredSize()
    {
	return getMinimumSize();
    }



    private void openEditor(int index)
    {
	PartialDate date = null;
	if (index != -1)
	    date = (PartialDate)model.get(index);

	// Closes any open editor first, so at most one DateDialog exists at a time.
	if (editor != null)
	    editor.dispose();

	ActionListener okListener = new ActionListener()
	    {
		public final void actionPerformed(ActionEvent e)
		{
		    sortItems();
		}
	    };
	
	// The dialog gets the model itself; this panel only re-sorts when the dialog reports OK.
	editor = new DateDialog(date, this, model, okListener);
	editor.addWindowListener(new WindowAdapter()
	    {
		public void windowClosing(WindowEvent e)
		{
		    ((AppFrame)e.getSource()).dispose();
		}

		public void windowClosed(WindowEvent e)
		{
		    // Clears the field only if the closing window is still the current editor, so closing
		    // a replaced dialog cannot null a newer one.
		    if (e.getSource() == editor)
			editor = null;
		}
	    });
    }
}
