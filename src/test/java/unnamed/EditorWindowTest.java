/*
 * Drives a real game editor window on the Swing event thread and checks each result on the board
 * cells, the game tree, the dialogs and saved files. Each test opens a game from SGF text written
 * to a temporary file, then works the window through helpers that click the same buttons, menu
 * items and board cells a user would. All window work goes through edt, which runs a block with
 * invokeAndWait and rethrows its failure on the test thread. Windows left by one test are disposed
 * before the next, so the window lookups see only the current test's windows.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The editor window's jobs, each done the way the window's controls do it (needs a display). */
class EditorWindowTest {
    /**
     * JUnit gives each test a fresh directory, so files written by write and saveToFile never leak
     * between tests.
     */
    @TempDir
    File dir;

    /** A frame kept displayable so that closing the last window does not end the test run. */
    static final javax.swing.JFrame keeper = new javax.swing.JFrame();

    /**
     * Like Runnable, but the block may throw checked exceptions, so the test bodies can call
     * saving and loading code directly inside a lambda.
     */
    interface Body {
        void run() throws Exception;
    }

    /**
     * Messages and the settings backend must be ready before any window is built, and the custom
     * UIManager keys are filled from standard look-and-feel values so components that read them
     * get a size and colours.
     */
    @BeforeAll
    static void lookAndFeel() throws Exception {
        Messages.load("unnamed/strings");
        Settings.initBackend("test", EditorWindowTest.class);
        SwingUtilities.invokeAndWait(() -> {
            keeper.pack();
            UIManager.put("org.igoweb.fontH", 16);
            UIManager.put("org.igoweb.stdBg", UIManager.getColor("Panel.background"));
            UIManager.put("org.igoweb.inputBg", UIManager.getColor("TextField.background"));
            UIManager.put("org.igoweb.selTextBg", UIManager.getColor("TextField.selectionBackground"));
        });
    }

    /**
     * Deletes the user preferences node for this package once all tests are done, so values
     * changed by the layout test do not carry over to later runs.
     */
    @AfterAll
    static void dropSettings() throws Exception {
        java.util.prefs.Preferences.userNodeForPackage(EditorWindowTest.class).removeNode();
    }

    /**
     * Every window but keeper is disposed after each test; without this, windows(...) in the next
     * test would also count the earlier test's frames and dialogs.
     */
    @AfterEach
    void closeWindows() throws Exception {
        edt(() -> {
            for (Window w : Window.getWindows())
                if (w != keeper)
                    w.dispose();
        });
    }

    /** Runs on the event thread; failures come back to the test. */
    static void edt(Body body) throws Exception {
        // One-element array, because the lambda cannot assign a local variable; it carries the
        // failure out of the event thread.
        Throwable[] failure = {null};
        SwingUtilities.invokeAndWait(() -> {
            // Catching Throwable keeps assertion errors from dying inside the event queue, where
            // the test would pass without seeing them.
            try {
                body.run();
            } catch (Throwable t) {
                failure[0] = t;
            }
        });
        // Checked and runtime exceptions are rethrown as they are, so a failed assertion inside
        // the block fails the test with its own message.
        if (failure[0] instanceof Exception)
            throw (Exception) failure[0];
        if (failure[0] != null)
            throw (Error) failure[0];
    }

    /**
     * Writes the text as UTF-8 under the test's directory and returns the file, replacing any
     * earlier file of that name.
     */
    File write(String name, String text) throws Exception {
        File f = new File(dir, name);
        Files.write(f.toPath(), text.getBytes("UTF-8"));
        return f;
    }

    /** As WelcomeFrame.loadFile opens a file. */
    GameEditor open(String sgf) throws Exception {
        // Holder array for the same reason as in edt: the editor is built inside the lambda and
        // read after invokeAndWait returns.
        GameEditor[] editor = {null};
        // Every call reuses the name game.sgf, so a second open in one test overwrites the first
        // file; each open still builds a separate editor and frame.
        File file = write("game.sgf", sgf);
        edt(() -> new DocumentFrame(168, null, editor[0] = new GameEditor(new SgfFile(file))));
        return editor[0];
    }

    /**
     * Depth-first walk of the whole component tree: a match is added and its own children are
     * still searched, so nested matches all appear, parents before children.
     */
    static <T> List<T> find(Container c, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component child : c.getComponents()) {
            if (type.isInstance(child))
                found.add(type.cast(child));
            if (child instanceof Container)
                found.addAll(find((Container) child, type));
        }
        return found;
    }

    /**
     * Window.getWindows also returns windows that have been disposed, so only displayable ones are
     * kept; a closed frame or dialog therefore drops out of the result.
     */
    static <T extends Window> List<T> windows(Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Window w : Window.getWindows())
            if (type.isInstance(w) && w.isDisplayable())
                found.add(type.cast(w));
        return found;
    }

    /** Picks a tool from the tool menu (F1 to F8). */
    static void tool(BaseWindow w, int i) {
        // Only a menu bar whose first menu carries the tool menu's caption is used; item i of that
        // menu is clicked, so i follows the menu's item order.
        for (JMenuBar bar : find(w.header, JMenuBar.class))
            if (bar.getMenu(0).getText().equals(Messages.getString(104)))
                bar.getMenu(0).getItem(i).doClick();
    }

    /** A mouse click on a board cell; modifiers 1 is shift, 2 ctrl. */
    static void click(BaseWindow w, int x, int y, int modifiers) {
        // One event serves all three calls; the modifier value is passed as is, which matches
        // InputEvent's SHIFT_MASK (1) and CTRL_MASK (2), so 3 means both keys.
        ToolbarButton cell = w.boardPanel.getCell(BoardPoint.at(x, y));
        // The cell's listener methods are called directly rather than posting events, so the click
        // takes effect before this method returns.
        MouseEvent e = new MouseEvent(cell, MouseEvent.MOUSE_RELEASED, 0, modifiers, 1, 1, 1, false);
        cell.mouseEntered(e);
        cell.mousePressed(e);
        cell.mouseReleased(e);
    }

    /** The navigator's buttons: 0 first node, 1 back, 2 forward, 3 last node. */
    static JButton nav(BaseWindow w, int i) {
        // Relies on the navigator holding its buttons as its first four components in the order
        // given above.
        return (JButton) w.navigator.getComponent(i);
    }

    static int style(BaseWindow w, int x, int y) {
        return w.boardPanel.getCell(BoardPoint.at(x, y)).style;
    }

    static int flags(BaseWindow w, int x, int y) {
        return w.boardPanel.getCellValue(BoardPoint.at(x, y));
    }

    /**
     * Buttons anywhere in the window are searched first, then the items of the header's first
     * menu; getItem returns null for separators, hence the null check. An absent caption fails the
     * test with that caption.
     */
    static AbstractButton item(BaseWindow w, String text) {
        for (AbstractButton b : find(w, AbstractButton.class))
            if (text.equals(b.getText()))
                return b;
        for (JMenuBar bar : find(w.header, JMenuBar.class))
            for (int i = 0; i < bar.getMenu(0).getItemCount(); i++)
                if (bar.getMenu(0).getItem(i) != null && text.equals(bar.getMenu(0).getItem(i).getText()))
                    return bar.getMenu(0).getItem(i);
        throw new AssertionError(text);
    }

    /**
     * In these asserts style 0 is the first stone played, 1 the second and 2 an empty point: black
     * at (0,1) fills the last liberty of white at the corner (0,0), which turns it back to 2 and
     * adds one capture.
     */
    @Test
    void playPassCaptureAndSwitchColour() throws Exception {
        GameEditor ed = open("(;SZ[9])");
        edt(() -> {
            click(ed, 1, 0, 0);
            click(ed, 0, 0, 0);
            assertEquals(0, style(ed, 1, 0));
            assertEquals(1, style(ed, 0, 0));
            click(ed, 0, 1, 0);
            assertEquals(2, style(ed, 0, 0), "the white stone is captured");
            assertEquals(1, ed.boardState.getCaptured(0));
            assertEquals(3, ed.tree.current.moveNumber);
            ed.boardPanel.passButton.doClick();
            assertEquals(BoardPoint.INVALID, ed.tree.current.getProperty(14).getPoint());
            assertEquals(0, ed.boardState.mode);
            // Modifiers 3 send a shift-and-ctrl click, which here changes the board state's mode
            // from 0 to 1.
            click(ed, 4, 4, 3);
            assertEquals(1, ed.boardState.mode);
            assertEquals(1, ed.tree.current.getProperty(26).getValue());
        });
    }

    /**
     * Walks the three-node line to its end and back, checking that the comment pane and the stone
     * at (6,6) follow the current node each time.
     */
    @Test
    void navigationMovesBoardTreeViewAndCommentPane() throws Exception {
        GameEditor ed = open("(;SZ[9]C[start];B[cc]C[one];W[gg]C[two])");
        edt(() -> {
            JTextArea note = (JTextArea) ((JScrollPane) ed.getNotePane()).getViewport().getView();
            nav(ed, 3).doClick();
            assertEquals("two", note.getText());
            assertEquals(1, style(ed, 6, 6));
            ed.backButton.doClick();
            assertEquals("one", note.getText());
            assertEquals(2, style(ed, 6, 6));
            nav(ed, 0).doClick();
            assertEquals(2, style(ed, 2, 2));
            ed.forwardButton.doClick();
            assertEquals(0, style(ed, 2, 2));
            nav(ed, 3).doClick();
            // A shift-click on the stone at (2,2) jumps to the node where it was played, the one
            // with comment "one".
            click(ed, 2, 2, 1);
            assertEquals("one", note.getText(), "shift-click goes to the move");
            TreePanel treeView = find(ed, TreePanel.class).get(0);
            int buttons = find(treeView, NodeButton.class).size();
            // A plain click at the last node plays a new move, and the tree view gains exactly one
            // node button for it.
            click(ed, 4, 4, 0);
            assertEquals(buttons + 1, find(treeView, NodeButton.class).size());
        });
    }

    /**
     * Trace: b starts at index 1; next branch moves it to 2, two prev branch clicks move it to 0,
     * giving bb, aa, cc. The rewind item then takes b out, leaving aa and cc, and the forward item
     * puts b under cc, now index 1.
     */
    @Test
    void variationsAreCutPastedAndMoved() throws Exception {
        GameEditor ed = open("(;SZ[9](;B[aa])(;B[bb])(;B[cc]))");
        edt(() -> {
            GameNode root = ed.tree.root, b = root.getChild(1);
            ed.setCurrentNode(b);
            GameEditor.getNextBranchItem(ed).doClick();
            assertSame(b, root.getChild(2));
            GameEditor.getPrevBranchItem(ed).doClick();
            GameEditor.getPrevBranchItem(ed).doClick();
            assertSame(b, root.getChild(0));
            GameEditor.getRewindItem(ed).doClick();
            assertEquals(2, root.childCount());
            ed.setCurrentNode(root.getChild(1));
            GameEditor.getForwardItem(ed).doClick();
            assertEquals(BoardPoint.at(1, 1), ed.tree.current.getProperty(14).getPoint());
            assertSame(root.getChild(1), ed.tree.current.parent);
        });
    }

    /**
     * With the tool at menu index 1, clicks on (2,2) go from empty to style 0 and back to 2, and
     * two clicks on the white setup stone at (3,3) end at style 0; saving and reopening must show
     * the same board.
     */
    @Test
    void setupStonesAreAddedAndRemovedAndSavedAsTheBoardShows() throws Exception {
        GameEditor ed = open("(;SZ[9]AW[dd];B[aa])");
        File saved = new File(dir, "saved.sgf");
        edt(() -> {
            nav(ed, 3).doClick();
            // After the first click the current node has a parent carrying property type 14, which
            // the assert below checks.
            tool(ed, 1);
            click(ed, 2, 2, 0);
            assertEquals(0, style(ed, 2, 2));
            assertNotNull(ed.tree.current.parent.getProperty(14));
            click(ed, 2, 2, 0);
            click(ed, 3, 3, 0);
            click(ed, 3, 3, 0);
            assertEquals(2, style(ed, 2, 2));
            assertEquals(0, style(ed, 3, 3));
            ed.saveToFile(saved);
        });
        GameEditor back = open(new String(Files.readAllBytes(saved.toPath()), "UTF-8"));
        edt(() -> {
            nav(back, 3).doClick();
            assertEquals(2, style(back, 2, 2));
            assertEquals(0, style(back, 3, 3));
        });
    }

    /**
     * Tools 3, 4 and 5 each set their own flag bit (4, 8 and 16) on a cell in row 0; only that bit
     * is tested, so other bits set on the cell do not matter.
     */
    @Test
    void marksAndLabelsReachTheBoardCells() throws Exception {
        GameEditor ed = open("(;SZ[9];B[cc](;W[dd])(;W[ee]))");
        edt(() -> {
            int[] flag = {4, 8, 16};
            for (int t = 3; t <= 5; t++) {
                tool(ed, t);
                click(ed, t, 0, 0);
                assertEquals(flag[t - 3], flags(ed, t, 0) & flag[t - 3]);
            }
            click(ed, 5, 0, 0);
            assertEquals(0, flags(ed, 5, 0) & 16, "a second click takes the mark off");
            tool(ed, 6);
            click(ed, 0, 8, 0);
            // The label tool writes the first character of message 80, and the number tool writes
            // "1".
            assertEquals(Messages.getString(80).substring(0, 1), ed.boardPanel.getCellText(BoardPoint.at(0, 8)));
            tool(ed, 7);
            click(ed, 1, 8, 0);
            assertEquals("1", ed.boardPanel.getCellText(BoardPoint.at(1, 8)));
            // MarkAllMenuItem is used at the node with B[cc]; its two children's moves at (3,3)
            // and (4,4) get the first and second letters of message 101 in child order.
            ed.setCurrentNode(ed.tree.root.getChild(0));
            new MarkAllMenuItem(ed).doClick();
            String letters = Messages.getString(101);
            assertEquals(letters.substring(0, 1), ed.boardPanel.getCellText(BoardPoint.at(3, 3)));
            assertEquals(letters.substring(1, 2), ed.boardPanel.getCellText(BoardPoint.at(4, 4)));
        });
    }

    /**
     * The score tool is used on the white stone at (1,2), inside black's side of the wall; the
     * node gains property type 23 at that point, the cell gets flag 128 and the corner (0,4) gets
     * flag 32.
     */
    @Test
    void scoreToolCountsTheMarkedPosition() throws Exception {
        // A black wall on column c, one white stone inside black's side.
        GameEditor ed = open("(;SZ[5]KM[0.5]RU[Chinese];B[ca];W[ea];B[cb];W[eb];B[cc];W[ec];B[cd];W[ed]"
            + ";B[ce];W[ee];B[aa];W[bc])");
        edt(() -> {
            nav(ed, 3).doClick();
            tool(ed, 2);
            click(ed, 1, 2, 0);
            assertNotNull(ed.tree.current.findProperty(23, BoardPoint.at(1, 2)));
            assertEquals(128, flags(ed, 1, 2) & 128);
            assertEquals(32, flags(ed, 0, 4) & 32);
            assertTrue(ed.boardState.isScoreMode());
            // Area: black has 6 stones and 9 points; white 5 stones and the komi; column d is
            // neutral.
            assertEquals(15, ed.boardState.getScore(0));
            // Trace: white's stones are at e1 to e5 in column e, five stones plus komi 0.5 gives
            // 5.5; black's 15 is the one shown among the side panel's labels.
            assertEquals(5.5, ed.boardState.getScore(1));
            List<String> shown = new ArrayList<>();
            for (JLabel l : find(ed.side, JLabel.class))
                shown.add(l.getText());
            assertTrue(shown.contains(ClockPanel.scoreFormat.format(15)), shown.toString());
        });
    }

    @Test
    void commentIsWrittenToTheNodeWhenLeavingIt() throws Exception {
        // The comment is only set in the text area; moving forward is what writes it into the root
        // node as property type 24.
        GameEditor ed = open("(;SZ[9];B[cc])");
        edt(() -> {
            JTextArea note = (JTextArea) ((JScrollPane) ed.getNotePane()).getViewport().getView();
            note.setText("a comment");
            ed.forwardButton.doClick();
            assertEquals("a comment", ed.tree.root.getProperty(24).getText());
        });
    }

    /**
     * Edits the game info dialog's fields and presses the button with message 16, then checks the
     * root node got the new values and holds exactly one property of type 0.
     */
    @Test
    void gameInfoIsEdited() throws Exception {
        GameEditor ed = open("(;SZ[9]PB[old])");
        edt(() -> {
            ed.optionsItem.doClick();
            InfoPanel info = windows(InfoPanel.class).get(0);
            List<PromptField> fields = find(info.content, PromptField.class);
            assertEquals("old", fields.get(0).getText());
            fields.get(0).setText("new");
            fields.get(1).setText("white");
            // The rule editor's fields end with SZ, HA, KM, TM and the three OT values.
            fields.get(fields.size() - 5).setText("5.5");
            for (JButton b : find(info.getContentPane(), JButton.class))
                if (b.getText().equals(Messages.getString(16)))
                    b.doClick();
            assertEquals("new", ed.tree.root.findProperty(2, 0).getText());
            assertEquals("white", ed.tree.root.findProperty(2, 1).getText());
            assertEquals(5.5f, ed.tree.root.getRules().komi);
            assertEquals(1, countType(ed.tree.root, 0));
        });
    }

    /**
     * Counts the properties of one type on a node by walking its raw property iterator and casting
     * each element.
     */
    static int countType(GameNode node, int type) {
        int n = 0;
        for (Iterator i = node.propertyIterator(); i.hasNext(); )
            if (((NodeProperty) i.next()).type == type)
                n++;
        return n;
    }

    /**
     * Plays at (4,4), marks it with tool 3, saves, and reads the file back: the window title must
     * take the new file name, and the second move node must carry the move and property type 20 at
     * (4,4).
     */
    @Test
    void savedFileReadsBackAndRenamesTheWindow() throws Exception {
        GameEditor ed = open("(;SZ[9];B[cc])");
        File saved = new File(dir, "saved.sgf");
        edt(() -> {
            nav(ed, 3).doClick();
            click(ed, 4, 4, 0);
            tool(ed, 3);
            click(ed, 4, 4, 0);
            ed.saveToFile(saved);
            assertTrue(windows(DocumentFrame.class).get(0).getTitle().contains("saved.sgf"));
            SgfFile back = new SgfFile(saved);
            GameNode last = back.gameTree.root.getChild(0).getChild(0);
            assertEquals(BoardPoint.at(4, 4), last.getProperty(14).getPoint());
            assertNotNull(last.findProperty(20, BoardPoint.at(4, 4)));
        });
    }

    /**
     * A played move leaves unsaved changes, so requestClose opens a MessageDialog3 and keeps the
     * frame; the button with message 57 then closes it. An unchanged editor closes at once with no
     * dialog.
     */
    @Test
    void closingAsksOnlyWhenThereAreUnsavedChanges() throws Exception {
        GameEditor ed = open("(;SZ[9])");
        edt(() -> {
            DocumentFrame frame = windows(DocumentFrame.class).get(0);
            click(ed, 2, 2, 0);
            frame.requestClose();
            MessageDialog3 prompt = windows(MessageDialog3.class).get(0);
            assertTrue(frame.isDisplayable());
            for (JButton b : find(prompt.getContentPane(), JButton.class))
                if (b.getText().equals(Messages.getString(57)))
                    b.doClick();
            assertFalse(frame.isDisplayable(), "discard closes the window");
        });
        GameEditor unchanged = open("(;SZ[9])");
        edt(() -> {
            unchanged.promptEndGame();
            assertTrue(windows(MessageDialog3.class).isEmpty());
            assertTrue(windows(DocumentFrame.class).isEmpty());
        });
    }

    @Test
    void anotherFileIsMergedAsNewVariations() throws Exception {
        GameEditor ed = open("(;SZ[9];B[cc])");
        File other = write("other.sgf", "(;SZ[9];B[gg];W[gc])");
        // invokeLater, not edt: the file chooser is modal and would block invokeAndWait until
        // closed, so the test thread must stay free to find and answer it.
        SwingUtilities.invokeLater(() -> GameEditor.loadFileAction(ed));
        JFileChooser chooser = null;
        // Polls every 50 ms for up to 100 tries, about five seconds, for a showing window that
        // holds a JFileChooser.
        for (int tries = 0; chooser == null && tries < 100; tries++) {
            Thread.sleep(50);
            for (Window w : Window.getWindows())
                if (w.isShowing() && w instanceof Container && !find((Container) w, JFileChooser.class).isEmpty())
                    chooser = find((Container) w, JFileChooser.class).get(0);
        }
        JFileChooser box = chooser;
        edt(() -> {
            box.setSelectedFile(other);
            box.approveSelection();
        });
        // A separate event-thread call, queued after the approval, so the checks run once the
        // merge has been made; the existing B[cc] line stays as child 0 and the merged line
        // becomes child 1.
        edt(() -> {
            GameNode root = ed.tree.root;
            assertEquals(2, root.childCount());
            assertEquals(BoardPoint.at(6, 6), root.getChild(1).getProperty(14).getPoint());
            assertEquals(BoardPoint.at(6, 2), root.getChild(1).getChild(0).getProperty(14).getPoint());
        });
    }

    /**
     * Prints page 0 into a white 600 by 800 image; the imageable area's shorter side over 9 gives
     * one cell, so 4.3 cells from its corner falls inside the fifth cell where the black stone at
     * (4,4) is drawn. Page 1 must not exist.
     */
    @Test
    void boardPrintsItsStones() throws Exception {
        GameEditor ed = open("(;SZ[9]AB[ee]LB[ee:A])");
        edt(() -> {
            BufferedImage page = new BufferedImage(600, 800, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = page.createGraphics();
            g.setColor(java.awt.Color.white);
            g.fillRect(0, 0, 600, 800);
            PageFormat format = new BoardPrinter(ed.tree).getPageFormat(0);
            assertEquals(Printable.PAGE_EXISTS, new BoardPrinter(ed.tree).print(g, format, 0));
            double cell = Math.min(format.getImageableWidth(), format.getImageableHeight()) / 9;
            int x = (int) (format.getImageableX() + 4.3 * cell), y = (int) (format.getImageableY() + 4.3 * cell);
            assertEquals(0, page.getRGB(x, y) & 0xffffff, "the black stone at the centre");
            assertEquals(Printable.NO_SUCH_PAGE, new BoardPrinter(ed.tree).print(g, format, 1));
        });
    }

    /**
     * The chooser lists one entry for the one node carrying N; adding property type 28 to another
     * node makes the open list grow to 2 with no refresh call.
     */
    @Test
    void digitsWindowListsTheNamedNodes() throws Exception {
        GameEditor ed = open("(;SZ[9];B[cc]N[first];W[dd])");
        edt(() -> {
            item(ed, Messages.getString(172)).doClick();
            ItemChooser digits = windows(ItemChooser.class).get(0);
            JList list = find(digits.getContentPane(), JList.class).get(0);
            assertEquals(1, list.getModel().getSize());
            ed.tree.root.getChild(0).getChild(0).addProperty(new NodeProperty(28, "second"));
            assertEquals(2, list.getModel().getSize());
        });
    }

    /**
     * Every tool from 7 down to 0 sets the board's click handler to a ToolModeHandler whose mode
     * equals the menu index.
     */
    @Test
    void toolMenuPicksTheClickHandlerAndTheCornerButtonCyclesLayouts() throws Exception {
        GameEditor ed = open("(;SZ[9])");
        edt(() -> {
            for (int t = 7; t >= 0; t--) {
                tool(ed, t);
                assertEquals(t, ((ToolModeHandler) ed.boardPanel.moveHandler).mode);
            }
            JScrollPane treeScroll = (JScrollPane) find(ed, TreePanel.class).get(0).getParent().getParent();
            JButton corner = (JButton) treeScroll.getCorner(JScrollPane.LOWER_RIGHT_CORNER);
            // Default 99 lets the check work even when the layout setting was never stored; which
            // key is read depends on ed.wide.
            int before = Settings.getInt(ed.wide ? "Zu<BcY/d" : "@zXY!iI_W*", 99);
            corner.doClick();
            assertNotEquals(before, Settings.getInt(ed.wide ? "Zu<BcY/d" : "@zXY!iI_W*", 99));
            // Cycling the layout rebuilds the view but must leave exactly one tree panel.
            assertTrue(find(ed, TreePanel.class).size() == 1);
        });
    }

    /**
     * attach shows a dialog only for a non-null warning, and the editor's new button opens a
     * second DocumentFrame.
     */
    @Test
    void warningsShowOnTheNewWindowAndNewGamesOpen() throws Exception {
        open("(;SZ[9])");
        edt(() -> {
            DocumentFrame frame = windows(DocumentFrame.class).get(0);
            GameLoader.attach(null, frame);
            assertTrue(windows(MessageDialog3.class).isEmpty());
            GameLoader.attach("a warning", frame);
            assertEquals(1, windows(MessageDialog3.class).size());
            ((GameEditor) frame.getContentPane().getComponent(0)).newButton.doClick();
            assertEquals(2, windows(DocumentFrame.class).size());
        });
    }

    @Test
    void scoreEstimateCountsTheEstimatedAreasAndRefusesSmallBoards() throws Exception {
        // A black wall on column d, a white wall on column e, a dead white stone in black's area:
        // white's 266 points less black's 56 and the dead stone's 2.
        StringBuilder sgf = new StringBuilder("(;SZ[19]KM[0]AW[bb]");
        // Trace: column d is all black and column e all white, 19 stones each. White's 266 is
        // columns f to s, 14 by 19; black's 56 is columns a to c, 57 points, less bb, so the
        // estimate is 266 - 56 - 2 = 208.
        for (char wall = 'd'; wall <= 'e'; wall++) {
            sgf.append(wall == 'd' ? "AB" : "AW");
            for (char y = 'a'; y <= 's'; y++)
                sgf.append('[').append(wall).append(y).append(']');
        }
        GameEditor editor = open(sgf + ")");
        // Only the click runs on the event thread; the dialog it opens is then read from the test
        // thread.
        edt(() -> editor.estimateItem.doClick());
        MessageDialog2 estimate = windows(MessageDialog2.class).get(0);
        String score = Messages.formatArgs(178, new Object[] {1, 208f});
        assertEquals(Messages.formatArgs(186, new Object[] {editor.getTitle(), score}),
            find(estimate.getContentPane(), JLabel.class).get(0).getText());
        // The dead white stone at (1,1) carries flag 32 in the estimate dialog's board view.
        assertEquals(32, estimate.view.getCellValue(BoardPoint.at(1, 1)) & 32);
        // A 9 by 9 game has the estimate item disabled.
        assertFalse(open("(;SZ[9])").estimateItem.isEnabled());
    }

    @Test
    void helpShowsTheEditorsPage() throws Exception {
        // Resource addresses are read before the help button is used, and HelpDialog is set as the
        // help class.
        Main.readResourceUrls();
        bV.setHelpClass(HelpDialog.class);
        GameEditor editor = open("(;SZ[9])");
        // The click and the check are separate event-thread calls, so the help window is looked up
        // in a later event.
        edt(() -> editor.helpButton.doClick());
        edt(() -> assertTrue(find(windows(HelpDialog.class).get(0), javax.swing.JEditorPane.class).get(0)
            .getText().contains("app/editor.html")));
    }
}
