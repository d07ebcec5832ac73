package unnamed;

import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;

/**
 * A Printable and Pageable which prints a go board and stones.
 */
public final class BoardPrinter implements Printable, Pageable {
    /** The game tree to print. */
    private final GameTree tree;

    /** An object which will print the game tree. */
    public BoardPrinter(GameTree tree) { this.tree = tree; }

    /** Print a page; only page 0 exists.  Any other page returns NO_SUCH_PAGE. */
    public final int print(Graphics graphics, PageFormat format, int index) {
        if (index != 0)
            return NO_SUCH_PAGE;

        // The board is square, so its side is the smaller imageable dimension.
        double imgWid = format.getImageableWidth();

        // Use the smaller of the width and height
        if (format.getImageableHeight() < imgWid)
            imgWid = format.getImageableHeight();

        // Translate to imageable top left
        Graphics2D g2d = (Graphics2D)graphics;
        // After this, (0,0) is the top left of the imageable area.
        g2d.translate(format.getImageableX(), format.getImageableY());

        // Build a board view from the rules stored at the root
        BoardController controller = new BoardController(tree.root.getProperty(0).getRules());
        BoardPanel screen = new BoardPanel(controller);

        // Fill the view from the game tree, then paint it
        new BoardUpdater(screen, tree, false);
        drawBoard(g2d, screen, imgWid);
        return PAGE_EXISTS;
    }

    public static final void drawBoard(Graphics2D g2d, BoardPanel screen, double imgWid) {
        screen.updateCells();

        final int size = screen.board.size;

        // Create a square grid to paint on
        final double cellWid = imgWid / ((double)size);
        // The font is half a cell. On a 500-point square with 19 lines a cell is about 26.3 and
        // the font about 13.2.
        g2d.setFont(new Font("SansSerif", Font.PLAIN, 1).deriveFont((float) (cellWid * 0.5)));
        PieceShapes pieces = new PieceShapes(cellWid);

        // Paint each point in its own translated graphics context
        for (int i = 0; i < size; i++) {
            for (int j = 0; j < size; j++) {
                Graphics2D cellG = (Graphics2D)g2d.create();
		// j is the column (x) and i the row (y), so a cell at (j, i) is shifted j cells right and
		// i cells down.
		cellG.translate(j * cellWid, i * cellWid);
                ToolbarButton button = screen.getCell(BoardPoint.at(j,i));
                // The empty cell background is skipped only when style is 2 and modifier bit 2 is
                // set.
                if (button.style != 2 || (button.modifiers & 2) == 0)
                    pieces.drawCell(cellG, button.point, size);
                pieces.draw(cellG, button.style,
                    button.modifiers & ~0x601,
                    PieceShapes.shapeFor(0), button.getText(), 0);

                cellG.dispose(); } } }

    /** Always one page. */
    public final int getNumberOfPages() { return 1; }

    /** Returns this if index is 0; else throws IndexOutOfBoundsException. */
    public final Printable getPrintable(int pageIndex) throws IndexOutOfBoundsException {
        if (pageIndex != 0)
            throw new IndexOutOfBoundsException();
        return this; }

    /** Return a new PageFormat if index is zero; else throws IndexOutOfBoundsException. */
    public final PageFormat getPageFormat(int pageIndex) throws IndexOutOfBoundsException {
        if (pageIndex != 0)
            throw new IndexOutOfBoundsException();
        return new PageFormat(); }
}
