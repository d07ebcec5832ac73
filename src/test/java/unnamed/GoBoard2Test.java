/*
 * Tests a Go engine three ways. It checks single moves that capture or are refused, and undo that
 * restores stones, prisoners, hash and turn. It checks whole-board analysis that judges groups and
 * territory, read back through each point's letter. It checks a pattern table that must not match
 * when cells it needs empty hold stones.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Point;
import java.time.Duration;
import org.junit.jupiter.api.Test;

class GoBoard2Test
{
    /** Drives the engine as ScoreEstimator.buildBoard does; X is game colour 0, O colour 1. */
    private static GoBoard2 analyse(String diagram)
    {
        // Each of the 19 rows needs at least 19 characters; diagram column and row become 1-based
        // board coordinates.
        String[] rows = diagram.split("\n");
        GoBoard2 board = new GoBoard2(null);
        for (int y = 0; y < 19; y++)
            for (int x = 0; x < 19; x++)
                if (rows[y].charAt(x) != '.')
                    board.setStone(x + 1, y + 1, rows[y].charAt(x) == 'X' ? 1 : 2);
        board.startGame(1);
        // The analysis runs on its own thread, and the test fails if it is not done within 2.5
        // seconds.
        assertTimeoutPreemptively(Duration.ofMillis(2500), () -> { board.buildBoardChars(); });
        return board;
    }

    /** ScoreEstimator.classifyPoint's letters: 0 or 1 for a game colour, 2 for nobody. */
    private static int owner(GoBoard2 board, int x, int y)
    {
        char letter = board.charAt(x + 1, y + 1);
        if ("QUKCB".indexOf(letter) >= 0) return 1;
        if ("ATPJD".indexOf(letter) >= 0) return 0;
        return 2;
    }

    @Test
    void capturesRefusesKoAndSuicideAndUndoes()
    {
        GoBoard2 board = new GoBoard2(null);
        int[][] stones = { {1, 2, 1}, {2, 1, 1}, {2, 3, 1}, {3, 1, 2}, {3, 3, 2}, {4, 2, 2}, {2, 2, 2},
                {10, 10, 2}, {11, 10, 2}, {9, 9, 1}, {9, 10, 1}, {10, 9, 1}, {11, 9, 1}, {12, 10, 1}, {10, 11, 1} };
        for (int[] s : stones)
            board.setStone(s[0], s[1], s[2]);
        board.startGame(1);
        long hash = board.hash;

        // White's stone at (2,2) has only (3,2) free, so Black's move there takes one prisoner and
        // leaves the new stone one liberty, the point it just emptied.
        assertEquals(1, board.play(3, 2));
        assertEquals(0, board.cellAt(2, 2).state);
        assertEquals(1, board.prisoners[0]);
        assertEquals(1, board.groupLiberties(new Point(3, 2)));
        // White retaking at once is refused as ko (-3); White at (1,1) would have no liberty and
        // take nothing, so it is refused as suicide (-4).
        assertEquals(-3, board.play(2, 2));
        assertEquals(-4, board.play(1, 1));

        // Refused moves leave nothing to undo, so this undo reverts the capture.
        assertEquals(new Point(3, 2), board.undoMove());
        assertEquals(2, board.cellAt(2, 2).state);
        assertEquals(0, board.cellAt(3, 2).state);
        assertEquals(0, board.prisoners[0]);
        assertEquals(hash, board.hash);
        assertEquals(1, board.turn);
        assertEquals(1, board.groupLiberties(new Point(2, 2)));
        // With (3,2) empty again, White's stone at (4,2) is back to four liberties.
        assertEquals(4, board.groupLiberties(new Point(4, 2)));

        // The White pair's last liberty is (11,11), so two stones are taken; Black's group at
        // (9,9) then counts nine liberties, both emptied points among them.
        assertEquals(2, board.play(11, 11));
        assertEquals(2, board.groupAt(new Point(10, 10)).stoneCount);
        assertEquals(9, board.groupLiberties(new Point(9, 9)));
    }

    @Test
    void groupWithTwoEyesLivesAndOneEyeDies()
    {
        GoBoard2 board = analyse(
                "...................\n" +
                "...................\n" +
                "...X.....X.....X...\n" +
                "...................\n" +
                "...................\n" +
                "....XXXXXXXXX......\n" +
                "...XOOOOOOOOOX.....\n" +
                "...XO.OOOOO.OX.....\n" +
                "...XOOOOOOOOOX.....\n" +
                "....XXXXXXXXX......\n" +
                "...................\n" +
                "...................\n" +
                "...X.....X.....X...\n" +
                "....XXXXXXX........\n" +
                "...XOOOOOOOX.......\n" +
                "...XO.OOOOOX.......\n" +
                "...XOOOOOOOX.......\n" +
                "....XXXXXXX........\n" +
                "...................\n");
        // The upper White group has two eyes, (5,7) and (11,7), and keeps its stones and eyes; the
        // lower one has only (5,15), so its stones and eye count for colour 0, as does the open
        // corner.
        assertEquals(1, owner(board, 4, 6));
        assertEquals(1, owner(board, 5, 7));
        assertEquals(1, owner(board, 11, 7));
        assertEquals(0, owner(board, 4, 14));
        assertEquals(0, owner(board, 5, 15));
        assertEquals(0, owner(board, 0, 0));
    }

    @Test
    void wallsSplitTheBoardIntoTerritory()
    {
        GoBoard2 board = analyse(".........X.O.......\n".repeat(19));
        for (int y = 0; y < 19; y++)
            for (int x = 0; x < 19; x++)
                assertEquals(x < 10 ? 0 : x == 10 ? 2 : 1, owner(board, x, y), x + "," + y);
    }

    @Test
    void neighbourPatternsNeedTheirEmptyCellsEmpty()
    {
        // Black where patternsC rows 4 and 5 want it round cell 12, White on cells 7 and 17,
        // which those rows need empty.
        PatternTable patterns = new PatternTable();
        patterns.setPosition(5, 5);
        for (int cell = 0; cell < 25; cell++)
            patterns.addCell(cell == 7 || cell == 17 ? 2
                    : cell == 6 || cell == 8 || cell == 13 || cell == 16 || cell == 18 ? 1 : 0);
        // -1 is expected: with White on cells the matching rows need empty, no entry may match.
        assertEquals(-1, patterns.matchPatternTable(0));
    }
}
