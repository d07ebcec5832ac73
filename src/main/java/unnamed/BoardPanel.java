/*
 * A Swing panel that draws a board image and lays a square grid of ToolbarButton cells over it,
 * one cell per board point. It is its own layout manager and the action listener for its pass
 * button. Between addNotify and removeNotify it listens to the BoardController and to three
 * Settings keys. Board events restyle the changed cell and recompute whether passing is allowed.
 * Preference changes rebuild the image and lay out the cells again. layoutContainer centres the
 * largest square that fits and places each cell at the grid spacing the board image reports.
 */
package unnamed;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Iterator;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

public final class BoardPanel extends JPanel implements LayoutManager, ActionListener {

    public BoardController board;
    public final JButton passButton = new JButton(Messages.getString(23));
    public MoveHandler moveHandler = null;

    /**
     * Indexed [x][y] and sized from the first board, so every later board must have the same size.
     */
    private final ToolbarButton[][] cells;
    /**
     * Side of the centred square (the smaller of the inner width and height), not the size of one
     * cell; -1 until the first layout.
     */
    private int cellSize = -1;
    private int offsetX, offsetY;
    /**
     * Grid pitch copied from the board image on each layout, used to step from one cell to the
     * next.
     */
    private int stoneSpacing = -1;

    private TileImage boardImage = null;

    private final Listener boardListener = new Listener() {
        public final void onEvent(CacheKey e) {
            // Event 0 carries the changed BoardPoint, so only that one cell is restyled from the
            // board's current colour. Event 2, and event 3 whose extra is INVALID, only change
            // whether passing is allowed.
            if (e.index == 0) {
                BoardPoint pt = (BoardPoint) e.extra;
                getCells(BoardPanel.this)[pt.x][pt.y].setStyle(getBoard(BoardPanel.this).getColor(pt));
                updatePassButton();
            }
            else if
                (
                    e.index == 3 &&
                    e.extra.equals(BoardPoint.INVALID)
                )
            {
                updatePassButton();
            }
            else if (e.index == 2)
                updatePassButton();
        }
    };

    private final PropertyChangeListener prefListener = new PropertyChangeListener() {
        public final void propertyChange(PropertyChangeEvent e) {
            firePreferenceChange(BoardPanel.this, e.getPropertyName());
        }
    };

    public BoardPanel(BoardController board) {

        passButton.addActionListener(this);
        setLayout(this);
        setOpaque(false);

        this.board = board;
        int size = board.size;
        cells = new ToolbarButton[size][size];
        // Each cell gets a code from its place on the edge: x adds 8 in the first column, 10 in
        // the last and 9 elsewhere, and y adds 0, 6 or 3 the same way. For example, on a 19-line
        // board (0,0) gets 8, (18,18) gets 16 and (5,5) gets 12.
        for (Iterator itPoints = board.pointIterator(); itPoints.hasNext();) {
            BoardPoint pt = (BoardPoint) itPoints.next();
            add
            (
                cells[pt.x][pt.y] = new ToolbarButton
                (
                    pt,
                    size,
                    board.getColor(pt),
                    // cell position relative to the board edges
                    (pt.x == 0 ? 8 : pt.x == size - 1 ? 10 : 9) +
                    (pt.y == 0 ? 0 : pt.y == size - 1 ? 6 : 3)
                ),
                0
            );
        }

        // Every pairing of the distributed indices is marked. Three indices mark 3 x 3 = 9 cells
        // with code 17.
        final int[] starIndices = BoardController.distribute(size);
        for (int i = 0; i < starIndices.length; i++) {
            for (int j = 0; j < starIndices.length; j++)
                cells[starIndices[i]][starIndices[j]].cellCode = 17;
        }

        // The button stays off until a move handler is installed and updatePassButton finds a pass
        // allowed.
        passButton.setEnabled(false);
    }

    public final void setBoard(BoardController newBoard) {
        // The old board must stop sending events, or its changes would keep restyling cells that
        // now belong to a different board.
        if (board != null)
            board.removeListener(boardListener);
        board = newBoard;
        if (newBoard != null) {
            if (newBoard.size != cells.length)
                throw new IllegalArgumentException("Cannot change board size");
            // A panel that is not displayable subscribes later, when addNotify calls updateCells.
            if (isDisplayable())
                updateCells();
        }
        if (moveHandler != null)
            moveHandler.setController(newBoard);
    }

    public final void refreshCells() {
        final int len = cells.length;
        for (int x = 0; x < len; x++) {
            for (int y = 0; y < len; y++)
                cells[x][y].clearFlags();
        }
    }

    public final int getCellValue(BoardPoint pt) {
        return cells[pt.x][pt.y].modifiers;
    }

    public final String getCellText(BoardPoint pt) {
        return cells[pt.x][pt.y].getText();
    }

    public final ToolbarButton getCell(BoardPoint pt) {
        return cells[pt.x][pt.y];
    }

    public final void setCellState(BoardPoint pt, int flag) {
        // INVALID is compared by reference, so the sentinel point changes no cell.
        if (pt != BoardPoint.INVALID)
            cells[pt.x][pt.y].setFlag(flag);
    }

    public final void clearCellState(BoardPoint pt, int flag) {
        if (pt != BoardPoint.INVALID)
            cells[pt.x][pt.y].clearFlag(flag);
    }

    public final void setCellText(BoardPoint pt, String text) {
        cells[pt.x][pt.y].setLabel(text);
    }

    public final void paint(Graphics g) {
        if (boardImage != null)
            g.drawImage(boardImage.image, offsetX, offsetY, null);
        // The board image is drawn first so that super.paint draws the cells on top of it.
        super.paint(g);
    }


    public final void setController(MoveHandler controller) {
        moveHandler = controller;
        for (int x = 0; x < cells.length; x++) {
            for (int y = 0; y < cells.length; y++)
                cells[x][y].setHandler(controller);
        }
        // The pass button depends on the handler, so it is re-evaluated right after the swap.
        updatePassButton();
    }

    public final void updatePassButton() {
        // Passing needs a handler, an enabled panel, and a hoverState for INVALID that is not 2.
        passButton.setEnabled(moveHandler != null && isEnabled() && moveHandler.hoverState(BoardPoint.INVALID, 0, false) != 2);
    }

    public final void addLayoutComponent(String s, Component comp) {}

    public final void layoutContainer(Container container) {
        Dimension size = getSize();
        Insets insets = getInsets();

        int width = size.width - (insets.left + insets.right);
        int height = size.height - (insets.top + insets.bottom);
        // The board stays square. For an inner size of 500 x 400, cellSize is 400, offsetX is 50
        // and offsetY is 0.
        if (width > height)
            cellSize = height;
        else
            cellSize = width;

        offsetX = (width - cellSize) / 2;
        offsetY = (height - cellSize) / 2;

        // The image is rebuilt only when the square's side changes, so resizing without changing
        // that side reuses it.
        if (boardImage == null || boardImage.size != cellSize)
            boardImage = createBoardImage(cellSize);

        // A zero or negative square gives no image, and the cells keep their earlier bounds.
        if (boardImage == null)
            return;

        if (boardImage.cellSize != stoneSpacing)
            stoneSpacing = boardImage.cellSize;

        // Cells are wider than the grid spacing by DigitFont.margin, rounded up. For example,
        // spacing 20 with a margin of 0.1 gives 22.
        final int actualStoneSize = (int) Math.ceil(stoneSpacing * (1.0 + DigitFont.margin));

        // Cell (x, y) starts at offset plus image margin plus x or y times the spacing. With
        // offsetX 50, margin 10 and spacing 20, cell x = 3 starts at 120.
        for (int x = 0; x < cells.length; x++) {
            for (int y = 0; y < cells.length; y++)
                cells[x][y].setBounds
                (
                    offsetX + boardImage.margin + x * stoneSpacing,
                    offsetY + boardImage.margin + y * stoneSpacing,
                    actualStoneSize,
                    actualStoneSize
                );
        }
    }

    public final Dimension minimumLayoutSize(Container container) {
        Insets insets = getInsets();
        Dimension minimumButtonSize = cells[0][0].getMinimumSize();
        // The padding adds room for label space on both sides of the grid, as sized by
        // TileImage.labelSize.
        int padding = 2 * TileImage.labelSize(cells.length);
        minimumButtonSize.width = minimumButtonSize.width * cells.length + insets.left + insets.right + padding;
        minimumButtonSize.height = minimumButtonSize.height * cells.length + insets.top + insets.bottom + padding;
        return minimumButtonSize;
    }

    public final Dimension preferredLayoutSize(Container container) {
        Insets insets = getInsets();
        Dimension preferredButtonSize = cells[0][0].getPreferredSize();
        int padding = 2 * TileImage.labelSize(cells.length);
        preferredButtonSize.width = preferredButtonSize.width * cells.length + insets.left + insets.right + padding;
        preferredButtonSize.height = preferredButtonSize.height * cells.length + insets.top + insets.bottom + padding;
        return preferredButtonSize;
    }

    public final void removeLayoutComponent(Component comp) {}

    private TileImage createBoardImage(int size) {
        // Returns null for a non-positive size, and layoutContainer then stops before placing any
        // cell. Both boolean settings default to true.
        return
            size > 0 ?
                TileImage.getInstance
                (
                    this,
                    size,
                    cells.length,
                    Settings.getBoolean("U&Z{<m;*", true),
                    Settings.getBoolean("d][N'B&\"", true)
                ) :
                null;
    }


    public final boolean isFocusTraversable() {
        return false;
    }

    public final boolean isManagingFocus() {
        return true;
    }

    /**
     * Takes off exactly the listeners that addNotify added, so a panel that has left the hierarchy
     * stops reacting to the board and to Settings.
     */
    public final void removeNotify() {
        if (board != null)
            board.removeListener(boardListener);

        Settings.removeListener("U&Z{<m;*", prefListener);
        Settings.removeListener("d][N'B&\"", prefListener);
        Settings.removeListener(ToolbarButton.OPTION_KEY, prefListener);

        super.removeNotify();
    }

    public final void addNotify() {
        // Subscribes to the current board and syncs every cell's colour before the panel becomes
        // displayable.
        updateCells();

        Settings.addListener("U&Z{<m;*", prefListener);
        Settings.addListener("d][N'B&\"", prefListener);
        Settings.addListener(ToolbarButton.OPTION_KEY, prefListener);

        super.addNotify();
    }

    public final void updateCells() {
        if (board != null) {
            board.addListener(boardListener);
            for (Iterator iterator = board.pointIterator(); iterator.hasNext();) {
                BoardPoint pt = (BoardPoint) iterator.next();
                cells[pt.x][pt.y].setStyle(board.getColor(pt));
            }
        }
    }

    public static final void setCoordinatesShown(boolean shown) {
        Settings.setBoolean("U&Z{<m;*", shown);
    }

    public static final void setHighlightShown(boolean shown) {
        Settings.setBoolean("d][N'B&\"", shown);
    }

    public static final boolean isCoordinatesShown() {
        return Settings.getBoolean("U&Z{<m;*", true);
    }

    public static final boolean isHighlightShown() {
        return Settings.getBoolean("d][N'B&\"", true);
    }

    public static final boolean isMarkersShown() {
        return Settings.getBoolean(ToolbarButton.OPTION_KEY, true);
    }

    public static final void setMarkersShown(boolean shown) {
        Settings.setBoolean(ToolbarButton.OPTION_KEY, shown);
    }

    public final void actionPerformed(ActionEvent e) {
        // Reached only from the pass button, which is enabled only while moveHandler is non-null.
        moveHandler.play(BoardPoint.INVALID, 0, false);
    }

    public final void installKeyBinding() {
        // Ctrl+L works anywhere in the focused window and flips the setting that prefListener
        // watches. The flip therefore leads to an image rebuild through handlePreferenceChange.
        getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put
        (
            KeyStroke.getKeyStroke(KeyEvent.VK_L, InputEvent.CTRL_MASK),
            "U&Z{<m;*"
        );
        getActionMap().put
        (
            "U&Z{<m;*",
            new AbstractAction() {
                public final void actionPerformed(ActionEvent e) {
                    setCoordinatesShown(!isCoordinatesShown());
                }
            }
        );
    }

    private void handlePreferenceChange(String key) {
        // The marker option only needs a repaint. Any other watched key rebuilds the image at its
        // current size, lays out again and clears the cells' cached renderers. Before the first
        // image exists nothing is done, because layoutContainer will build it.
        if (key.equals(ToolbarButton.OPTION_KEY))
            repaint();
        else if (boardImage != null) {
            boardImage = createBoardImage(boardImage.size);
            layoutContainer(this);
            for (int i = 0; i < cells.length; i++) {
                for (int j = 0; j < cells.length; j++)
                    cells[i][j].clearRenderer();
            }
            repaint();
        }
    }

    public final void setEnabled(boolean enabled) {
        // The cells follow the panel's enabled state. updatePassButton runs after super.setEnabled
        // because it reads isEnabled.
        super.setEnabled(enabled);
        for (int x = 0; x < cells.length; x++) {
            for (int y = 0; y < cells.length; y++)
                cells[x][y].setEnabled(enabled);
        }
        updatePassButton();
    }

    /**
     * Static accessors let the anonymous listeners reach the panel's private state and methods.
     */
    public static final BoardController getBoard(BoardPanel panel) { return panel.board; }
    public static final ToolbarButton[][] getCells(BoardPanel panel) { return panel.cells; }
    public static final void firePreferenceChange(BoardPanel panel, String key) { panel.handlePreferenceChange(key); }

}
