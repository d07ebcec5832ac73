/*
 * Checks the game-record model: an SGF file read in its declared encoding and saved back to an
 * equal tree, a new game's root holding exactly one rules property, the plain-text .go format
 * loaded with its bad forms rejected, and a BoardController kept in step with the tree's current
 * node through BoardSync. dump flattens a tree into per-node property lists so two trees compare
 * with equals, and play appends a move node the way the editor does. Messages are loaded once in
 * the static block, before any test runs.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The SGF model under the editor: files, tree and the board that follows the current node. */
class GameModelTest {
	static {
		Messages.load("unnamed/strings");
	}

	/**
	 * JUnit makes a fresh temporary directory for each test, so files written through write never
	 * outlive the run.
	 */
	@TempDir
	File dir;

	/**
	 * The text is encoded with the named charset rather than the platform default, so the SGF
	 * input really holds UTF-8 bytes for the accented letters and reading them back depends on the
	 * reader honoring CA[UTF-8].
	 */
	private File write(String name, String text, String encoding) throws Exception {
		File f = new File(dir, name);
		Files.write(f.toPath(), text.getBytes(encoding));
		return f;
	}

	/** Every node's properties, in tree order. */
	private static ArrayList dump(GameTree tree) {
		// Lists compare by equals, so two dumps match only when the trees have the same nodes in
		// iteration order and the same properties in each node's order.
		ArrayList all = new ArrayList();
		for (GameNode.NodeIterator i = tree.nodeIterator(); i.hasNext(); ) {
			ArrayList props = new ArrayList();
			for (Iterator j = i.nextNode().propertyIterator(); j.hasNext(); )
				props.add(j.next());
			all.add(props);
		}
		return all;
	}

	/** What GameEditor.addProperty does with a move: a new child that becomes current. */
	private static GameNode play(GameTree tree, int color, int x, int y) {
		// The child always goes under the current node and becomes current itself, so successive
		// calls build one straight line of moves.
		GameNode child = tree.addChild(tree.current);
		tree.setCurrent(child);
		child.addProperty(new NodeProperty(15, BoardPoint.at(x, y)));
		child.addProperty(new NodeProperty(14, color, BoardPoint.at(x, y)));
		return child;
	}

	@Test
	void sgfFileIsReadInItsEncodingAndSavedBackToTheSameTree() throws Exception {
		// BL and OB sit in the second node and RE inside the second variation, so the assertions
		// below show where the reader keeps each of them.
		File in = write("in.sgf", "(;GM[1]FF[4]CA[UTF-8]SZ[9]KM[5.5]HA[2]PB[Bl\u00e9]AB[cc][gg]"
			+ "C[caf\u00e9];W[ee]BL[30.5]OB[3](;B[ec]LB[ee:A]TR[cc])(;B[ce]RE[W+2.5]))", "UTF-8");
		SgfFile sgf = new SgfFile(in);
		// A null warning list means the reader raised no complaint about this input.
		assertNull(sgf.getWarnings());
		GameNode root = sgf.gameTree.root;
		assertEquals("caf\u00e9", root.getProperty(24).getText());
		assertEquals(9, root.getRules().size);
		assertEquals(2, root.getChild(0).childCount());
		// Game information in a later node is kept on the root; BL and OB make one property.
		assertEquals(2.5, root.getProperty(25).getDouble());
		assertEquals(3, root.getChild(0).findProperty(18, 0).getInt());
		// A file just read counts as unchanged; the addProperty below must set modified and save
		// must clear it again.
		assertFalse(sgf.modified);

		root.addProperty(new NodeProperty(1, "name"));
		assertTrue(sgf.modified, "an edit leaves unsaved changes");
		File out = new File(dir, "out.sgf");
		sgf.save(out);
		assertFalse(sgf.modified);
		// Rereading the saved file and comparing dumps checks the whole round trip, the added
		// property and the UTF-8 comment included.
		assertEquals(dump(sgf.gameTree), dump(new SgfFile(out).gameTree));
	}

	@Test
	void newGameHasOneRulesOnTheRootAndSavesReadably() throws Exception {
		// A null file gives a new, empty game rather than a read.
		SgfFile sgf = new SgfFile((File) null);
		int rules = 0;
		for (Iterator i = sgf.gameTree.root.propertyIterator(); i.hasNext(); )
			if (((NodeProperty) i.next()).type == 0)
				rules++;
		// Exactly one property of type 0 must be on the new root; a second would also be written
		// out by save.
		assertEquals(1, rules);
		File out = new File(dir, "new.sgf");
		sgf.save(out);
		assertEquals(dump(sgf.gameTree), dump(new SgfFile(out).gameTree));
	}

	@Test
	void goFileLoadsAndABadOneGivesAnError() throws Exception {
		// On this 9 board "b e5" lands at BoardPoint(4, 4), "remark" attaches its text (type 24)
		// to that move's node, and var...endvar makes "w g7" a sibling of "w c3".
		File good = write("good.go", "event\nblack Ann\nwhite Bob\nboardsize 9\ncom\nhello\nendcom\n"
			+ "remark first\nb e5\nw c3\nvar\nw g7\nendvar\nb pass\n", "US-ASCII");
		GameTree tree = SgfLoader.load(good);
		assertEquals(9, tree.root.getRules().size);
		GameNode first = tree.root.getChild(0);
		assertEquals(BoardPoint.at(4, 4), first.getProperty(14).getPoint());
		assertEquals("first\n", first.getProperty(24).getText());
		assertEquals(2, first.childCount(), "w c3 and its variation w g7");
		// "b pass" is the child of "w c3", and its move point is BoardPoint.INVALID.
		assertEquals(BoardPoint.INVALID, first.getChild(0).getChild(0).getProperty(14).getPoint());
		// Wrapping the loaded tree in an SgfFile must not throw.
		new SgfFile(tree);

		for (String bad : new String[] {"event\nmark a1\n", "b e5\nw c3\nmark a1\n", "endvar\n",
				"b e5\nw x\n", "komi lots\n"}) {
			File f = write("bad.go", bad, "US-ASCII");
			// assertTimeoutPreemptively runs load on another thread and fails after five seconds,
			// so a loader that loops on bad input fails the test instead of hanging it.
			assertTimeoutPreemptively(Duration.ofSeconds(5),
				() -> assertThrows(IOException.class, () -> SgfLoader.load(f)), bad);
		}
	}

	@Test
	void boardFollowsTheCurrentNodeThroughCapturesAndKo() throws Exception {
		// The board is built from the new root's rules, and BoardSync then replays every change of
		// tree.current onto it.
		GameTree tree = new SgfFile((File) null).gameTree;
		BoardController board = new BoardController(tree.root.getRules());
		new BoardSync(tree, board);
		// Colors alternate by index: color 0 at (1,0), (0,1), (1,2), (5,5) and color 1 at (2,0),
		// (3,1), (2,2), (1,1), so the color 1 stone at (1,1) is left with (2,1) as its only
		// liberty.
		int[][] moves = {{1, 0}, {2, 0}, {0, 1}, {3, 1}, {1, 2}, {2, 2}, {5, 5}, {1, 1}};
		for (int i = 0; i < moves.length; i++)
			play(tree, i % 2, moves[i][0], moves[i][1]);
		GameNode before = tree.current;
		// Color 0 at (2,1) fills that last liberty and takes (1,1); the new stone's only liberty
		// is then (1,1) itself, surrounded by (2,0), (3,1) and (2,2), which makes the ko.
		play(tree, 0, 2, 1);
		BoardPoint ko = BoardPoint.at(1, 1);
		assertEquals(2, board.getColor(ko), "the white stone is captured");
		assertEquals(1, board.getCaptured(0));
		assertEquals(1, board.mode);
		assertEquals(2, board.stateAt(ko), "white may not take back the ko at once");

		// Stepping back restores the stone at (1,1), empties (2,1) and zeroes the capture count;
		// stepping forward again must recompute the capture and the ko mark, so the board depends
		// only on the current node.
		tree.setCurrent(before);
		assertEquals(1, board.getColor(ko));
		assertEquals(2, board.getColor(BoardPoint.at(2, 1)));
		assertEquals(0, board.getCaptured(0));
		assertEquals(0, board.mode);
		tree.setCurrent(before.getChild(0));
		assertEquals(2, board.getColor(ko));
		assertEquals(2, board.stateAt(ko));
	}
}
