package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JTextArea;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The connected windows' jobs, each driven the way the program joins them: a Dispatcher as the
 * start window makes it, its windows' own controls, and a loopback peer speaking the server's side
 * of the wire (SessionTest.Peer). Needs a display.
 */
class ConnectedWindowsTest {
	/** A frame kept displayable so that closing the last window does not end the test run. */
	static final javax.swing.JFrame keeper = new javax.swing.JFrame();

	@BeforeAll
	static void setUp() throws Exception {
		Messages.load("unnamed/strings");
		Settings.initBackend("test", ConnectedWindowsTest.class);
		SwingUtilities.invokeAndWait(() -> {
			keeper.pack();
			UIManager.put("org.igoweb.fontH", 16);
			for (String key : new String[] { "stdBg", "inputBg", "outputBg", "selTextBg", "activeBg", "highlightBg" })
				UIManager.put("org.igoweb." + key, UIManager.getColor("TextField.background"));
		});
	}

	@org.junit.jupiter.api.AfterAll
	static void dropSettings() throws Exception {
		java.util.prefs.Preferences.userNodeForPackage(ConnectedWindowsTest.class).removeNode();
	}

	/**
	 * One user: the Dispatcher and its session, logged in to the stand-in server, or to a loopback
	 * peer (for the jobs the stand-in server does not serve) whose frames the test reads and writes.
	 */
	final class User {
		final SessionTest.Peer peer;
		final Dispatcher dispatcher;
		final ClientSession session;
		final MainFrame frame;

		/** Logs in to the stand-in server. */
		User(String name, String password) throws Exception {
			this(name, password, null);
			waitFor(() -> frame.isVisible());
		}

		private User(String name, String password, SessionTest.Peer peer) throws Exception {
			this.peer = peer;
			int port = peer == null ? server.port() : peer.server.getLocalPort();
			dispatcher = edt(() -> new Dispatcher(name, password, "Swing app", new SocketConnection("localhost", port)));
			session = Dispatcher.getContext(dispatcher);
			frame = dispatcher.window;
			users.add(this);
			session.addListener(event -> {
				if (event.index == 72)
					failures.add((Throwable) event.extra);
			});
		}

		/** Logs in to a loopback peer as a user with these flags and standing. */
		User(String name, String password, int flags, int level) throws Exception {
			this(name, password, new SessionTest.Peer());
			peer.accept(name);
			peer.socket.setSoTimeout(5000);
			LittleEndianReader login = expect(0);
			login.readInt();
			login.readInt();
			login.readInt();
			assertEquals(name, login.readName());
			assertEquals(password == null ? 0 : Player.hash(password), login.readLong());
			assertEquals(password == null, login.readBoolean());
			Packet ok = new Packet((short) 1);
			player(ok, name, flags, level);
			ok.writeShort((short) 0);
			ok.writeShort((short) 0);
			peer.send(ok);
			waitFor(() -> frame.isVisible());
		}

		/** Enters the stand-in server's room, Lobby, from the room list as the rooms menu opens it. */
		ChatRoomPanel enterLobby() throws Exception {
			return enterServerRoom(1);
		}

		/** Enters a room of the stand-in server (of type 0) from the room list's menu. */
		ChatRoomPanel enterServerRoom(int id) throws Exception {
			GameListWindow list = open(GameListWindow.class, () -> menuItem(frame, 492).doClick());
			run(() -> clickRow(list, Integer.valueOf(0)));
			GameRoom room = waitFor(() -> (GameRoom) KeyedEntity.find(session.connection, 3, (short) id));
			waitFor(() -> rowOf(list, room) >= 0);
			ListPane.SelectableList rows = edt(() -> first(list, ListPane.SelectableList.class));
			run(() -> popupRow(rows, room));
			assertTrue(edt(() -> rows.popupHandler.isVisible()));
			run(() -> menuItem(rows.popupHandler, Messages.getString(401)).doClick());
			ChatRoomPanel panel = waitFor(() -> (ChatRoomPanel) session.pendingRequests.get(room));
			run(() -> list.dispose());
			return panel;
		}

		/** The next frame of the given type the client sends, read past its type; others skipped. */
		LittleEndianReader expect(int type) throws IOException {
			for (;;) {
				LittleEndianReader frame = new LittleEndianReader(peer.in);
				if (frame.readShort() == (short) type)
					return frame;
			}
		}

		/** Enters room 7 from the room list, with the peer answering as a server. */
		ChatRoomPanel enterRoom(String... others) throws Exception {
			GameListWindow list = open(GameListWindow.class, () -> menuItem(frame, 492).doClick());
			run(() -> clickRow(list, Integer.valueOf(0)));
			assertEquals(0, expect(792).readByte());
			peer.send(SessionTest.lobby(0));
			GameRoom room = waitFor(() -> (GameRoom) KeyedEntity.find(session.connection, 3, (short) 7));
			waitFor(() -> rowOf(list, room) >= 0);
			// Open does nothing until a room is picked.
			assertFalse(edt(() -> button(list, 571).isEnabled()));
			run(() -> clickRow(list, room));
			run(() -> button(list, 571).doClick());
			LittleEndianReader enter = expect(0x4300);
			assertEquals(7, enter.readShort());
			Packet occupants = new Packet((short) 0x4300);
			occupants.writeShort((short) 7);
			new Player(enter).write(occupants);
			for (String other : others)
				player(occupants, other, 0x8, 0);
			peer.send(occupants);
			run(() -> list.dispose());
			return waitFor(() -> (ChatRoomPanel) session.pendingRequests.get(room));
		}
	}

	final List<User> users = new ArrayList<>();
	/** Failures in event handlers: uncaught on a thread, or reported by the session (event 72). */
	static final List<Throwable> failures = new java.util.concurrent.CopyOnWriteArrayList<>();

	/** The stand-in server, on a free port; its message of the day on the port the settings name. */
	StandInServer server;

	@BeforeEach
	void reset() throws Exception {
		server = new StandInServer(0, 2380, "alice");
		server.start();
		failures.clear();
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> failures.add(e));
		// Both server list panels open at login, as on a first start.
		Settings.setBoolean("Iy{jg!Rw0", true);
		Settings.setBoolean("Iy{jg!Rw1", true);
	}

	@AfterEach
	void close() throws Exception {
		try {
			// Quitting closes each main window and, with it, the windows it opened (a window whose
			// connection the server ended waits for its message to be closed).
			for (User user : users)
				run(() -> user.session.disconnect());
			for (User user : users)
				if (user.peer != null)
					user.peer.socket.close();
			for (long end = System.currentTimeMillis() + 2000; System.currentTimeMillis() < end
					&& edt(() -> users.stream().anyMatch(u -> u.frame.isDisplayable())); )
				Thread.sleep(20);
			run(() -> {
				for (Window window : Window.getWindows())
					if (window != keeper && window.isDisplayable())
						window.dispose();
			});
		} finally {
			for (User user : users)
				if (user.peer != null)
					user.peer.server.close();
			server.stop();
		}
		assertEquals(List.of(), failures);
	}

	/** A player record: name, flags, standing (level) and no playing rank. */
	static Packet player(Packet packet, String name, int flags, int level) {
		packet.writeName(name);
		packet.writeInt(flags);
		packet.writeByte((byte) level);
		packet.writeShort((short) 0);
		return packet;
	}

	static <T> T edt(Callable<T> body) throws Exception {
		if (SwingUtilities.isEventDispatchThread())
			return body.call();
		Object[] result = new Object[1];
		Throwable[] failure = new Throwable[1];
		SwingUtilities.invokeAndWait(() -> {
			try {
				result[0] = body.call();
			} catch (Throwable e) {
				failure[0] = e;
			}
		});
		if (failure[0] instanceof Error)
			throw (Error) failure[0];
		if (failure[0] != null)
			throw (Exception) failure[0];
		return (T) result[0];
	}

	interface Body {
		void run() throws Exception;
	}

	static void run(Body body) throws Exception {
		edt(() -> {
			body.run();
			return null;
		});
	}

	/** Polls on the event thread until the value is neither null nor false. */
	static <T> T waitFor(Callable<T> check) throws Exception {
		for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			T value = edt(check);
			if (value != null && !Boolean.FALSE.equals(value))
				return value;
		}
		List<String> shown = edt(() -> java.util.Arrays.stream(Window.getWindows()).filter(Window::isShowing).map(w -> w.getClass().getSimpleName() + ":" + text(w)).toList());
		throw new AssertionError("timed out; showing " + shown + "; failures " + failures);
	}

	/** Does something that opens a window of the given class, and returns that window. */
	static <T extends Window> T open(Class<T> type, Body action) throws Exception {
		List<Window> before = edt(() -> List.of(Window.getWindows()));
		run(action);
		return waitFor(() -> {
			for (Window window : Window.getWindows())
				if (type.isInstance(window) && window.isShowing() && !before.contains(window))
					return type.cast(window);
			return null;
		});
	}

	/** Waits for a window of the given class to show. */
	static <T extends Window> T showing(Class<T> type) throws Exception {
		return waitFor(() -> java.util.Arrays.stream(Window.getWindows()).filter(w -> type.isInstance(w) && w.isShowing()).map(type::cast).findFirst().orElse(null));
	}

	/** Waits for a message window whose text starts with the placeholder of string n. */
	static MessageDialog3 message(int n) throws Exception {
		return waitFor(() -> {
			for (Window window : Window.getWindows())
				if (window instanceof MessageDialog3 && window.isShowing() && text(window).contains("#" + n + " ")
						|| window instanceof MessageDialog3 && window.isShowing() && text(window).equals("#" + n))
					return (MessageDialog3) window;
			return null;
		});
	}

	static String text(Container container) {
		StringBuilder all = new StringBuilder();
		for (Component c : all(container, JTextArea.class))
			all.append(((JTextArea) c).getText());
		return all.toString();
	}

	static <T extends Component> List<T> all(Container container, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Component c : container.getComponents()) {
			if (type.isInstance(c))
				found.add(type.cast(c));
			if (c instanceof Container)
				found.addAll(all((Container) c, type));
		}
		return found;
	}

	static <T extends Component> T first(Container container, Class<T> type) {
		return all(container, type).get(0);
	}

	/** The button labelled with string n. */
	static AbstractButton button(Container container, int n) {
		for (AbstractButton b : all(container, AbstractButton.class))
			if (Messages.getString(n).equals(b.getText()))
				return b;
		throw new AssertionError("no button " + n);
	}

	/** The menu item labelled with string n, searched through the frame's menus. */
	static JMenuItem menuItem(javax.swing.JFrame frame, int n) {
		JMenuItem item = menuItem(frame.getJMenuBar(), Messages.getString(n));
		if (item == null)
			throw new AssertionError("no menu item " + n);
		return item;
	}

	/** An item before a menu of the same label (the help menu's first item is labelled as it). */
	static JMenuItem menuItem(MenuElement menu, String label) {
		JMenuItem found = null;
		for (MenuElement e : menu.getSubElements()) {
			JMenuItem inner = e instanceof JMenuItem && label.equals(((JMenuItem) e).getText()) ? (JMenuItem) e : null;
			if (inner == null || inner instanceof JMenu)
				inner = java.util.Optional.ofNullable(menuItem(e, label)).orElse(inner);
			if (inner != null && !(inner instanceof JMenu))
				return inner;
			if (found == null)
				found = inner;
		}
		return found;
	}

	static int rowOf(Container window, Object value) {
		JList list = first(window, JList.class);
		for (int i = 0; i < list.getModel().getSize(); i++)
			if (value.equals(list.getModel().getElementAt(i)))
				return i;
		return -1;
	}

	/** Moves the mouse onto a row and clicks it, as ListPane's list hears a click. */
	static void clickRow(Container window, Object value) {
		JList list = first(window, JList.class);
		int row = rowOf(window, value);
		list.ensureIndexIsVisible(row);
		Rectangle cell = list.getCellBounds(row, row);
		Point p = new Point(cell.x + 2, cell.y + cell.height / 2);
		for (int id : new int[] { MouseEvent.MOUSE_MOVED, MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED })
			list.dispatchEvent(new MouseEvent(list, id, System.currentTimeMillis(), id == MouseEvent.MOUSE_MOVED ? 0 : MouseEvent.BUTTON1_DOWN_MASK, p.x, p.y, 1, false, MouseEvent.BUTTON1));
	}

	/** Opens a list's popup menu on a row (null: below the rows), as a right click does. */
	static void popupRow(JList list, Object value) {
		int row = -1;
		for (int i = 0; i < list.getModel().getSize(); i++)
			if (list.getModel().getElementAt(i) == value)
				row = i;
		Rectangle cell = row < 0 ? new Rectangle(0, list.getHeight() - 3, 1, 1) : list.getCellBounds(row, row);
		Point p = new Point(cell.x + 2, cell.y + cell.height / 2);
		list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_MOVED, System.currentTimeMillis(), 0, p.x, p.y, 0, false));
		list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), MouseEvent.BUTTON3_DOWN_MASK, p.x, p.y, 1, true, MouseEvent.BUTTON3));
	}

	/** Selects the tab titled with string n. */
	static void tab(Container window, int n) {
		javax.swing.JTabbedPane tabs = first(window, javax.swing.JTabbedPane.class);
		tabs.setSelectedIndex(tabs.indexOfTab(Messages.getString(n)));
	}

	/** Picks the file in the file chooser that shows, once it shows. */
	static void choose(java.io.File file) throws Exception {
		javax.swing.JFileChooser chooser = waitFor(() -> java.util.Arrays.stream(Window.getWindows()).filter(w -> w.isShowing() && w instanceof javax.swing.JDialog)
				.flatMap(w -> all((Container) w, javax.swing.JFileChooser.class).stream()).findFirst().orElse(null));
		run(() -> {
			chooser.setSelectedFile(file);
			chooser.approveSelection();
		});
	}

	/** Types a line into a PromptField and presses Enter, as its Enter key handler does. */
	static void type(JTextComponent field, String text) {
		field.setText(text);
		PromptField.getEnterAction((PromptField) field).actionPerformed(new java.awt.event.ActionEvent(field, 1001, text));
	}

	static String log(Container panel) throws Exception {
		return edt(() -> {
			javax.swing.text.Document doc = first(panel, BaseWriter.class).document;
			return doc.getText(0, doc.getLength());
		});
	}

	/** A game record as lists carry it: code, room (rooms leave it out: -1), type, players, rules. */
	static Packet game(Packet p, int code, int room, String white, String black) {
		p.writeShort((short) code);
		if (room >= 0)
			p.writeShort((short) room);
		p.writeByte((byte) 2);
		player(p, white, 0x8, 0);
		player(p, black, 0x8, 0);
		player(p, white, 0x8, 0);
		p.writeByte((byte) 19);
		p.writeByte((byte) 0);
		p.writeShort((short) 13);
		p.writeInt(0);
		p.writeInt(42);
		p.writeBoolean(false);
		return p;
	}

	// ---------------------------------------------------------------------------------------- J1

	@Test
	void j1LogsInWithPasswordOrAsGuestAndRefusesABadName() throws Exception {
		LinkedBlockingQueue<String> commands = new LinkedBlockingQueue<>();
		LoginPanel panel = edt(() -> new LoginPanel(e -> commands.add(e.getActionCommand())));
		JTextComponent name = edt(() -> first(panel, PromptField.class));
		JTextComponent password = edt(() -> first(panel, javax.swing.JPasswordField.class));
		run(() -> {
			name.setText("al ice");
			button(panel, 16).doClick();
		});
		message(309);
		assertNull(commands.poll());
		run(() -> {
			name.setText("alice");
			password.setText("secret");
			button(panel, 16).doClick();
		});
		assertEquals("Login", commands.poll(5, TimeUnit.SECONDS));
		User alice = new User(panel.userName, panel.password);
		assertEquals("alice", alice.session.getSelf().name);
		User guest = new User("guest7", null);
		assertTrue(guest.session.getSelf().isGuest());
		// A second login under a name in use gets the server's refusal.
		run(() -> new Dispatcher("alice", "secret", "Swing app", new SocketConnection("localhost", server.port())));
		message(245);
	}

	// ---------------------------------------------------------------------------------------- J2

	@Test
	void j2MainWindowDocksAndUndocksItsPanelsAndQuits() throws Exception {
		User alice = new User("alice", "secret");
		MainFrame frame = alice.frame;
		List<TimedRefreshPanel> panels = edt(() -> all(frame.tabbedPane, TimedRefreshPanel.class));
		assertEquals(2, panels.size());
		// The administrator's menu is there for alice (level 5 on the stand-in server).
		assertNotNull(edt(() -> menuItem(frame.getJMenuBar(), Messages.getString(297))));
		// The window menu lists the main window.
		assertNotNull(edt(() -> menuItem(frame.getJMenuBar(), frame.getTitle())));
		// Undocking one of two tabs leaves both panels side by side without tabs.
		run(() -> panels.get(1).nextButton.doClick());
		assertEquals(List.of(panels.get(0), panels.get(1)), edt(() -> List.of(frame.getContentPane().getComponents())));
		// Docking again gathers them into tabs; the panel that leads cannot dock alone (its button
		// is off).
		assertFalse(edt(() -> panels.get(0).nextButton.isEnabled()));
		run(() -> panels.get(1).nextButton.doClick());
		assertEquals(frame.tabbedPane, edt(() -> frame.getContentPane().getComponent(0)));
		assertEquals(panels.get(1), edt(() -> frame.tabbedPane.getSelectedComponent()));
		// Closing one list panel unticks its menu item and keeps it closed next time.
		run(() -> panels.get(0).prevButton.doClick());
		assertFalse(edt(() -> ((javax.swing.JCheckBoxMenuItem) menuItem(frame, 650)).isSelected()));
		assertFalse(Settings.getBoolean("Iy{jg!Rw0", true));
		run(() -> menuItem(frame, 408).doClick());
		waitFor(() -> !frame.isDisplayable());
	}

	@Test
	void j2FileMenuPostsAGameFileToARoom(@org.junit.jupiter.api.io.TempDir java.io.File dir) throws Exception {
		java.io.File file = new java.io.File(dir, "game.sgf");
		java.nio.file.Files.writeString(file.toPath(), "(;GM[1]SZ[9]KM[5.5]HA[12];B[ee];W[cc])");
		User alice = new User("alice", "secret", 0x8, 0);
		alice.enterRoom();
		JMenu rooms = (JMenu) edt(() -> menuItem(alice.frame.getJMenuBar(), Messages.getString(532)));
		run(() -> rooms.setPopupMenuVisible(true));
		JMenuItem lobby = edt(() -> rooms.getItem(0));
		SwingUtilities.invokeLater(lobby::doClick);
		choose(file);
		// The room is asked for a game with the file's rules (a handicap above 9 dropped).
		LittleEndianReader request = alice.expect(0x4305);
		assertEquals(7, request.readShort());
		request.readShort();
		request.readByte();
		request.readByte();
		assertEquals(0, request.readByte());
		assertEquals(9, request.readByte());
		assertEquals(0, request.readByte());
	}

	// ---------------------------------------------------------------------------------------- J3

	@Test
	void j3RoomListOpensARoomFromItsMenu() throws Exception {
		User alice = new User("alice", "secret");
		ChatRoomPanel panel = alice.enterLobby();
		assertEquals("Lobby", panel.getTitle());
		assertTrue(edt(() -> SwingUtilities.isDescendingFrom(panel, alice.frame)));
	}

	// ---------------------------------------------------------------------------------------- J4

	@Test
	void j4ChatsInARoomAndLeavesIt() throws Exception {
		User alice = new User("alice", "secret"), bob = new User("bob", "secret");
		ChatRoomPanel hers = alice.enterLobby(), his = bob.enterLobby();
		PromptField input = edt(() -> first(hers, PromptField.class));
		// An empty line sends nothing.
		run(() -> type(input, ""));
		run(() -> type(input, "hello all"));
		waitFor(() -> log(his).contains("alice: hello all"));
		assertFalse(log(his).contains("alice: \n"));
		run(() -> type(first(his, PromptField.class), "hi alice"));
		waitFor(() -> log(hers).contains("bob: hi alice"));
		run(() -> his.prevButton.doClick());
		waitFor(() -> !SwingUtilities.isDescendingFrom(his, bob.frame));
		waitFor(() -> rowOf(hers.playerList, new Player("bob")) < 0);
	}

	// ---------------------------------------------------------------------------------------- J5

	@Test
	void j5PlayerListMenuOpensChatAndProfileAndSorts() throws Exception {
		User alice = new User("alice", "secret"), bob = new User("bob", "secret");
		ChatRoomPanel room = alice.enterLobby();
		bob.enterLobby();
		JList list = edt(() -> room.playerList.list);
		ContextMenu menu = ChannelPopupMenu.getMenu(room.playerList);
		Player him = waitFor(() -> {
			for (int i = 0; i < list.getModel().getSize(); i++)
				if ("bob".equals(((Player) list.getModel().getElementAt(i)).name))
					return (Player) list.getModel().getElementAt(i);
			return null;
		});
		// On oneself the chat item is off.
		run(() -> popupRow(list, alice.session.getSelf()));
		assertFalse(edt(() -> menuItem(menu, Messages.getString(522)).isEnabled()));
		run(() -> menu.setVisible(false));
		run(() -> popupRow(list, him));
		UserProfileDialog profile = open(UserProfileDialog.class, () -> menuItem(menu, Messages.getString(553)).doClick());
		assertTrue(profile.getTitle().contains("bob"));
		run(() -> popupRow(list, him));
		run(() -> menuItem(menu, Messages.getString(522)).doClick());
		ChatPanel chat = waitFor(() -> all(alice.frame.tabbedPane, ChatPanel.class).stream().findFirst().orElse(null));
		assertEquals(chat, edt(() -> alice.frame.tabbedPane.getSelectedComponent()));
		run(() -> alice.frame.tabbedPane.setSelectedComponent(room));
		run(() -> popupRow(list, him));
		run(() -> menuItem(menu, Messages.getString(517)).doClick());
		assertEquals(1, ((PinnedListModel) list.getModel()).getSeparatorIndex());
		// An administrator's item: removing the player's account, once confirmed, ends his session.
		run(() -> popupRow(list, him));
		run(() -> menuItem(menu, Messages.getString(457)).doClick());
		MessageDialog3 confirm = message(471);
		run(() -> confirm.getButton(0).doClick());
		message(264);
	}

	// ---------------------------------------------------------------------------------------- J6

	@Test
	void j6PrivateChatBetweenTwoPlayers() throws Exception {
		User alice = new User("alice", "secret"), bob = new User("bob", "secret");
		ChatRoomPanel room = bob.enterLobby();
		alice.enterLobby();
		JList list = edt(() -> room.playerList.list);
		Player her = waitFor(() -> {
			for (int i = 0; i < list.getModel().getSize(); i++)
				if ("alice".equals(((Player) list.getModel().getElementAt(i)).name))
					return (Player) list.getModel().getElementAt(i);
			return null;
		});
		run(() -> popupRow(list, her));
		run(() -> menuItem(ChannelPopupMenu.getMenu(room.playerList), Messages.getString(522)).doClick());
		ChatPanel his = waitFor(() -> all(bob.frame.tabbedPane, ChatPanel.class).stream().findFirst().orElse(null));
		run(() -> type(first(his, PromptField.class), "hello alice"));
		ChatPanel hers = waitFor(() -> all(alice.frame.tabbedPane, ChatPanel.class).stream().findFirst().orElse(null));
		waitFor(() -> log(hers).contains("bob: hello alice"));
		PromptField input = edt(() -> first(hers, PromptField.class));
		// An empty line sends nothing.
		run(() -> type(input, ""));
		run(() -> type(input, "hi bob"));
		waitFor(() -> log(his).contains("alice: hi bob"));
		assertEquals(2, log(his).split("\n").length);
	}

	// ---------------------------------------------------------------------------------------- J7

	@Test
	void j7LooksUpAUser() throws Exception {
		User alice = new User("alice", "secret");
		new User("bob", "secret");
		InputDialog ask = open(InputDialog.class, () -> menuItem(alice.frame, 554).doClick());
		PromptField field = edt(() -> first(ask, PromptField.class));
		run(() -> {
			field.setText("no one");
			button(ask, 16).doClick();
		});
		message(309);
		UserProfileDialog profile = open(UserProfileDialog.class, () -> {
			field.setText("bob");
			button(ask, 16).doClick();
		});
		assertTrue(profile.getTitle().contains("bob"));
	}

	// ---------------------------------------------------------------------------------------- J8

	@Test
	void j8EditsOwnProfileAndLoadsItsRankGraph() throws Exception {
		User bob = new User("bob", "secret"), carol = new User("carol", "secret");
		UserProfileDialog dialog = open(UserProfileDialog.class, () -> menuItem(bob.frame, 360).doClick());
		// The editable fields are the full name and the e-mail address.
		PromptField email = edt(() -> all(dialog, PromptField.class).stream().filter(f -> f.isEditable()).toList().get(1));
		// The address is checked on OK: a bad one keeps the window open.
		run(() -> {
			email.setText("bob at home");
			button(dialog, 16).doClick();
		});
		message(308);
		run(() -> {
			email.setText("bob@example.org");
			button(dialog, 16).doClick();
		});
		waitFor(() -> !dialog.isDisplayable());
		// An administrator sets bob's rank anchor from a click on his score field.
		User alice = new User("alice", "secret");
		UserProfileDialog admin = open(UserProfileDialog.class, () -> alice.session.requestUser("bob"));
		PromptField score = edt(() -> all(admin, PromptField.class).stream().filter(f -> f.getColumns() == 5).findFirst().get());
		RankAnchorDialog anchor = open(RankAnchorDialog.class, () -> score.getMouseListeners()[score.getMouseListeners().length - 1]
				.mouseClicked(new MouseEvent(score, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false)));
		run(() -> {
			first(anchor, javax.swing.JCheckBox.class).setSelected(true);
			first(anchor, JList.class).setSelectedIndex(18);
			button(anchor, 16).doClick();
		});
		waitFor(() -> !anchor.isDisplayable());
		// Another user sees the saved address, and the graph tab asks for its data and draws it at
		// the rank set (18 down the list: 1 kyu, rank 30).
		UserProfileDialog seen = open(UserProfileDialog.class, () -> carol.session.requestUser("bob"));
		assertTrue(edt(() -> all(seen, PromptField.class).stream().anyMatch(f -> f.getText().equals("bob@example.org"))));
		ChartPanel graph = edt(() -> first(seen, ChartPanel.class));
		run(() -> tab(seen, 466));
		short[] drawn = waitFor(() -> {
			java.lang.reflect.Field values = ChartPanel.class.getDeclaredField("values");
			values.setAccessible(true);
			return (short[]) values.get(graph);
		});
		assertEquals(30, drawn[drawn.length - 1] / 100 + 31);
	}

	@Test
	void j8GameInTheProfilesHistoryOpensFromTheArchiveItem() throws Exception {
		User alice = new User("alice", "secret"), bob = new User("bob", "secret");
		// Alice offers a game, bob takes it with her settings, she agrees, and then resigns.
		play(alice.enterLobby(), bob.enterLobby(), 4);
		GameWindow board = boards(alice, 1).get(0);
		run(() -> button(SwingUtilities.getWindowAncestor(board), 485).doClick());
		MessageDialog3 sure = message(486);
		run(() -> button(sure, 453).doClick());
		// Bob opens the game from alice's history.
		UserProfileDialog profile = open(UserProfileDialog.class, () -> bob.session.requestUser("alice"));
		run(() -> tab(profile, 385));
		ListPane.SelectableList history = edt(() -> all(profile, ListPane.SelectableList.class).get(0));
		Object record = waitFor(() -> history.getModel().getSize() == 1 ? history.getModel().getElementAt(0) : null);
		run(() -> popupRow(history, record));
		DocumentFrame editor = open(DocumentFrame.class, () -> menuItem(history.popupHandler, Messages.getString(337)).doClick());
		assertEquals("bob", edt(() -> first(editor, GameEditor.class).tree.root.findProperty(2, 0).getText()));
	}

	/**
	 * Offers a game of the type from the room's new-game button (the type box lists each type by
	 * string 210 + type).
	 */
	static GameSettingsDialog offer(ChatRoomPanel room, int type) throws Exception {
		GameSettingsDialog dialog = open(GameSettingsDialog.class, () -> button(room, 430).doClick());
		run(() -> {
			all(dialog, javax.swing.JComboBox.class).stream()
					.filter(b -> ((javax.swing.DefaultComboBoxModel) b.getModel()).getIndexOf(Messages.getString(212)) >= 0)
					.findFirst().get().setSelectedItem(Messages.getString(210 + type));
			button(dialog, 16).doClick();
		});
		return dialog;
	}

	/** The first game the room's game list shows, once it shows one. */
	static Object firstGame(ChatRoomPanel room) throws Exception {
		JList games = edt(() -> first(room, BoardMenu.class).list);
		return waitFor(() -> games.getModel().getSize() > 0 ? games.getModel().getElementAt(0) : null);
	}

	/** Joins the room's challenge from its game list and sends the settings offered back. */
	static void answer(ChatRoomPanel room) throws Exception {
		Object game = firstGame(room);
		GameSettingsDialog dialog = open(GameSettingsDialog.class, () -> clickRow(first(room, BoardMenu.class), game));
		run(() -> button(dialog, 16).doClick());
	}

	/** A game of the type offered from one room, answered from the other, started by its creator. */
	static void play(ChatRoomPanel creator, ChatRoomPanel joiner, int type) throws Exception {
		GameSettingsDialog dialog = offer(creator, type);
		answer(joiner);
		waitFor(() -> button(dialog, 16).isEnabled());
		run(() -> button(dialog, 16).doClick());
	}

	/** The user's game windows, once as many are open. */
	static List<GameWindow> boards(User user, int count) throws Exception {
		return waitFor(() -> {
			List<GameWindow> open = java.util.Arrays.stream(Window.getWindows()).filter(Window::isShowing)
					.flatMap(w -> all(w, GameWindow.class).stream()).filter(g -> g.session == user.session).toList();
			return open.size() == count ? open : null;
		});
	}

	/** The user leaves the game, its window closed and its prompts answered with the leave buttons. */
	static void leave(GameWindow board) throws Exception {
		DocumentFrame frame = edt(() -> (DocumentFrame) SwingUtilities.getWindowAncestor(board));
		run(() -> frame.requestClose());
		run(() -> button(message(367), 454).doClick());
		if (edt(() -> board.session.getSelf().equals(board.game.getOpponentColor())))
			run(() -> button(message(574), 57).doClick());
		waitFor(() -> !frame.isDisplayable());
	}

	// --------------------------------------------------------------------------------------- J11

	@Test
	void j11ACreatorPlaysBothColoursWithTheToolsAndGivesTheBoardToAWatcher() throws Exception {
		User alice = new User("alice", "secret"), bob = new User("bob", "secret");
		play(alice.enterLobby(), bob.enterLobby(), 0);
		GameWindow hers = boards(alice, 1).get(0), his = boards(bob, 1).get(0);
		waitFor(() -> hers.isOwner());
		run(() -> EditorWindowTest.click(hers, 2, 2, 0));
		waitFor(() -> his.boardState.getColor(BoardPoint.at(2, 2)) == 0);
		run(() -> EditorWindowTest.click(hers, 3, 3, 0));
		waitFor(() -> his.boardState.getColor(BoardPoint.at(3, 3)) == 1);
		// She gives him the board (392), and his stone reaches hers.
		run(() -> all(hers, JMenuBar.class).stream().map(bar -> menuItem(bar, Messages.formatObject(392, "bob")))
				.filter(item -> item != null).findFirst().get().doClick());
		waitFor(() -> his.isOwner() && !hers.isOwner());
		run(() -> EditorWindowTest.click(his, 4, 4, 0));
		waitFor(() -> hers.boardState.getColor(BoardPoint.at(4, 4)) == 0);
	}

	// --------------------------------------------------------------------------------------- J12

	@Test
	void j12TwoChallengersPickedPlayInTheTabsWindow() throws Exception {
		User alice = new User("alice", "secret"), bob = new User("bob", "secret"), carol = new User("carol", "secret");
		GameSettingsDialog dialog = offer(alice.enterLobby(), 3);
		answer(bob.enterLobby());
		answer(carol.enterLobby());
		// Both challengers are listed before the creator picks.
		waitFor(() -> all(dialog, javax.swing.JComboBox.class).stream()
				.anyMatch(b -> b.getItemCount() == 3 && b.getItemAt(0) instanceof Player));
		ItemSelectionDialog pick = open(ItemSelectionDialog.class, () -> button(dialog, 16).doClick());
		run(() -> button(pick, 16).doClick());
		GameWindow tab = boards(alice, 2).get(0);
		assertEquals(2, edt(() -> first(SwingUtilities.getWindowAncestor(tab), javax.swing.JTabbedPane.class).getTabCount()));
		boards(bob, 1);
		boards(carol, 1);
	}

	// --------------------------------------------------------------------------------------- J13

	@Test
	void j13ALeftGameReloadedFromTheRecentGamesButtonReplaysOnBothBoards() throws Exception {
		User alice = new User("alice", "secret"), bob = new User("bob", "secret");
		ChatRoomPanel hers = alice.enterLobby(), his = bob.enterLobby();
		play(hers, his, 4);
		GameWindow white = boards(alice, 1).get(0), black = boards(bob, 1).get(0);
		run(() -> EditorWindowTest.click(black, 2, 2, 0));
		waitFor(() -> white.tree.current.moveNumber == 1);
		run(() -> EditorWindowTest.click(white, 3, 3, 0));
		waitFor(() -> black.tree.current.moveNumber == 2);
		leave(black);
		leave(white);
		waitFor(() -> button(hers, 573).isEnabled());
		run(() -> button(hers, 573).doClick());
		RecentGamesMenu recent = waitFor(() -> java.util.Arrays.stream(Window.getWindows())
				.flatMap(w -> all(w, RecentGamesMenu.class).stream()).findFirst().orElse(null));
		run(() -> ((JMenuItem) recent.getComponent(0)).doClick());
		ReplayPanel replay = (ReplayPanel) boards(alice, 1).get(0);
		Object game = firstGame(his);
		run(() -> clickRow(first(his, BoardMenu.class), game));
		ReplayPanel watched = (ReplayPanel) boards(bob, 1).get(0);
		// The replay waits at the first node; playing it moves both boards to the last move.
		waitFor(() -> replay.tree.current.moveNumber == 0 && watched.tree.current.moveNumber == 0);
		run(() -> all(replay, javax.swing.JButton.class).stream()
				.filter(b -> Messages.getString(647).equals(b.getToolTipText())).findFirst().get().doClick());
		waitFor(() -> replay.tree.current.moveNumber == 2 && watched.tree.current.moveNumber == 2);
	}

	// --------------------------------------------------------------------------------------- J14

	@Test
	void j14LectureModeOpensThePaneForTheOpponentColour() throws Exception {
		User alice = new User("alice", "secret"), bob = new User("bob", "secret");
		// The administrator takes level 2 from the rank box of her own profile.
		UserProfileDialog profile = open(UserProfileDialog.class, () -> menuItem(alice.frame, 360).doClick());
		run(() -> {
			all(profile, javax.swing.JComboBox.class).stream().filter(b -> b.getItemCount() == 6).findFirst().get().setSelectedIndex(2);
			button(profile, 16).doClick();
		});
		waitFor(() -> alice.session.getSelf().getLevel() == 2);
		play(alice.enterLobby(), bob.enterLobby(), 2);
		GameWindow board = boards(alice, 1).get(0);
		run(() -> all(board, JMenuBar.class).stream().map(bar -> menuItem(bar, Messages.getString(594)))
				.filter(item -> item != null).findFirst().get().doClick());
		waitFor(() -> !all(board, ChatPanel2.class).isEmpty());
	}

	// --------------------------------------------------------------------------------------- J15

	@Test
	void j15ServerGameListJoinsAGame() throws Exception {
		User alice = new User("alice", "secret", 0x8, 0);
		TimedRefreshPanel panel = edt(() -> all(alice.frame.tabbedPane, TimedRefreshPanel.class).get(0));
		run(() -> alice.frame.tabbedPane.setSelectedComponent(panel));
		BoardMenu games = edt(() -> first(panel, BoardMenu.class));
		Packet list = new Packet((short) 0x4503);
		list.writeShort((short) 0);
		game(list, 3, 7, "bob", "carol");
		alice.peer.send(list);
		Game game = waitFor(() -> (Game) KeyedEntity.find(alice.session.connection, 4, (short) 3));
		waitFor(() -> rowOf(games, game) >= 0);
		// The menu opened below the rows has nothing to join.
		run(() -> popupRow(games.list, null));
		ContextMenu menu = (ContextMenu) games.list.popupHandler;
		assertFalse(edt(() -> menuItem(menu, Messages.getString(400)).isEnabled()));
		run(() -> menu.setVisible(false));
		run(() -> clickRow(games, game));
		LittleEndianReader join = alice.expect(0x4403);
		assertEquals(3, join.readShort());
		assertEquals("alice", new Player(join).name);
	}

	// --------------------------------------------------------------------------------------- J16

	@Test
	void j16PendingMessagesAreKeptOrCleared() throws Exception {
		User alice = new User("alice", "secret", 0x8, 0);
		// An empty list needs no window: the client answers at once.
		alice.peer.send(new Packet((short) 0x29));
		alice.expect(36);
		Packet pending = new Packet((short) 0x29);
		pending.writeName("bob");
		pending.writeLong(System.currentTimeMillis());
		pending.writeString("a message");
		PairListDialog dialog = open(PairListDialog.class, () -> alice.peer.send(pending));
		assertTrue(log(dialog).contains("a message"));
		run(() -> button(dialog, 586).doClick());
		assertTrue(edt(() -> menuItem(alice.frame, 592).isEnabled()));
		PairListDialog again = open(PairListDialog.class, () -> menuItem(alice.frame, 592).doClick());
		run(() -> button(again, 587).doClick());
		alice.expect(36);
		assertFalse(edt(() -> menuItem(alice.frame, 592).isEnabled()));
	}

	// --------------------------------------------------------------------------------------- J17

	@Test
	void j17ServerStatisticsShowOnTheirFirstData() throws Exception {
		User alice = new User("alice", "secret");
		// Asked twice, the window comes once.
		run(() -> menuItem(alice.frame, 502).doClick());
		run(() -> menuItem(alice.frame, 502).doClick());
		ServerStatsWindow window = showing(ServerStatsWindow.class);
		assertEquals(1, edt(() -> java.util.Arrays.stream(Window.getWindows()).filter(w -> w instanceof ServerStatsWindow && w.isDisplayable()).count()));
		// One user online: the first cell of the table.
		assertEquals("1", edt(() -> all(window.getContentPane(), javax.swing.JLabel.class).stream().filter(l -> l.getText().equals("1")).findFirst().get().getText()));
	}

	// --------------------------------------------------------------------------------------- J18

	@Test
	void j18MessageOfTheDayIsReadAndEditedByAModerator() throws Exception {
		User alice = new User("alice", "secret"), bob = new User("bob", "secret");
		LanguageDialog dialog = open(LanguageDialog.class, () -> menuItem(alice.frame, 417).doClick());
		run(() -> button(dialog, 352).doClick());
		run(() -> {
			first(dialog, LinkTextPane.class).setText("Tournament tonight");
			button(dialog, 16).doClick();
		});
		message(418);
		LanguageDialog plain = open(LanguageDialog.class, () -> menuItem(bob.frame, 417).doClick());
		waitFor(() -> first(plain, LinkTextPane.class).getText().equals("Tournament tonight"));
		// Only a moderator gets the edit button.
		assertThrows(AssertionError.class, () -> edt(() -> button(plain, 352)));
	}

	// --------------------------------------------------------------------------------------- J19

	@Test
	void j19PreferencesFromTheMainWindow() throws Exception {
		User alice = new User("alice", "secret");
		PreferencesDialog prefs = open(PreferencesDialog.class, () -> menuItem(alice.frame, 506).doClick());
		PromptField fontSize = edt(() -> all(prefs, PromptField.class).stream().filter(f -> f.getText().equals(Integer.toString(Settings.getInt("v.93.DUX", 12)))).findFirst().get());
		run(() -> {
			fontSize.setText("40");
			button(prefs, 16).doClick();
		});
		message(314);
		run(() -> {
			fontSize.setText("14");
			button(prefs, 16).doClick();
		});
		waitFor(() -> !prefs.isDisplayable());
		assertEquals(14, Settings.getInt("v.93.DUX", 12));
	}

	// --------------------------------------------------------------------------------------- J20

	@Test
	void j20UploadsAnAvatarThatOthersSee(@org.junit.jupiter.api.io.TempDir java.io.File dir) throws Exception {
		String userDir = System.getProperty("user.dir");
		User alice = new User("alice", "secret"), bob = new User("bob", "secret");
		java.io.File face = new java.io.File(dir, "face.jpg");
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(141, 200, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpeg", face);
		java.io.File big = new java.io.File(dir, "big.png");
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(300, 400, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", big);
		try {
			// Cancelling the file choice sends nothing.
			ImageLoaderDialog loader = open(ImageLoaderDialog.class, () -> menuItem(alice.frame, 580).doClick());
			run(() -> first(loader, javax.swing.JFileChooser.class).cancelSelection());
			assertFalse(loader.isDisplayable());
			for (java.io.File file : new java.io.File[] { big, face }) {
				ImageLoaderDialog chosen = open(ImageLoaderDialog.class, () -> menuItem(alice.frame, 580).doClick());
				run(() -> {
					javax.swing.JFileChooser chooser = first(chosen, javax.swing.JFileChooser.class);
					chooser.setSelectedFile(file);
					chooser.approveSelection();
				});
				// A picture of another size is scaled and shown first; the right size goes at once.
				if (file == big) {
					ImagePreviewDialog preview = showing(ImagePreviewDialog.class);
					run(() -> button(preview, 16).doClick());
				} else
					message(674);
			}
		} finally {
			System.setProperty("user.dir", userDir);
		}
		UserProfileDialog seen = open(UserProfileDialog.class, () -> bob.session.requestUser("alice"));
		ImagePanel avatar = edt(() -> first(seen, ImagePanel.class));
		waitFor(() -> avatar.image);
	}

	// --------------------------------------------------------------------------------------- J21

	@Test
	void j21RecentGamesMenuAndDatedList() throws Exception {
		User alice = new User("alice", "secret", 0x8, 0);
		long now = System.currentTimeMillis(), when = now - 86400000L;
		Packet time = new Packet((short) 0x44f);
		time.writeLong(now);
		alice.peer.send(time);
		Packet recent = new Packet((short) 0x44e);
		recent.writeBoolean(true);
		recent.writeLong(when);
		recent.writeName("bob");
		recent.writeByte((byte) 0);
		alice.peer.send(recent);
		JMenu menu = (JMenu) edt(() -> menuItem(alice.frame, 648));
		JMenuItem item = waitFor(() -> menu.getItemCount() == 1 ? menu.getItem(0) : null);
		assertTrue(edt(() -> item.getText().startsWith("bob")));
		// Opening a record needs a subscription: others get the page message.
		run(() -> item.doClick());
		message(638);
		DateRangePanel dated = open(DateRangePanel.class, () -> menuItem(alice.frame, 637).doClick());
		LittleEndianReader month = alice.expect(1102);
		long start = month.readLong();
		assertTrue(start <= when && when < month.readLong());
		Object entry = waitFor(() -> first(dated, JList.class).getModel().getSize() == 1 ? first(dated, JList.class).getModel().getElementAt(0) : null);
		run(() -> clickRow(dated, entry));
		assertEquals(when, alice.expect(1102).readLong());
		User carol = new User("carol", "secret", 0x8 | 0x4, 0);
		carol.peer.send(time);
		carol.peer.send(recent);
		JMenu carols = (JMenu) edt(() -> menuItem(carol.frame, 648));
		JMenuItem open = waitFor(() -> carols.getItemCount() == 1 ? carols.getItem(0) : null);
		run(() -> open.doClick());
		LittleEndianReader note = carol.expect(1093);
		assertEquals(when, note.readLong());
		assertEquals("bob", note.readName());
	}

	// --------------------------------------------------------------------------------------- J22

	@Test
	void j22LocalNameListKeepsAName() throws Exception {
		Settings.setObject(":|^fdYdu", new java.util.HashSet());
		User alice = new User("alice", "secret");
		ChannelDialog dialog = open(ChannelDialog.class, () -> menuItem(alice.frame, 668).doClick());
		javax.swing.JTextField field = edt(() -> first(dialog, javax.swing.JTextField.class));
		run(() -> field.setText("no one"));
		assertFalse(edt(() -> button(dialog, 303).isEnabled()));
		run(() -> {
			field.setText("Bob");
			button(dialog, 303).doClick();
		});
		assertTrue(alice.session.isInList(0, "bob"));
		assertEquals(1, edt(() -> first(dialog, JList.class).getModel().getSize()));
		assertTrue(((java.util.HashSet) Settings.getObject(":|^fdYdu", null)).contains("bob"));
		run(() -> button(dialog, 12).doClick());
		assertNotNull(Settings.getObject(dialog.getBoundsKey(), null));
	}

	// --------------------------------------------------------------------------------------- J23

	@Test
	void j23ARoomOfferedIsListedAndItsOwnerKeepsItsNameList() throws Exception {
		User alice = new User("alice", "secret");
		OfferDialog offer = open(OfferDialog.class, () -> menuItem(alice.frame, 339).doClick());
		List<PromptField> fields = edt(() -> all(offer, PromptField.class));
		run(() -> {
			fields.get(0).setText("Study group");
			fields.get(1).setText("not valid");
			button(offer, 16).doClick();
		});
		message(309);
		run(() -> {
			fields.get(1).setText("alice");
			button(offer, 16).doClick();
		});
		ChatRoomPanel room = alice.enterServerRoom(2);
		assertEquals("Study group", room.getTitle());
		waitFor(() -> button(room, 357).isShowing());
		RoomOwnerWindow owner = open(RoomOwnerWindow.class, () -> button(room, 357).doClick());
		javax.swing.JTextField field = edt(() -> first(owner, javax.swing.JTextField.class));
		run(() -> field.setText("b b"));
		assertFalse(edt(() -> button(owner, 303).isEnabled()));
		run(() -> {
			field.setText("bob");
			button(owner, 303).doClick();
		});
		waitFor(() -> first(owner, JList.class).getModel().getSize() == 1);
	}

	// --------------------------------------------------------------------------------------- J24

	@Test
	void j24AdministratorsMenu() throws Exception {
		User alice = new User("alice", "secret"), bob = new User("bob", "secret");
		NameDialog announce = open(NameDialog.class, () -> menuItem(alice.frame, 412).doClick());
		run(() -> {
			first(announce, PromptField.class).setText("alice: server news");
			button(announce, 16).doClick();
		});
		waitFor(() -> java.util.Arrays.stream(Window.getWindows()).anyMatch(w -> w instanceof MessageDialog3 && w.isShowing() && text((Container) w).equals("alice: server news")));
		// A countdown below zero is refused; the shutdown is then called off.
		ShutdownDialog shutdown = open(ShutdownDialog.class, () -> menuItem(alice.frame, 510).doClick());
		run(() -> {
			all(shutdown, PromptField.class).get(1).setText("-5");
			button(shutdown, 16).doClick();
		});
		message(310);
		run(() -> button(shutdown, 8).doClick());
		// A rename gives an account another spelling, which its own session takes.
		InputDialog rename = open(InputDialog.class, () -> menuItem(alice.frame, 427).doClick());
		run(() -> {
			first(rename, PromptField.class).setText("Bob");
			button(rename, 16).doClick();
		});
		waitFor(() -> bob.session.getSelf().name.equals("Bob"));
		InputDialog remove = open(InputDialog.class, () -> menuItem(alice.frame, 345).doClick());
		run(() -> {
			first(remove, PromptField.class).setText("bob");
			button(remove, 16).doClick();
		});
		// Bob's window tells him the connection ended, and closes with the message.
		MessageDialog3 ended = message(264);
		run(() -> ended.getButton(0).doClick());
		waitFor(() -> !bob.frame.isDisplayable());
	}

	// --------------------------------------------------------------------------------------- J25

	@Test
	void j25RoomRecordsOfferedAndEdited() throws Exception {
		User guest = new User("guest3", null, 0x9, 0);
		assertFalse(edt(() -> menuItem(guest.frame, 339).isEnabled()));
		User alice = new User("alice", "secret", 0x8, 4);
		// An administrator edits a listed room's record from the room list.
		alice.enterRoom();
		GameListWindow list = open(GameListWindow.class, () -> menuItem(alice.frame, 492).doClick());
		GameRoom room = (GameRoom) KeyedEntity.find(alice.session.connection, 3, (short) 7);
		run(() -> clickRow(list, Integer.valueOf(0)));
		waitFor(() -> rowOf(list, room) >= 0);
		run(() -> clickRow(list, room));
		RoomPropertiesDialog props = open(RoomPropertiesDialog.class, () -> button(list, 357).doClick());
		run(() -> {
			all(props, PromptField.class).get(1).setText("bob");
			button(props, 16).doClick();
		});
		assertEquals("bob", alice.expect(794).readName());
	}

	// --------------------------------------------------------------------------------------- J26

	@Test
	void j26ServerPromptsAndNotices() throws Exception {
		java.io.PrintStream out = System.out;
		java.io.ByteArrayOutputStream printed = new java.io.ByteArrayOutputStream();
		System.setOut(new java.io.PrintStream(printed, true));
		try {
			User alice = new User("alice", "secret");
			// The stand-in server's operator asks; No sends nothing, the next is answered with Yes.
			PairListHelper ask = open(PairListHelper.class, () -> server.command("notice alice 0x25 bob 5"));
			message(266);
			run(() -> button(ask, 57).doClick());
			PairListHelper again = open(PairListHelper.class, () -> server.command("notice alice 0x26 bob 6"));
			run(() -> {
				first(again, PromptField.class).setText("later");
				button(again, 56).doClick();
			});
			waitFor(() -> printed.toString().contains("alice answered request 6 (35): later"));
			assertFalse(printed.toString().contains("request 5"));
			// Idle for a second: the warning, whose closing answers it.
			server.idle = 1000;
			MessageDialog3 idle = message(302);
			run(() -> idle.getButton(0).doClick());
			waitFor(() -> printed.toString().contains("alice answered the idle warning (22)"));
		} finally {
			System.setOut(out);
		}
	}

	// --------------------------------------------------------------------------------------- J27

	@Test
	void j27HelpAndAbout() throws Exception {
		Main.readResourceUrls();
		bV.setHelpClass(HelpDialog.class);
		User alice = new User("alice", "secret");
		open(HelpDialog.class, () -> menuItem(alice.frame, 14).doClick());
		open(HelpDialog.class, () -> menuItem(alice.frame, 570).doClick());
		JMenu help = edt(() -> (JMenu) java.util.Arrays.stream(alice.frame.getJMenuBar().getSubElements()).filter(m -> ((JMenu) m).getText().equals(Messages.getString(14))).findFirst().get());
		FramePanel about = open(FramePanel.class, () -> menuItem(help, Messages.getString(286)).doClick());
		assertEquals(Messages.getString(540), about.getTitle());
		run(() -> button(about, 16).doClick());
		assertFalse(about.isDisplayable());
	}

	// --------------------------------------------------------------------------------------- J28

	@Test
	void j28RoomGameListSortsFlagsAndJoins() throws Exception {
		User alice = new User("alice", "secret", 0x8, 4);
		ChatRoomPanel room = alice.enterRoom("bob");
		BoardMenu games = edt(() -> first(room, BoardMenu.class));
		Packet list = new Packet((short) 0x4304);
		list.writeShort((short) 7);
		game(list, 3, -1, "bob", "carol");
		alice.peer.send(list);
		Game game = waitFor(() -> (Game) KeyedEntity.find(alice.session.connection, 4, (short) 3));
		waitFor(() -> rowOf(games, game) >= 0);
		ContextMenu menu = (ContextMenu) games.list.popupHandler;
		run(() -> popupRow(games.list, null));
		assertFalse(edt(() -> menuItem(menu, Messages.getString(400)).isEnabled()));
		run(() -> menu.setVisible(false));
		run(() -> popupRow(games.list, game));
		run(() -> menuItem(menu, Messages.getString(514)).doClick());
		assertEquals(1, Settings.getInt("v7Sc6C\\)0", 0));
		run(() -> popupRow(games.list, game));
		run(() -> menuItem(menu, Messages.getString(624)).doClick());
		assertEquals(3, alice.expect(0x4440).readShort());
		run(() -> clickRow(games, game));
		assertEquals(3, alice.expect(0x4403).readShort());
	}
}
