/*
 * Drives the client's game windows end to end over a loopback socket: the test plays the server
 * through SessionTest's peer, sending frames built with Packet and reading the client's replies
 * with read, while Swing work runs on the event thread through edt. Each test logs in through a
 * Dispatcher, has the server list a game in room 7, lets the user join it and sends its first
 * board, then finds the GameWindow that opened and works it by clicks and button presses. The
 * helpers must run in order, login before join and join before open, since each waits for the
 * event the step before provoked. After each test every window it opened is disposed, so the next
 * one starts from the same set.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;
import static unnamed.EditorWindowTest.edt;
import static unnamed.EditorWindowTest.find;
import static unnamed.EditorWindowTest.windows;

import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.Socket;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The game windows' jobs as the program joins them: a Dispatcher as the start window makes it,
 * which opens a game's window at its first board (event 15), and a loopback peer that speaks the
 * server's side of the wire (SessionTest.Peer). Needs a display.
 */
class GamesTest {
    /**
     * The peer and session of the user the helpers speak for; swap replaces it so the same helpers
     * can act for a second user.
     */
    SessionTest net = new SessionTest();

    @BeforeAll
    static void setUp() throws Exception {
        EditorWindowTest.lookAndFeel();
        // The tab test compares tab backgrounds with the selTextBg color set here, so these keys
        // must hold known values before any window is built.
        javax.swing.UIManager.put("org.igoweb.outputBg", javax.swing.UIManager.getColor("TextArea.background"));
        javax.swing.UIManager.put("org.igoweb.highlightBg", java.awt.Color.yellow);
        javax.swing.UIManager.put("org.igoweb.selTextBg", java.awt.Color.orange);
    }

    @AfterAll
    static void tearDown() throws Exception {
        EditorWindowTest.dropSettings();
    }

    /** Windows that were there before the test, which it leaves alone. */
    final java.util.List<Window> before = java.util.Arrays.asList(Window.getWindows());

    @AfterEach
    void close() throws Exception {
        net.close();
        // Only windows the test opened are disposed; EditorWindowTest.keeper and anything listed
        // in before stay.
        edt(() -> {
            for (Window w : Window.getWindows())
                if (w != EditorWindowTest.keeper && !before.contains(w))
                    w.dispose();
        });
    }

    /** Logs in as the start window does, through a Dispatcher, and enters room 7. */
    GameRoom login(String name) throws Exception {
        // Each login gets a fresh Peer, whose listening socket's port is where the
        // SocketConnection connects.
        net.peer = new SessionTest.Peer();
        Dispatcher[] d = {null};
        // The Dispatcher is built on the event thread; the one-element array carries it out of the
        // lambda.
        edt(() -> d[0] = new Dispatcher(name, "secret", "test", new SocketConnection("localhost", net.peer.server.getLocalPort())));
        // The session comes from the Dispatcher itself, so the test's login and room entry run
        // over the connection the windows use.
        net.session = Dispatcher.getContext(d[0]);
        net.login(name, "secret");
        return net.enterRoom();
    }

    /**
     * The server lists game 3 (type, flags) with seat 0 and seat 1, the user joins it with both
     * players watching, and its first board comes: the rules node, current.
     */
    Game join(int code, int type, int flags, String seat0, String seat1) throws Exception {
        return join(code, type, flags, seat0, seat1, 0);
    }

    /** The same, with a level for the player in seat 1 (2: a teacher who may speak). */
    Game join(int code, int type, int flags, String seat0, String seat1, int level1) throws Exception {
        // The listing carries room 7, the game code and type, seat 0 as a full Player, then two
        // entries for seat 1 by name, each with level1, then a fixed tail that includes the flags.
        Packet games = new Packet((short) 0x4304);
        games.writeShort((short) 7);
        games.writeShort((short) code);
        games.writeByte((byte) type);
        new Player(seat0).write(games);
        for (int i = 0; i < 2; i++) {
            games.writeName(seat1);
            games.writeInt(0);
            games.writeByte((byte) level1);
            games.writeShort((short) 0);
        }
        games.writeByte((byte) 9);
        games.writeByte((byte) 0);
        games.writeShort((short) 11);
        games.writeInt(flags);
        games.writeInt(0);
        games.writeBoolean(false);
        net.peer.send(games);
        Player self = net.session.getSelf();
        // The user is listed among those present only when not seated; alice in seat 0, for
        // instance, passes null here and enter skips it.
        Game game = enter(code, new Player(seat0), new Player(seat1), self.equals(seat0) || self.equals(seat1) ? null : self);
        Rules rules = new Rules(9);
        rules.setTimeSystem(1);
        rules.setMainTime(600);
        Packet board = new Packet((short) 0x4405);
        board.writeShort((short) code);
        // The first board, in the same command layout move uses: node 1 made under node 0, the
        // rules property (9 board, time system 1, 600 main time) put on node 1, node 1 made
        // current; await(15) then waits until the window opens.
        SessionTest.command(board, 0, 0).writeInt(1);
        BoardState.writeProperty(new NodeProperty(0, rules), SessionTest.command(board, 2, 1));
        SessionTest.command(board, 1, 1);
        net.peer.send(board);
        net.await(15);
        return game;
    }

    /** The listed game comes (event 38), the user joins it and the server names who is in it (nulls left out). */
    Game enter(int code, Player... present) throws Exception {
        // The Game comes as the extra of event 38; the test listener must be added before join so
        // later await calls see the game's events.
        Game game = (Game) net.await(38).extra;
        game.addListener(net.listener);
        game.join();
        // The client's join frame is read off before the server answers with the same type naming
        // who is present.
        read(0x4403);
        Packet watchers = new Packet((short) 0x4403);
        watchers.writeShort((short) code);
        for (Player p : present)
            if (p != null)
                p.write(watchers);
        net.peer.send(watchers);
        net.await(8);
        return game;
    }

    /** The window the Dispatcher opened for the game at its first board. */
    GameWindow open(Game game) throws Exception {
        GameWindow[] w = {null};
        // The Dispatcher opens the window on its own, so this polls up to 100 times 50 ms apart,
        // matching the GameWindow by identity with the Game.
        for (int i = 0; i < 100 && w[0] == null; i++) {
            edt(() -> {
                for (Window f : windows(Window.class))
                    for (GameWindow g : find(f, GameWindow.class))
                        if (g.game == game)
                            w[0] = g;
            });
            Thread.sleep(w[0] == null ? 50 : 0);
        }
        assertNotNull(w[0]);
        return w[0];
    }

    /** The server sends a board change of game 3: node id under parent with the properties, made current. */
    void move(int code, int parent, int id, NodeProperty... props) throws Exception {
        Packet update = new Packet((short) 0x4406);
        update.writeShort((short) code);
        // Node id is made under parent, every property is put on id, then id is made current;
        // await(21) holds until the client has applied it.
        SessionTest.command(update, 0, parent).writeInt(id);
        for (NodeProperty p : props)
            BoardState.writeProperty(p, SessionTest.command(update, 2, id));
        SessionTest.command(update, 1, id);
        net.peer.send(update);
        net.await(21);
    }

    /** The next client frame of the type (SessionTest.Peer.read). */
    LittleEndianReader read(int type) throws Exception {
        return net.peer.read(type);
    }

    /**
     * After the game code, each value is written by its boxed type; anything not Integer, Boolean,
     * Byte or Short is cast to String.
     */
    void send(int code, int type, Object... values) throws Exception {
        Packet p = new Packet((short) type);
        p.writeShort((short) code);
        for (Object v : values)
            if (v instanceof Integer)
                p.writeInt((Integer) v);
            else if (v instanceof Boolean)
                p.writeBoolean((Boolean) v);
            else if (v instanceof Byte)
                p.writeByte((Byte) v);
            else if (v instanceof Short)
                p.writeShort((Short) v);
            else
                p.write((String) v);
        net.peer.send(p);
    }

    /** A click on a board point, as the mouse gives it. */
    static void click(GameWindow w, int x, int y) throws Exception {
        edt(() -> EditorWindowTest.click(w, x, y, 0));
    }

    /** Presses the button, on the event thread unless already on it. */
    static void press(Window w, String label) throws Exception {
        // Called inside an edt block, as in the last test, it clicks directly; every button whose
        // action command or text matches is clicked, so two matches mean two clicks.
        if (javax.swing.SwingUtilities.isEventDispatchThread()) {
            for (AbstractButton b : find(w, AbstractButton.class))
                if (label.equals(b.getActionCommand()) || label.equals(b.getText()))
                    b.doClick();
            return;
        }
        edt(() -> {
            for (AbstractButton b : find(w, AbstractButton.class))
                if (label.equals(b.getActionCommand()) || label.equals(b.getText()))
                    b.doClick();
        });
    }

    /** The message window (MessageDialog3) showing the text, once it is open. */
    static Window dialog(String text) throws Exception {
        // Polls up to 100 times 50 ms apart for a MessageDialog3 with any text component
        // containing the text, then fails with an AssertionError.
        for (int i = 0; i < 100; i++) {
            Window[] found = {null};
            edt(() -> {
                for (MessageDialog3 d : windows(MessageDialog3.class))
                    for (javax.swing.text.JTextComponent t : find(d, javax.swing.text.JTextComponent.class))
                        if (t.getText().contains(text))
                            found[0] = d;
            });
            if (found[0] != null)
                return found[0];
            Thread.sleep(50);
        }
        throw new AssertionError("no message " + text);
    }

    @Test
    void aMoveIsPlayedAndTheClockRunsUntilTheScoreIsAcceptedAndShown() throws Exception {
        login("alice");
        Game game = join(3, 4, 0, "alice", "bob");
        GameWindow w = open(game);
        click(w, 2, 3);
        // A click at (2, 3) goes out as this frame: game code 3, then x and y as single bytes.
        LittleEndianReader played = read(0x4427);
        assertEquals(3, played.readShort());
        assertEquals(2, played.readByte());
        assertEquals(3, played.readByte());
        // The following 0x1F frame is read off unchecked so later reads start after it.
        read(0x1F);
        move(3, 1, 2, new NodeProperty(14, 0, BoardPoint.at(2, 3)));
        // After the server echoes the move and sends this frame, clock 1 runs and clock 0 is
        // stopped, since the move was color 0's.
        send(3, 0x440A, 599000, true, false);
        net.await(17);
        edt(() -> {
            assertEquals(0, w.boardState.getColor(BoardPoint.at(2, 3)));
            assertTrue(w.boardState.getClock(1).running);
            assertFalse(w.boardState.getClock(0).running);
        });
        // Both pass, alice last: the scoring begins on bob's turn, and alice may accept it too.
        move(3, 2, 3, new NodeProperty(14, 1, BoardPoint.INVALID));
        move(3, 3, 4, new NodeProperty(14, 0, BoardPoint.INVALID), new NodeProperty(34, 0, new int[] {4}),
            new NodeProperty(34, 1, new int[] {13}));
        edt(() -> {
            assertEquals(Messages.getString(348), w.boardPanel.passButton.getText());
            assertTrue(w.boardPanel.passButton.isEnabled());
        });
        edt(() -> w.boardPanel.passButton.doClick());
        // The pass button's click sends this frame carrying the game code.
        assertEquals(3, read(0x4408).readShort());
        Packet result = new Packet((short) 0x440B);
        result.writeShort((short) 3);
        // Fourteen ints, 8 at index 0 and 26 at index 7, the rest zero; after event 18 exactly one
        // ScoreDialog must be open.
        for (int i = 0; i < 14; i++)
            result.writeInt(i == 0 ? 8 : i == 7 ? 26 : 0);
        net.peer.send(result);
        net.await(18);
        edt(() -> {
            assertEquals(1, windows(ScoreDialog.class).size());
            w.optionsItem.doClick();
            assertEquals(1, windows(GameInfoDialog.class).size());
        });
    }

    @Test
    void treeEditsComeBackInTheLayoutTheyWentOut() throws Exception {
        login("alice");
        // alice joins a game of bob and carol, so she only watches it.
        BoardState board = join(3, 4, 0, "bob", "carol").board;
        NodeProperty[] props = { new NodeProperty(17, 0, BoardPoint.at(3, 3)), new NodeProperty(19, BoardPoint.at(0, 8), "A"),
                new NodeProperty(24, "note"), new NodeProperty(18, 1, 5, 30.5), new NodeProperty(25, 1, -2.5),
                new NodeProperty(34, 0, new int[] { 4, -1 }) };
        // One batch holds a new child of the current node and six properties of differing value
        // shapes, all sent as a single frame by flush.
        PendingBuffer batch = board.newBatch();
        batch.addChild(board.tree.current, true);
        for (NodeProperty prop : props)
            batch.addProperty(prop);
        batch.flush();
        LittleEndianReader edit = read(0x4406);
        Packet echo = new Packet((short) 0x4406);
        // The client's frame goes back unchanged, so reading it must rebuild the very node that
        // was sent.
        while (edit.remaining() > 0)
            echo.writeByte(edit.readByte());
        net.peer.send(echo);
        net.await(21);
        GameNode made = board.tree.current;
        // The rebuilt node must be current, be the one nodeAt(-1) gives and carry every property
        // sent.
        assertSame(board.nodeAt(-1), made);
        for (NodeProperty prop : props)
            assertTrue(made.hasProperty(prop), prop.toString());
    }

    @Test
    void aFinishedGameOpensInTheEditorAndSavesToAFileThatReopens(@TempDir File dir) throws Exception {
        login("alice");
        GameWindow w = open(join(3, 4, 0, "bob", "carol"));
        move(3, 1, 2, new NodeProperty(14, 0, BoardPoint.at(2, 3)), new NodeProperty(25, 1, 1.0));
        // Item 496 opens a GameEditor in a DocumentFrame; waitFor polls until one is found.
        edt(() -> EditorWindowTest.item(w, Messages.getString(496)).doClick());
        GameEditor editor = ConnectedWindowsTest.waitFor(() -> windows(DocumentFrame.class).stream()
            .flatMap(f -> find(f, GameEditor.class).stream()).findFirst().orElse(null));
        // The editor's root holds the rules, as a file's does.
        edt(() -> assertNotNull(editor.tree.root.getProperty(0)));
        File file = new File(dir, "game.sgf");
        // invokeLater rather than edt, so the test thread stays free for choose to pick the file
        // in the chooser the save item opens.
        javax.swing.SwingUtilities.invokeLater(() -> EditorWindowTest.item(w, Messages.getString(538)).doClick());
        ConnectedWindowsTest.choose(file);
        ConnectedWindowsTest.waitFor(() -> file.length() > 0);
        // Reopening the saved file must give the move at (2, 3) as the root's first child.
        DocumentFrame reopened = ConnectedWindowsTest.edt(() -> WelcomeFrame.loadFile(file, null));
        edt(() -> assertEquals(BoardPoint.at(2, 3), find(reopened, GameEditor.class).get(0).tree.root.getChild(0).getProperty(14).getPoint()));
    }

    @Test
    void anUndoAskedByTheOpponentIsAnsweredFromItsPrompt() throws Exception {
        login("alice");
        Game game = join(3, 4, 0, "alice", "bob");
        open(game);
        // The server's request carries only the game code; event 19 shows the prompt naming bob,
        // and answering with item 16 sends the reply frame with code 3.
        send(3, 0x440E);
        net.await(19);
        press(dialog(Messages.formatObject(530, "bob")), Messages.getString(16));
        assertEquals(3, read(0x440F).readShort());
    }

    @Test
    void resigningSendsTheSeatAndTheWindowClosesWhenTheServerLetsTheUserOut() throws Exception {
        login("alice");
        Game game = join(3, 4, 0, "alice", "bob");
        GameWindow w = open(game);
        // Resigning is confirmed in a second dialog; the frame then carries code 3 and seat byte
        // 0, alice's seat.
        press(windows(DocumentFrame.class).get(0), Messages.getString(485));
        press(dialog(Messages.getString(486)), Messages.getString(453));
        LittleEndianReader resign = read(0x4410);
        assertEquals(3, resign.readShort());
        assertEquals(0, resign.readByte());
        // When the server names alice as gone from game 3, event 9 comes and every DocumentFrame
        // must be closed.
        Packet out = new Packet((short) 0x4404);
        out.writeShort((short) 3);
        out.writeName("alice");
        net.peer.send(out);
        net.await(9);
        edt(() -> assertTrue(windows(DocumentFrame.class).isEmpty()));
    }

    @Test
    void aChallengeIsAnsweredWithTheChallengersSettings() throws Exception {
        login("bob");
        // Game 5 is listed with alice in all three Player entries and a text field at the end;
        // enter then names bob as present.
        Packet games = new Packet((short) 0x4304);
        games.writeShort((short) 7);
        games.writeShort((short) 5);
        games.writeByte((byte) 4);
        for (int i = 0; i < 3; i++)
            new Player("alice").write(games);
        games.writeByte((byte) 19);
        games.writeByte((byte) -1);
        games.writeShort((short) 13);
        games.writeInt(0);
        games.writeInt(0);
        games.writeBoolean(false);
        games.writeString("friendly");
        net.peer.send(games);
        enter(5, new Player("bob"));
        GameSettings offered = new GameSettings();
        offered.setTimeSystem(2);
        offered.setMainTime(1200);
        offered.setByoYomiTime(30);
        offered.setByoYomiPeriods(5);
        offered.gameType = 4;
        Packet challenge = new Packet((short) 0x4400);
        challenge.writeShort((short) 5);
        new Player("alice").write(challenge);
        new Player("bob").write(challenge);
        offered.write(challenge);
        net.peer.send(challenge);
        // The challenge with alice's settings opens a GameSettingsDialog; accepting it with item
        // 16 must send those settings back: main time 1200 and 5 periods.
        net.await(12);
        edt(() -> press(windows(GameSettingsDialog.class).get(0), Messages.getString(16)));
        LittleEndianReader proposal = read(0x4400);
        assertEquals(5, proposal.readShort());
        assertEquals("alice", new Player(proposal).name);
        assertEquals("bob", new Player(proposal).name);
        assertEquals(4, proposal.readByte());
        // A byte between the game type and the rules is skipped unchecked.
        proposal.readByte();
        Rules sent = new Rules();
        BoardState.readRules(sent, proposal);
        assertEquals(1200, sent.getMainTime());
        assertEquals(5, sent.getByoYomiPeriods());
    }

    @Test
    void twoOwnGamesShareTabsThatLightUpOnTheUsersTurnAndCloseWithTheirGame() throws Exception {
        login("alice");
        // alice sits in seat 1 of both games, so both open in one GameTabsDialog with two tabs.
        open(join(3, 3, 0, "bob", "alice"));
        open(join(4, 3, 0, "carol", "alice"));
        javax.swing.JTabbedPane pane = find(windows(GameTabsDialog.class).get(0), javax.swing.JTabbedPane.class).get(0);
        edt(() -> assertEquals(2, pane.getTabCount()));
        // After color 0 moves in game 3, only its tab (index 0) takes the selTextBg color set in
        // setUp.
        move(3, 1, 2, new NodeProperty(14, 0, BoardPoint.at(4, 4)));
        edt(() -> {
            assertEquals(javax.swing.UIManager.getColor("org.igoweb.selTextBg"), pane.getBackgroundAt(0));
            assertNotEquals(javax.swing.UIManager.getColor("org.igoweb.selTextBg"), pane.getBackgroundAt(1));
        });
        // The server naming alice as out of game 4 removes that game's tab, leaving one.
        Packet out = new Packet((short) 0x4404);
        out.writeShort((short) 4);
        out.writeName("alice");
        net.peer.send(out);
        net.await(9);
        edt(() -> assertEquals(1, pane.getTabCount()));
    }

    @Test
    void aSetupGameReplaysAtTheSpeedPickedAndStopsAtItsEnd() throws Exception {
        login("alice");
        // With flag 0x2000000 the window is a ReplayPanel.
        GameWindow w = open(join(3, 4, 0x2000000, "bob", "carol"));
        assertTrue(w instanceof ReplayPanel);
        // The 60000 sent here becomes the slider's maximum; the 0x444B frame with 100 and 5000
        // then moves the slider to at least 5000.
        send(3, 0x4449, 60000);
        net.await(36);
        Packet clock = new Packet((short) 0x444B);
        clock.writeShort((short) 3);
        clock.writeShort((short) 100);
        clock.writeInt(5000);
        net.peer.send(clock);
        net.await(35);
        edt(() -> {
            javax.swing.JSlider slider = find(w, javax.swing.JSlider.class).get(0);
            assertEquals(60000, slider.getMaximum());
            assertTrue(slider.getValue() >= 5000);
            for (JButton b : find(w, JButton.class))
                if (Messages.getString(647).equals(b.getToolTipText()))
                    b.doClick();
        });
        // The button with tooltip 647 answers with a 0x444B frame of 200 and -1.
        LittleEndianReader faster = read(0x444B);
        assertEquals(3, faster.readShort());
        assertEquals(200, faster.readShort());
        assertEquals(-1, faster.readInt());
        // The frame that ends the replay brings event 34 and the message 645.
        send(3, 0x4448);
        net.await(34);
        dialog(Messages.getString(645));
    }

    @Test
    void aLectureQuestionIsPickedFromThePaneAndSentAsANote() throws Exception {
        login("alice");
        GameWindow w = open(join(3, 2, 0, "bob", "alice"));
        // The server sets the mode to 2 (event 28), then a question arrives (event 32).
        Packet mode = new Packet((short) 0x4434);
        mode.writeShort((short) 3);
        mode.writeByte((byte) 2);
        net.peer.send(mode);
        net.await(28);
        send(3, 0x4436, "why not the corner");
        net.await(32);
        edt(() -> {
            ((Window) w.getTopLevelAncestor()).validate();
            ChatPanel2 pane = find(w, ChatPanel2.class).get(0);
            // A double click (count 2) at (3, 3) picks the question, and the client sends it back
            // as a note starting with its text.
            pane.textPane.dispatchEvent(new MouseEvent(pane.textPane, MouseEvent.MOUSE_CLICKED, 0, 0, 3, 3, 2, false));
        });
        LittleEndianReader note = read(0x443F);
        assertEquals(3, note.readShort());
        assertTrue(note.readRemainingString().startsWith("why not the corner"));
    }

    @Test
    void oneUsersVoiceReachesASecondUsersSpeakerThroughTheGame(@TempDir File dir) throws Exception {
        File in = new File(dir, "in.wav"), out = new File(dir, "out.wav");
        // A two-second clip at 8 kHz; the sound.in and sound.out properties point the client's
        // input and output at these files.
        byte[] pcm = writeVoice(in, 16000);
        System.setProperty("sound.in", in.getPath());
        System.setProperty("sound.out", out.getPath());
        login("alice");
        // level1 2 makes alice, in seat 1, a teacher who may speak; ticking the AnalysisPanel's
        // checkbox starts sending.
        GameWindow speaker = open(join(3, 2, 0, "bob", "alice", 2));
        edt(() -> find(find(speaker, AnalysisPanel.class).get(0), JCheckBox.class).get(0).doClick());
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // Five voice frames are joined after each one's game code; two 0xFF bytes follow them in
        // the stream bob will hear.
        for (int packet = 0; packet < 5; packet++) {
            LittleEndianReader chunk = read(0x4442);
            chunk.readShort();
            while (chunk.remaining() > 0)
                stream.write(chunk.readByte());
        }
        stream.write(0xFF);
        stream.write(0xFF);
        SessionTest listener = new SessionTest();
        try {
            // From here the helpers speak for bob on a second peer; the swap back lets the test
            // serve the audio channel on the listener's socket.
            SessionTest speakerSide = swap(listener);
            login("bob");
            open(join(3, 2, 0, "bob", "alice", 2));
            // Announcing channel 77 makes bob's client connect to the listener socket; it must
            // send byte 5 and then 77 as a little-endian int, and gets 3 and the voice bytes back.
            send(3, 0x443D, 77);
            swap(speakerSide);
            listener.peer.server.setSoTimeout(10000);
            try (Socket channel = listener.peer.server.accept()) {
                InputStream request = channel.getInputStream();
                assertEquals(5, request.read());
                assertEquals(77, request.read() | request.read() << 8 | request.read() << 16 | request.read() << 24);
                channel.getOutputStream().write(3);
                channel.getOutputStream().write(stream.toByteArray());
                channel.getOutputStream().flush();
                // Waits up to 10 s until out.wav holds its 44-byte header plus nine tenths of the
                // sent samples.
                for (int i = 0; i < 100 && out.length() < 44 + pcm.length * 9 / 10; i++)
                    Thread.sleep(100);
            }
        } finally {
            listener.close();
        }
        try (AudioInputStream heard = AudioSystem.getAudioInputStream(out)) {
            byte[] got = heard.readAllBytes();
            // The heard audio must be at least nine tenths as long as the sent samples, with an
            // RMS above 0.3 of theirs.
            assertTrue(got.length >= pcm.length * 9 / 10, got.length + " bytes");
            assertTrue(rms(got) > 0.3 * rms(pcm), rms(got) + " against " + rms(pcm));
        }
    }

    /** Lets the helpers talk to another user's peer; gives back the one they talked to. */
    SessionTest swap(SessionTest other) {
        SessionTest was = net;
        net = other;
        return was;
    }

    /** Writes a voice-like 8 kHz clip as a WAV file for the stand-in microphone; gives its samples. */
    static byte[] writeVoice(File wav, int samples) throws Exception {
        float[] voice = AnalyzerTest.voice(samples);
        // Each sample goes into two bytes, low byte first, as 16-bit signed little-endian mono at
        // 8 kHz, so 16000 samples make 32000 bytes.
        byte[] pcm = new byte[voice.length * 2];
        for (int i = 0; i < voice.length; i++) {
            pcm[2 * i] = (byte) (int) voice[i];
            pcm[2 * i + 1] = (byte) ((int) voice[i] >> 8);
        }
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), new AudioFormat(8000, 16, 1, true, false),
            voice.length), AudioFileFormat.Type.WAVE, wav);
        return pcm;
    }

    static double rms(byte[] pcm) {
        double sum = 0;
        for (int i = 0; i + 1 < pcm.length; i += 2) {
            // The low byte is masked to 0..255 and the high byte keeps its sign, so bytes 0x00,
            // 0xFF read as -256; a trailing odd byte is skipped.
            int v = (pcm[i] & 0xFF) | pcm[i + 1] << 8;
            sum += (double) v * v;
        }
        return Math.sqrt(sum / (pcm.length / 2));
    }

    /** Types into a row of the rules editor (rows are label, input pairs). */
    static void type(RulesEditorBase editor, int row, String text) {
        ((PromptField) editor.getComponent(2 * row + 1)).setText(text);
    }

    @Test
    void aChallengeGoesOutWithTheSettingsTypedAndABadTimeIsRefused() throws Exception {
        login("alice");
        // Item 430 in the main window opens the settings dialog; index 2 of the combo at component
        // 9 picks time system 2.
        press(windows(MainFrame.class).get(0), Messages.getString(430));
        GameSettingsDialog[] dialog = {null};
        edt(() -> {
            dialog[0] = windows(GameSettingsDialog.class).get(0);
            RulesEditorBase rules = find(dialog[0], RulesEditorBase.class).get(0);
            ((JComboBox) rules.getComponent(9)).setSelectedIndex(2);
            type(rules, 5, "10:xx");
            type(rules, 6, "0:30");
            type(rules, 7, "5");
            // With row 5 unreadable the first press must send nothing; the second press sends
            // 1:10:00, which is 70 × 60 = 4200 seconds.
            press(dialog[0], Messages.getString(16));
            type(rules, 5, "1:10:00");
            press(dialog[0], Messages.getString(16));
        });
        // The frame carries room 7 and two shorts left unchecked before the rules; afterwards the
        // dialog's title is string 541.
        LittleEndianReader request = read(17157);
        assertEquals(7, request.readShort());
        request.readShort();
        request.readShort();
        Rules sent = new Rules();
        BoardState.readRules(sent, request);
        assertEquals(2, sent.timeSystem);
        assertEquals(4200, sent.getMainTime());
        assertEquals(30, sent.getByoYomiTime());
        assertEquals(5, sent.getByoYomiPeriods());
        assertEquals(Messages.getString(541), dialog[0].getTitle());
    }

}
