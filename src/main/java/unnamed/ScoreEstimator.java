package unnamed;

import java.awt.Component;
import java.util.Iterator;

// Stone values: 0 and 1 are the two colours, 2 is an empty point.
public final class ScoreEstimator {
    static {
        final int[] indexOrder = {2, 0, 1};
    }

    public ScoreEstimator() {}

    /**
     * Estimates the score of the game and shows it in a dialog, marking each point whose
     * estimated owner differs from the board.
     */
    public final void showEstimate(final BoardController gc, final Component owner,
            final String title) {
        MessageDialog2 result = null;
        try {
            final GoBoard2 board = buildBoard(gc);
            final Rules rules = gc.getRules();
            // Positive totals favour colour 1: starting from rules.komi plus getCaptured(1) minus
            // getCaptured(0), points for colour 1 add and those for colour 0 subtract.
            float score = rules.komi + gc.getCaptured(1) - gc.getCaptured(0);
            for (Iterator i = gc.pointIterator(); i.hasNext();) {
                final BoardPoint point = (BoardPoint) i.next();
                final int pointOwner = classifyPoint(board, point);
                if (gc.getColor(point) == 2) {
                    if (pointOwner == 0)
                        score -= 1;
                    else if (pointOwner == 1)
                        score += 1;
                } else if (rules.isTerritoryScoring()) {
                    // A stone classified as anything but its own colour, neutral included, counts
                    // 2 against its colour.
                    if (pointOwner != gc.getColor(point))
                        if (gc.getColor(point) == 0)
                            score += 2;
                        else
                            score -= 2;
                } else {
                    // Here a stone classified as its own colour counts 1 for that colour; others
                    // count nothing.
                    if (pointOwner == gc.getColor(point))
                        if (gc.getColor(point) == 0)
                            score -= 1;
                        else
                            score += 1;
                }
            } // end for
            // Created before the marking loop so the catch can dispose a half-marked dialog.
            result = new MessageDialog2(gc, owner, title, score);
            for (Iterator i = gc.pointIterator(); i.hasNext();) {
                final BoardPoint point = (BoardPoint) i.next();
                final int pointOwner = classifyPoint(board, point);
                if (gc.getColor(point) != pointOwner) {
                    // Marked by estimated owner: 128 for neither, 32 for colour 0, 64 for colour
                    // 1.
                    final int flagVal =
                        (pointOwner == 2) ? 128 : (pointOwner == 0) ? 32
                                : 64;
                    result.view.getCell(point).setFlag(flagVal);
                }
            } // end for each point whose state is contested
        } // end try
        catch (Exception e) {
            // Any exception discards the partial dialog and shows message 158 instead.
            if (result != null)
                result.dispose();
            new MessageDialog3(Messages.getString(158), owner);
            return;
        } // end catch
    } // end showEstimate

    // ====================================================================================
    // - Private methods ----------------------------------------------------------------
    // ====================================================================================
    /** Builds an analysis board from the stones of the game. */
    private GoBoard2 buildBoard(final BoardController gc) {
        final GoBoard2 board = new GoBoard2(this);
        for (Iterator i = gc.pointIterator(); i.hasNext();) {
            final BoardPoint point = (BoardPoint) i.next();
            // The analysis board counts colours and coordinates from 1: colour 0 becomes 1, colour
            // 1 becomes 2, empty points stay unset, and point (0,0) is (1,1).
            switch (gc.getColor(point)) {
            case 0:
                board.setStone(point.x + 1, point.y + 1, 1);
                break;

            case 1:
                board.setStone(point.x + 1, point.y + 1, 2);
                break;
            } // end switch
        } // end for
        // Turn is mapped the same way: 0 becomes 1, anything else 2.
        board.startGame((gc.mode == 0) ? 1 : 2);
        board.ready = false;
        board.buildBoardChars();
        return board;
    } // end buildBoard();


    /**
     * Returns the owner of the point on the analysis board: 0 or 1 for a colour, 2 for
     * neither.
     */
    public final int classifyPoint(final GoBoard2 board, final BoardPoint point) {
        // Letters not listed fall through to 2, like the last group.
        switch (board.charAt(point.x + 1, point.y + 1)) {
        case 'Q':
        case 'U':
        case 'K':
        case 'C':
        case 'B':
            return 1;

        case 'A':
        case 'T':
        case 'P':
        case 'J':
        case 'D':
            return 0;

        case 'O':
        case 'I':
        case 'H':
        case 'G':
        case 'F':
        case 'E':
            return 2;
        } // end switch
        return 2;
    } // end classifyPoint()


    /**
     * Returns true if the board is 19 by 19.
     */
    public final boolean isStandardBoard(final BoardController gc) {
        // Only a size of exactly 19 counts.
        return (gc.size == 19) ? true : false;
    }
} // end class ScoreEstimator
