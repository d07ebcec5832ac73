package unnamed;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.UIManager;

/**
 *  A JList wrapped inside a JScrollPane that always shows the vertical
 *  scroll bar and never the horizontal one.
 */
public class ListPane extends JScrollPane {
	/** The associated JList. */
	public final SelectableList list;

	/**
	 *  Create a ListPane (a SelectableList inside a JScrollPane).
	 *  @param renderer The renderer to use for the list
	 *  @param rows     The minimum number of rows to show
	 */

	public ListPane(ListCellRenderer renderer, int rows) {
		this(renderer, rows, (Listener)null, (ListModel)null);
	}

	/**
	 *  Create a ListPane (a SelectableList inside a JScrollPane).
	 *  @param renderer The renderer to use for the list
	 *  @param rows     The minimum number of rows to show
	 *  @param model    The ListModel to display.
	 */
	@SuppressWarnings("unchecked")
	public ListPane(ListCellRenderer renderer, int rows, ListModel model) {
		this(renderer, rows, null, model);
	}

	/**
	 *  Create a ListPane (a SelectableList inside a JScrollPane).
	 *  @param renderer The renderer to use for the list
	 *  @param rows     The minimum number of rows to show
	 *  @param listener Listener for clicks on list items
	 *  @param model    The ListModel to display.
	 */
	@SuppressWarnings("unchecked")
	public ListPane(ListCellRenderer renderer, int rows, Listener listener, ListModel model) {
		this(renderer, rows, listener, model, true);
	}

	/**
	 *  Create a ListPane (a SelectableList inside a JScrollPane).
	 *  @param renderer   The renderer to use for the list
	 *  @param rows       The minimum number of rows to show
	 *  @param listener   Listener for clicks on list items
	 *  @param model      The ListModel to display.
	 *  @param fixedCellSize If true, every cell gets the renderer's minimum size
	 *                    as its fixed size.
	 */
	@SuppressWarnings("unchecked")
	public ListPane(
		ListCellRenderer renderer,
		int rows,
		Listener listener,
		ListModel model,
		boolean fixedCellSize) {
		// Scroll bar policy is fixed here: vertical always, horizontal never.
		super(VERTICAL_SCROLLBAR_ALWAYS, HORIZONTAL_SCROLLBAR_NEVER);

		list = new SelectableList(rows, model, listener);
		this.setViewportView(list);
		list.setCellRenderer(renderer);
		if (fixedCellSize) {			
			// Here the renderer must be a Component or the cast fails. Fixed sizes spare the list
			// from measuring each cell.
			Dimension cell = ((Component)renderer).getMinimumSize();
			list.setFixedCellHeight(cell.height);
			list.setFixedCellWidth(cell.width);
		}
	}

	/**
	 *  Add a listener, which will be told when an item of the list is clicked.
	 */
	public final void addListener(Listener listener) {
		list.addListener(listener);
	}

	/**
	 *  Install a new model to an existing list.
	 *  @param model The ListModel to display.
	 */
	public final void setModel(ListModel model) {
		list.setModel(model);
	}

	/**
	 *  Get the current ListModel.
	 *  @return The current ListModel.
	 */
	public final ListModel getModel() {
		return list.getModel();
	}

	/**
	 *  Set the popup handler for the list, if any.  If set, mouse
	 *  clicks which trigger popups will trigger calls to the popup handler.
	 *  @param popupHandler The popup handler (may be null)
	 */
	public final void setPopupHandler(ContextMenu popupHandler) {
		list.popupHandler = popupHandler;
	}

	/**
	 *  A JList that tracks the item under the mouse, reports clicks on
	 *  items to its listener and shows popups through the popup handler.
	 */
	public final class SelectableList extends JList implements MouseListener, MouseMotionListener {
		/** The popup handler, if any. */
		public ContextMenu popupHandler = null;
		/** The index the mouse is currently hovering over. */
		private int hoverIndex = -1;
		/** The last value pressed, which will generate a selection. */
		private Object pressedValue = null;
		/** The listener to be called when an item is selected. */
		private Listener listener;

		/**
		 *  Create a new SelectableList.
		 *  @param rows How many rows to allocate for the list
		 *  @param model The ListModel to use
		 *  @param listener The listener for clicks on items (may be null)
		 */
		public SelectableList(int rows, ListModel model, Listener listener) {
			// A null model becomes an empty DefaultListModel, so the list always has one.
			super((model == null) ? new DefaultListModel() : model);
			this.setBackground(UIManager.getColor("org.igoweb.inputBg"));
			this.addMouseListener(this);
			this.addMouseMotionListener(this);
			this.listener = listener;
			this.setVisibleRowCount(rows);
		}

		/**
		 *  Add a listener, which will be told when an item of the list is clicked.
		 */
		public final void addListener(Listener l) {
			// Combining keeps earlier listeners; the first may be null.
			listener = CompositeListener.combine(listener, l);
		}

		public final void mouseClicked(MouseEvent e) {
		}
		public final void mouseEntered(MouseEvent e) {
		}
		public final void mouseExited(MouseEvent e) {
			setHoverIndex(-1);
		}
		/**
		 * Popup triggers come on press or release depending on platform, so both handlers check. A
		 * popup press cancels any pending click.
		 */
		public final void mousePressed(MouseEvent e) {
			if (e.isPopupTrigger()) {
				pressedValue = null;
				showPopup(e);
			} else {
				pressedValue = currentValue();
			}
		}
		public final void mouseReleased(MouseEvent e) {
			if (e.isPopupTrigger()) {
				showPopup(e);
			} else {
				// A click is reported only if press and release hit the same item (by identity).
				// It goes out as event 0 from the ListPane.
				if (pressedValue != null
					&& currentValue() == pressedValue
					&& listener != null)
					listener.onEvent(new CacheKey(ListPane.this, 0, pressedValue));
			}
			// Cleared after every release so a release without a matching press reports nothing.
			pressedValue = null;
		}
		public final void mouseMoved(MouseEvent e) {
			int x = e.getX(), y = e.getY();
			int cell = locationToIndex(new Point(x, y));
			int lastCell = getModel().getSize();
			// locationToIndex returns the nearest cell even below the last item, so the last cell
			// is checked against its bounds.
			if (cell < 0
				|| cell >= lastCell
				|| cell == lastCell - 1
				&& !getCellBounds(cell, cell).contains(x, y)) {
				// Outside the square that holds the model element
				cell = -1;
			}
			setHoverIndex(cell);
		}
		private void setHoverIndex(int i) {
			// Repaints only on change, covering both the old and the new cell.
			if (i == hoverIndex) return;
			int oldHoverIndex = hoverIndex;
			hoverIndex = i;
			repaintIndex(oldHoverIndex);
			repaintIndex(hoverIndex);
		}
		private void repaintIndex(int i) {
			if (i == -1)
				return;
			// A last visible index of -1 is taken as no upper bound.
			int lastIndex = getLastVisibleIndex();
			if (i >= getFirstVisibleIndex()
				&& (lastIndex == -1 || i <= getLastVisibleIndex())) {
			    Point point = indexToLocation(i);
			    if (point != null)
			    	repaint(point.x, point.y, this.getWidth(), this.getHeight());
			}
		}
		
		public final void mouseDragged(MouseEvent e) {
			mouseMoved(e);
		}
		private void showPopup(MouseEvent e) {
			if (popupHandler == null)
				return;
			// Updates the hover from the popup point so the item passed matches where the click
			// landed.
			mouseMoved(e);
			popupHandler.showAt(
				this,
				e.getX(),
				e.getY(),
				(hoverIndex == -1) ? null : getModel().getElementAt(hoverIndex));
		}

		public final Object currentValue() {
			Object value = null;
			if (hoverIndex != -1) {
				try {
					value = getModel().getElementAt(hoverIndex);
				} catch (IndexOutOfBoundsException e) {
					// The model shrank; there is no value under the mouse.
				}
			}
			// During a press only the pressed item counts; moving off it gives null and cancels
			// the click.
			if (pressedValue != null && pressedValue != value) {
				value = null;
			}
			return value;
		}
	}
}
