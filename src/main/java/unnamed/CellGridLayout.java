/*
 * Arranges a container's children on a grid whose cells come from per-component constraint
 * strings, read in child order by one TrackInfoToken whose state carries from child to child.
 * computeLayout walks the children twice, first to find the grid's extent and then to build a
 * CellInfo for each child. In the second walk it folds each cell's sizes, borders and growth flags
 * into per-column and per-row TrackInfo records, then derives the minimum and preferred totals.
 * The size queries and layoutContainer build this model lazily whenever cells is null.
 * layoutContainer then splits the available space across columns and rows, sets each child's
 * bounds and drops the model, so the next call rebuilds it from the current children.
 */
package unnamed;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.util.HashMap;

public final class CellGridLayout
implements LayoutManager {

    //
    // Instance fields
    //

    private CellInfo[][] cells = null;
    /**
     * Per-column and per-row accumulators, indexed from 0 to the largest column or row any child
     * starts in; they are valid only while cells is non-null.
     */
    private TrackInfo[] rowInfos, columnInfos;
    /**
     * Counts of growable columns and rows, used by layoutContainer to split surplus space evenly
     * among them.
     */
    private int growableColumns, growableRows;
    /**
     * Totals over all rows of minimum and preferred heights, each including the padding after
     * every row; the last row's padding is forced to 0.
     */
    private int minHeight, prefHeight;
    private int minWidth, prefWidth;
    /**
     * Constraint string per component; a child with no entry reuses the parser state left by the
     * previous child.
     */
    private final HashMap constraints = new HashMap();

    //
    // LayoutManager implementation
    //

    public final void addLayoutComponent(String constraint, Component component) {
        // A null constraint stores nothing, so an earlier constraint for the same component stays
        // in the map.
        if (constraint != null) { constraints.put(component, constraint); }
    }

    public final void removeLayoutComponent(Component component) {
        constraints.remove(component);
    }

    public final Dimension minimumLayoutSize(Container parent) {
        // Builds the grid model only when none is cached; layoutContainer discards it after each
        // layout, so a query after a layout recomputes from the current children.
        if (cells == null) { computeLayout(parent); }
        Insets insets;
        return new Dimension(
            minWidth + (insets = parent.getInsets()).left + insets.right,
            minHeight + insets.top + insets.bottom
        );
    }

    public final Dimension preferredLayoutSize(Container parent) {
        // The insets are added outside the grid totals, so the model itself never includes them.
        if (cells == null) { computeLayout(parent); }
        Insets insets;
        return new Dimension(
            prefWidth + (insets = parent.getInsets()).left + insets.right,
            prefHeight + insets.top + insets.bottom
        );
    }

    public final void layoutContainer(Container parent) {
        // Read before laying out so every cell's x can be mirrored at the end for right-to-left
        // containers.
        boolean leftToRight = parent.getComponentOrientation().isLeftToRight();
        if (cells == null) { computeLayout(parent); }
        Insets insets;
        Dimension size = parent.getSize();
        int availWidth = size.width - (insets = parent.getInsets()).left - insets.right;
        // Never lays out below the minimum: in a container narrower than minWidth the columns keep
        // their minimum widths and extend past its right edge.
        if (availWidth < minWidth) { availWidth = minWidth; }
        boolean expanded;
        // Two regimes: at or above the preferred width every column starts at its preferred size
        // and only growable columns get the surplus; below it every column starts at its minimum
        // and the gap to preferred is shared in proportion to each column's preferred minus
        // minimum size.
        int extraWidth = availWidth - ((expanded = availWidth >= prefWidth)
            ? prefWidth : minWidth
        );
        // remaining means the number of growable columns still to serve when expanded, and the
        // slack still to cover otherwise.
        int remaining = (expanded)
            ? growableColumns : prefWidth - minWidth;
        int[] columnWidths = new int[columnInfos.length];
        for (int i = 0; i < columnInfos.length; ++i) {
            // Expanded with 10 extra over 3 growable columns gives 10/3=3, then 7/2=3, then 4/1=4,
            // so rounding loses no pixel. Shrunk with min 100, pref 160 and width 130: extra 30
            // over slack 60; a column with slack 20 gets 30*20/60=10, leaving 20 over 40, and a
            // column with slack 40 gets 20*40/40=20. The zero check avoids dividing when no column
            // has slack.
            int amount = (!expanded) ? (
                (remaining == 0) ? 0 :
                    (extraWidth * (
                        (columnInfos[i].prefSize - columnInfos[i].minSize)
                    )) / remaining
            ) : (
                (columnInfos[i].growable)
                    ? extraWidth / remaining-- : 0
            );
            columnWidths[i] = (expanded)
                ? columnInfos[i].prefSize : columnInfos[i].minSize;
            columnWidths[i] += amount;
            if (!expanded) {
                remaining -= (
                    columnInfos[i].prefSize - columnInfos[i].minSize
                );
            }
            // Subtracting what was handed out lets the last column receive the whole remainder.
            extraWidth -= amount;
        }
        // Rows use the same two-regime split as columns, reusing expanded, remaining and the
        // insets read above.
        int availHeight = size.height - (insets.top + insets.bottom);
        if (availHeight < minHeight) { availHeight = minHeight; }
        int extraHeight = availHeight - ((expanded = availHeight >= prefHeight)
            ? prefHeight : minHeight
        );
        remaining = (expanded) ? growableRows :
            prefHeight - minHeight;
        int[] rowHeights = new int[rowInfos.length];
        for (int i = 0; i < rowInfos.length; ++i) {
            int amount = (!expanded)
                ? ((remaining == 0) ? 0 :
                    (extraHeight * (rowInfos[i].prefSize - rowInfos[i].minSize))
                        / remaining) :
                        (rowInfos[i].growable)
                            ? (extraHeight / remaining--) : 0;
            rowHeights[i] = (expanded)
                ? rowInfos[i].prefSize : rowInfos[i].minSize;
            rowHeights[i] += amount;
            if (!expanded) {
                remaining -= rowInfos[i].prefSize-rowInfos[i].minSize;
            }
            extraHeight -= amount;
        }
        int y = insets.top;
        for (int row = 0; row < rowInfos.length; ++row) {
            int x = insets.left;
            for (int col = 0; col < columnInfos.length; ++col) {
                CellInfo cell;
                // Only a component's start cell holds its CellInfo and the cells it spans stay
                // null, which is what the overlap checks below rely on.
                if ((cell = cells[col][row]) != null) {
                    int cellX = x, cellY = y, cellW = 0, cellH = 0;
                    // Width is the sum of the spanned columns plus the padding between them, but
                    // not the padding after the last one; e.g. columns of 40 and 60 with padding 2
                    // after the first give 102.
                    for (int c = 0; c < cell.xSpan; ++c) {
                        if (c != 0 && (cells[col + c][row] != null)) {
                            throw new RuntimeException(
                                "Component " + cell + " steps on component " +
                                cells[col + c][row]
                            );
                        }
                        cellW += columnWidths[col + c];
                        if (c + 1 < cell.xSpan) {
                            cellW += columnInfos[col + c].padding;
                        }
                    }
                    for (int r = 0; r < cell.ySpan; ++r) {
                        if (r != 0 && cells[col][row + r] != null) {
                            throw new RuntimeException(
                                "Component " + cell + " steps on component " +
                                cells[col][row + r]
                            );
                        }
                        cellH += rowHeights[row + r];
                        if (r + 1 < cell.ySpan) {
                            cellH += rowInfos[row + r].padding;
                        }
                    }
                    // Fill bits: 1 = left, 2 = right, 4 = top, 8 = bottom.
                    // A cell is stretched along an axis only when both of
                    // that axis' bits are set.
                    if (cellW > cell.prefSize.width) {
                        // Only shrinks a cell that is wider than the component's preferred width.
                        // A masked value of 3 matches no case, so the component keeps the full
                        // cell width. Example: a cell 100 wide with preferred width 60 and value 0
                        // is centred at offset 20.
                        switch (cell.fill & 3) {
                            case 1: {
                                cellW = cell.prefSize.width;
                                break;
                            }
                            case 0: {
                                cellX += (
                                    cellW - cell.prefSize.width
                                ) / 2;
                                cellW = cell.prefSize.width;
                                break;
                            }
                            case 2: {
                                cellX += cellW - cell.prefSize.width;
                                cellW = cell.prefSize.width;
                                break;
                            }
                        }
                    }
                    if (cellH > cell.prefSize.height) {
                        // The same choice vertically, with masked values 4, 8 and 0; a value of 12
                        // keeps the full row height.
                        switch (cell.fill & 0xc) {
                            case 4: {
                                cellH = cell.prefSize.height;
                                break;
                            }
                            case 0: {
                                cellY += (
                                    cellH - cell.prefSize.height
                                ) / 2;
                                cellH = cell.prefSize.height;
                                break;
                            }
                            case 8: {
                                cellY += cellH - cell.prefSize.height;
                                cellH = cell.prefSize.height;
                                break;
                            }
                        }
                    }
                    if (!leftToRight) {
                        // Mirrors horizontally inside the container: width 200, no insets, a cell
                        // at x=10 that is 50 wide moves to x=140. Rows are unaffected.
                        cellX = size.width + insets.left - insets.right -
                            cellX - cellW;
                    }
                    cell.component.setBounds(cellX, cellY, cellW, cellH);
                }
                // x advances past every column, empty ones included, so an empty column still
                // takes its width and padding.
                x += (columnWidths[col] + columnInfos[col].padding);
            }
            y += rowHeights[row] + rowInfos[row].padding;
        }
        // Dropping the model forces the next size query or layout to rebuild it from the current
        // children and constraints.
        rowInfos = null;
        columnInfos = null;
        cells = null;
    }

    //
    // Methods
    //

    // A spacing of -1 stands for the line height of the component's font.
    private int resolveSpacing(Component component, int spacing) {
        if (spacing == -1) {
            FontMetrics metrics = component.getFontMetrics(
                component.getFont()
            );
            return metrics.getHeight();
        }
        return spacing;
    }

    /**
     * Builds the grid model and the size totals; it has to run before layoutContainer reads
     * columnInfos and rowInfos.
     */
    private void computeLayout(Container parent) {

        //
        // Create a parser.
        //

        TrackInfoToken scanner = new TrackInfoToken();

        //
        // Walk the list of components and compute the number of rows and columns.
        //
        int maxColumn = 0, maxRow = 0;
        int i = 0;
        final Component[] subs = parent.getComponents();
        String constraint;
        // The first pass only finds the grid's extent. A child with no constraint takes the
        // position after the previous child, because advance moves x by the last xSpan. The extent
        // counts start positions only; a span that runs past it is caught in the second pass.
        for (; i < subs.length; ++i) {
            Component child = subs[i];
            if ((constraint = (String)constraints.get(child)) != null) {
                scanner.parse(constraint);
            }
            if (scanner.x > maxColumn) { maxColumn = scanner.x; }
            if (scanner.y > maxRow) { maxRow = scanner.y; }
            scanner.advance();
        }
        // Sizes are one more than the largest start index: starts at x=0..3 give 4 columns.
        rowInfos = new TrackInfo[++maxRow];
        i = 0;
        for (; i < maxRow; ++i) { rowInfos[i] = new TrackInfo(); }
        columnInfos = new TrackInfo[++maxColumn];
        i = 0;
        for (; i < maxColumn; ++i) { columnInfos[i] = new TrackInfo(); }
        final CellInfo[][] cellMap = cells = new CellInfo[maxColumn][maxRow];

        //
        // Initialize a parser.
        //
        scanner = new TrackInfoToken();

        //
        // Construct 'CellInfo' objects for each component.
        //
        for (i = 0; i < subs.length; ++i) {
            // A fresh parser replays the same sequence of constraints, so each child lands where
            // the first pass put it; parse ignores a null constraint.
            Component child; scanner.parse(
                (constraint = (String)constraints.get(
                    child = subs[i]
                ))
            );
            CellInfo cell;
            cellMap[scanner.x][scanner.y] = cell = new CellInfo(child, scanner);
            if (cell.xSpan + scanner.x > maxColumn
                || cell.ySpan + scanner.y > maxRow
            ) {
                throw new RuntimeException(
                    "Component " + cell.component + " goes past " +
                    "edge of grid!"
                );
            }
            // Growth is recorded only on the column and row where the cell starts, not on every
            // track it spans.
            columnInfos[scanner.x].growable |= scanner.xGrow;
            rowInfos[scanner.y].growable |= scanner.yGrow;
            int border;
            // The border goes after the last spanned track, and the largest border asked for by
            // any cell ending there wins; e.g. borders 2 and 5 ending on column 1 give it padding
            // 5. A border of -1 uses the parent's font line height, not the child's.
            if (columnInfos[
                (scanner.x + cell.xSpan) - 1
            ].padding < (border = resolveSpacing(
                parent, scanner.xBorder
            ))) {
                columnInfos[(scanner.x + cell.xSpan) - 1].padding = border;
            }
            if (rowInfos[
                (scanner.y + cell.ySpan) - 1
            ].padding < (border = resolveSpacing(
                parent,
                scanner.yBorder
            ))) {
                rowInfos[(scanner.y + cell.ySpan) - 1].padding = border;
            }
            // Only single-track cells set track sizes directly; spanning cells are handled after
            // every track's own sizes are known.
            if (cell.xSpan == 1) {
                if (columnInfos[scanner.x].minSize < cell.minSize.width) {
                    columnInfos[scanner.x].minSize = cell.minSize.width;
                }
                if (columnInfos[scanner.x].prefSize < cell.prefSize.width) {
                    columnInfos[scanner.x].prefSize = cell.prefSize.width;
                }
            }
            if (cell.ySpan == 1) {
                if (rowInfos[scanner.y].minSize < cell.minSize.height) {
                    rowInfos[scanner.y].minSize = cell.minSize.height;
                }
                if (rowInfos[scanner.y].prefSize < cell.prefSize.height) {
                    rowInfos[scanner.y].prefSize = cell.prefSize.height;
                }
            }
            scanner.advance();
        }
        // The last row and column get no trailing gap, so the totals end at the last track's edge.
        rowInfos[maxRow - 1].padding = 0;
        columnInfos[maxColumn - 1].padding = 0;
        growableColumns = 0;
        // bound starts as the largest preferred width among growable columns; every growable
        // column later takes it as its preferred width.
        int bound = 0;
        minWidth = 0;
        for (i = 0; i < maxColumn; ++i) {
            minWidth += (columnInfos[i].minSize + columnInfos[i].padding);
            if (columnInfos[i].growable) {
                ++growableColumns;
                if (columnInfos[i].prefSize > bound) {
                    bound = columnInfos[i].prefSize;
                }
            }
        }
        growableRows = 0;
        int rowBound = 0;
        minHeight = 0;
        for (i = 0; i < maxRow; ++i) {
            minHeight += rowInfos[i].minSize + rowInfos[i].padding;
            if (rowInfos[i].growable) {
                ++growableRows;
                if (rowInfos[i].prefSize > rowBound) {
                    rowBound = rowInfos[i].prefSize;
                }
            }
        }
        // Spanning cells may raise the shared growable size and the minimum sizes of the growable
        // tracks they cover.
        for (int col = 0; col < maxColumn; ++col) {
            for (int row = 0; row < maxRow; ++row) {
                CellInfo cell;
                if ((cell = cellMap[col][row]) != null) {
                    int spanMin;
                    int spanPref;
                    int spanGrowable;
                    if (cell.xSpan != 1) {
                        spanMin = spanPref = spanGrowable = 0;
                        for (int k = 0; k < cell.xSpan; ++k) {
                            // Growable columns count with the shared preferred width.
                            if (columnInfos[col + k].growable) {
                                ++spanGrowable;
                                spanPref += bound;
                            } else {
                                spanPref += columnInfos[col + k].prefSize;
                            }
                            spanPref += (k + 1 < cell.xSpan) ? columnInfos[col + k].padding : 0;
                            spanMin += (columnInfos[col + k].minSize + ((k + 1 < cell.xSpan) ? columnInfos[col + k].padding : 0));
                        }
                        if (spanGrowable == 0) {
                            throw new RuntimeException(
                                "Spanning components must span growable columns."
                            );
                        }
                        // Raises the shared width just enough for this cell. The non-growable part
                        // is spanPref minus spanGrowable*bound, and the rest is divided by the
                        // growable count, rounding up. Example: preferred width 100, non-growable
                        // part 30, two growable columns: bound becomes (70+1)/2=35.
                        if (spanPref < cell.prefSize.width) {
                            bound = ((cell.prefSize.width - (spanPref - spanGrowable * bound)) + (spanGrowable - 1)) / spanGrowable;
                        }
                        // A shortfall against the cell's minimum is added to the growable spanned
                        // columns and to minWidth. Each share is what is left divided by the
                        // growable columns still to come, so the last one takes the remainder: 10
                        // over three gives 3, 3, 4, and 2 over three gives 0, 1, 1.
                        if (spanMin < cell.minSize.width) {
                            int remaining = cell.minSize.width - spanMin;
                            for (int k = 0; k < cell.xSpan; ++k) {
                                if (columnInfos[col + k].growable) {
                                    if (0 < remaining / spanGrowable) {
                                        int share = remaining / spanGrowable;
                                        remaining -= share;
                                        minWidth += share;
                                        columnInfos[col + k].minSize += share;
                                    }
                                    --spanGrowable;
                                }
                            }
                        }
                    }
                    // Rows repeat the column handling, using rowBound and minHeight.
                    if (cell.ySpan != 1) {
                        spanMin = spanPref = spanGrowable = 0;
                        for (int k = 0; k < cell.ySpan; ++k) {
                            // Growable rows count with the shared preferred height.
                            if (rowInfos[row + k].growable) {
                                ++spanGrowable;
                                spanPref += rowBound;
                            } else {
                                spanPref += rowInfos[row + k].prefSize;
                            }
                            spanPref += (k + 1 < cell.ySpan) ? rowInfos[row + k].padding : 0;
                            spanMin += rowInfos[row + k].minSize + ((k + 1 < cell.ySpan) ? rowInfos[row + k].padding : 0);
                        }
                        if (spanGrowable == 0) {
                            throw new RuntimeException(
                                "Spanning components must span growable rows."
                            );
                        }
                        if (spanPref < cell.prefSize.height) {
                            rowBound = ((cell.prefSize.height - (spanPref - spanGrowable * rowBound)) + (spanGrowable - 1)) / spanGrowable;
                        }
                        if (spanMin < cell.minSize.height) {
                            int remaining = cell.minSize.height - spanMin;
                            for (int k = 0; k < cell.ySpan; ++k) {
                                if (rowInfos[row + k].growable) {
                                    if (0 < remaining / spanGrowable) {
                                        int share = remaining / spanGrowable;
                                        remaining -= share;
                                        minHeight += share;
                                        rowInfos[row + k].minSize += share;
                                    }
                                    --spanGrowable;
                                }
                            }
                        }
                    }
                }
            }
        }
        // Growable tracks take the shared bound as their preferred size, so at the preferred width
        // they are all equally wide; the totals include padding.
        prefWidth = 0;
        for (i = 0; i < maxColumn; ++i) {
            if (columnInfos[i].growable) { columnInfos[i].prefSize = bound; }
            prefWidth += columnInfos[i].prefSize + columnInfos[i].padding;
        }
        prefHeight = 0;
        for (i = 0; i < maxRow; ++i) {
            if (rowInfos[i].growable) { rowInfos[i].prefSize = rowBound; }
            prefHeight += rowInfos[i].prefSize + rowInfos[i].padding;
        }
    }

}
