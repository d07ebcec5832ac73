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

	/** One user: the peer on the server's side, the Dispatcher and its session on the client's. */
	final class User {
		final SessionTest.Peer peer = new SessionTest.Peer();
		final Dispatcher dispatcher;
		final ClientSession session;
		final MainFrame frame;

		User(String name, String password, int flags, int level) throws Exception {
			dispatcher = edt(() -> new Dispatcher(name, password, "Swing app", new SocketConnection("localhost", peer.server.getLocalPort())));
			session = Dispatcher.getContext(dispatcher);
			frame = dispatcher.window;
			users.add(this);
			session.addListener(event -> {
				if (event.index == 72)
					failures.add((Throwable) event.extra);
			});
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

		/** The next frame of the given type the client sends, read past its type; others skipped. */
		LittleEndianReader expect(int type) throws IOException {
			for (;;) {
				LittleEndianReader frame = new LittleEndianReader(peer.in);
				if (frame.readShort() == (short) type)
					return frame;
			}
		}

		/** Enters room 7, "Lobby", from the room list as the rooms menu opens it. */
		ChatRoomPanel enterRoom(String... others) throws Exception {
			GameListWindow list = open(GameListWindow.class, () -> menuItem(frame, 492).doClick());
			run(() -> clickRow(list, Integer.valueOf(0)));
			assertEquals(0, expect(792).readByte());
			Packet rooms = new Packet((short) 0x318);
			rooms.writeShort((short) 7);
			rooms.writeByte((byte) 0);
			rooms.writeByte((byte) 0);
			rooms.writeShort((short) 1);
			rooms.writeShort((short) 0);
			rooms.writeString("Lobby");
			peer.send(rooms);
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

	@BeforeEach
	void reset() {
		failures.clear();
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> failures.add(e));
		// Both server list panels open at login, as on a first start.
		Settings.setBoolean("Iy{jg!Rw0", true);
		Settings.setBoolean("Iy{jg!Rw1", true);
	}

	@AfterEach
	void close() throws Exception {
		assertEquals(List.of(), failures);
		for (User user : users) {
			run(() -> user.frame.dispose());
			user.peer.server.close();
			if (user.peer.socket != null)
				user.peer.socket.close();
		}
		run(() -> {
			for (Window window : Window.getWindows())
				if (window != keeper)
					window.dispose();
		});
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
		Exception[] failure = new Exception[1];
		SwingUtilities.invokeAndWait(() -> {
			try {
				result[0] = body.call();
			} catch (Exception e) {
				failure[0] = e;
			}
		});
		if (failure[0] != null)
			throw failure[0];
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
		throw new AssertionError("timed out");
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

	static JMenuItem menuItem(MenuElement menu, String label) {
		for (MenuElement e : menu.getSubElements()) {
			if (e instanceof JMenuItem && label.equals(((JMenuItem) e).getText()))
				return (JMenuItem) e;
			JMenuItem inner = menuItem(e, label);
			if (inner != null)
				return inner;
		}
		return null;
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

	/** Types a line into a text field and presses Enter (PromptField hears the key). */
	static void type(JTextComponent field, String text) {
		field.setText(text);
		field.dispatchEvent(new java.awt.event.KeyEvent(field, java.awt.event.KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, java.awt.event.KeyEvent.VK_ENTER, '\n'));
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
		assertEquals("secret", panel.password);
		User alice = new User(panel.userName, panel.password, 0x8, 0);
		assertEquals("alice", alice.session.getSelf().name);
		User guest = new User("guest7", null, 0x9, 0);
		assertTrue(guest.session.getSelf().isGuest());
	}

	// ---------------------------------------------------------------------------------------- J2

	@Test
	void j2MainWindowDocksAndUndocksItsPanelsAndQuits() throws Exception {
		User alice = new User("alice", "secret", 0x8, 0);
		MainFrame frame = alice.frame;
		List<TimedRefreshPanel> panels = edt(() -> all(frame.tabbedPane, TimedRefreshPanel.class));
		assertEquals(2, panels.size());
		assertEquals(0, alice.expect(0x4500).readShort());
		assertEquals(1, alice.expect(0x4500).readShort());
		assertNull(edt(() -> menuItem(frame.getJMenuBar(), Messages.getString(297))));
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
		assertEquals(0, alice.expect(0x4501).readShort());
		assertFalse(edt(() -> ((javax.swing.JCheckBoxMenuItem) menuItem(frame, 650)).isSelected()));
		assertFalse(Settings.getBoolean("Iy{jg!Rw0", true));
		run(() -> menuItem(frame, 408).doClick());
		alice.expect(-1);
		alice.peer.socket.close();
		waitFor(() -> !frame.isDisplayable());
	}

	static String log(Container panel) throws Exception {
		return edt(() -> {
			javax.swing.text.Document doc = first(panel, BaseWriter.class).document;
			return doc.getText(0, doc.getLength());
		});
	}

	// ---------------------------------------------------------------------------------------- J3

	@Test
	void j3RoomListOpensARoom() throws Exception {
		User alice = new User("alice", "secret", 0x8, 0);
		ChatRoomPanel panel = alice.enterRoom("bob");
		assertEquals("Lobby", panel.getTitle());
		assertTrue(edt(() -> SwingUtilities.isDescendingFrom(panel, alice.frame)));
	}

	// ---------------------------------------------------------------------------------------- J4

	@Test
	void j4ChatsInARoomAndLeavesIt() throws Exception {
		User alice = new User("alice", "secret", 0x8, 0);
		ChatRoomPanel panel = alice.enterRoom("bob");
		PromptField input = edt(() -> first(panel, PromptField.class));
		// An empty line sends nothing, and a '!' line from a plain user is an ordinary line.
		run(() -> type(input, ""));
		run(() -> type(input, "!hello all"));
		LittleEndianReader line = alice.expect(0x4301);
		assertEquals(7, line.readShort());
		assertEquals("alice", line.readName());
		assertEquals("!hello all", line.readRemainingString());
		Packet echo = new Packet((short) 0x4301);
		echo.writeShort((short) 7);
		echo.writeName("bob");
		echo.write("hi alice");
		alice.peer.send(echo);
		waitFor(() -> log(panel).contains("bob: hi alice"));
		run(() -> panel.prevButton.doClick());
		LittleEndianReader leave = alice.expect(0x4302);
		assertEquals(7, leave.readShort());
		Packet left = new Packet((short) 0x4302);
		left.writeShort((short) 7);
		left.writeName("alice");
		alice.peer.send(left);
		waitFor(() -> !SwingUtilities.isDescendingFrom(panel, alice.frame));
	}
}
