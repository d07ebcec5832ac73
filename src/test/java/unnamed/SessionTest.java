package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.DeflaterOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The session classes against a loopback peer that speaks the server's side of the wire. */
class SessionTest {
	static {
		Messages.load("unnamed/strings");
	}

	/** Handshake, compressed frames to the client, the rolling tag checksum; plain frames back. */
	static final class Peer {
		final ServerSocket server = new ServerSocket(0);
		Socket socket;
		DataInputStream in;
		OutputStream out;
		String host;
		int checksum = 0;

		Peer() throws IOException { }

		void accept(String name) throws IOException {
			socket = server.accept();
			in = new DataInputStream(socket.getInputStream());
			assertEquals(4, in.read());
			socket.getOutputStream().write(3);
			out = new DeflaterOutputStream(socket.getOutputStream(), true);
			host = name;
		}

		/** The next client frame, read past its type. */
		LittleEndianReader read(int type) throws IOException {
			LittleEndianReader frame = new LittleEndianReader(in);
			assertEquals((short) type, frame.readShort());
			return frame;
		}

		void send(Packet packet) throws IOException {
			byte[] body = packet.toByteArray();
			short type = (short) ((body[0] & 0xff) | (body[1] << 8));
			if (body.length - 2 > 40) {
				body[0] = (byte) (type - checksum);
				body[1] = (byte) ((type - checksum) >> 8);
			}
			checksum = checksum * (type - 27869) + host.charAt(type % host.length());
			if (type == 1)
				checksum = host.charAt(1 % host.length());
			out.write(body.length + 2);
			out.write((body.length + 2) >> 8);
			out.write(body);
			out.flush();
		}
	}

	final LinkedBlockingQueue<CacheKey> events = new LinkedBlockingQueue<>();
	final Listener listener = events::add;
	ClientSession session;
	Peer peer;

	@AfterEach
	void close() throws IOException {
		if (peer != null)
			peer.server.close();
		if (peer != null && peer.socket != null)
			peer.socket.close();
	}

	CacheKey await(int index) throws InterruptedException {
		for (CacheKey event; (event = events.poll(5, TimeUnit.SECONDS)) != null;)
			if (event.index == index)
				return event;
		throw new AssertionError("no event " + index);
	}

	void login(String name, String password) throws Exception {
		peer = new Peer();
		session = new ClientSession(name, password, "test", 42, new UiThreadPoster(), new SocketConnection("localhost", peer.server.getLocalPort()));
		session.addListener(listener);
		peer.accept(name);
		LittleEndianReader login = peer.read(0);
		assertEquals(1, login.readInt());
		login.readInt();
		login.readInt();
		assertEquals(name, login.readName());
		assertEquals(Player.hash(password), login.readLong());
		assertFalse(login.readBoolean());
		Packet ok = new Packet((short) 1);
		new Player(name).write(ok);
		ok.writeShort((short) 0);
		ok.writeShort((short) 0);
		peer.send(ok);
		await(53);
	}

	GameRoom enterRoom() throws Exception {
		session.sendMode(0);
		assertEquals(0, peer.read(0x318).readByte());
		Packet rooms = new Packet((short) 0x318);
		rooms.writeShort((short) 7);
		rooms.writeByte((byte) 1);
		rooms.writeByte((byte) 0);
		rooms.writeShort((short) 1);
		rooms.writeShort((short) 0);
		rooms.writeString("Lobby");
		peer.send(rooms);
		GameRoom room = (GameRoom) await(57).extra;
		room.addListener(listener);
		room.sendSubscribe();
		LittleEndianReader enter = peer.read(0x4300);
		assertEquals(7, enter.readShort());
		Packet occupants = new Packet((short) 0x4300);
		occupants.writeShort((short) 7);
		new Player(enter).write(occupants);
		new Player("bob").write(occupants);
		peer.send(occupants);
		await(8);
		return room;
	}

	Game watchGame() throws Exception {
		Packet games = new Packet((short) 0x4304);
		games.writeShort((short) 7);
		games.writeShort((short) 3);
		games.writeByte((byte) 2);
		new Player("bob").write(games);
		new Player("alice").write(games);
		new Player("bob").write(games);
		games.writeByte((byte) 9);
		games.writeByte((byte) 0);
		games.writeShort((short) 11);
		games.writeInt(0);
		games.writeInt(1);
		games.writeBoolean(false);
		peer.send(games);
		Game game = (Game) await(38).extra;
		game.addListener(listener);
		game.join();
		LittleEndianReader join = peer.read(0x4403);
		assertEquals(3, join.readShort());
		Packet watchers = new Packet((short) 0x4403);
		watchers.writeShort((short) 3);
		new Player(join).write(watchers);
		peer.send(watchers);
		await(8);
		Rules rules = new Rules(9);
		rules.setKomi(5.5f);
		Packet board = new Packet((short) 0x4405);
		board.writeShort((short) 3);
		command(board, 0, 0).writeInt(1);
		BoardState.writeProperty(new NodeProperty(0, rules), command(board, 2, 1));
		command(board, 0, 1).writeInt(2);
		BoardState.writeProperty(new NodeProperty(14, 1, BoardPoint.at(2, 2)), command(board, 2, 2));
		command(board, 1, 2);
		peer.send(board);
		assertSame(await(15).extra, game.board);
		assertEquals(rules, game.rules);
		return game;
	}

	static Packet command(Packet packet, int command, int node) {
		packet.writeByte((byte) command);
		packet.writeInt(node);
		return packet;
	}

	@Test
	void logsInAndOut() throws Exception {
		login("alice", "secret");
		assertEquals("alice", session.getSelf().name);
		session.disconnect();
		peer.read(-1);
	}

	@Test
	void entersARoom() throws Exception {
		login("alice", "secret");
		GameRoom room = enterRoom();
		assertEquals("Lobby", room.name);
		assertEquals(session.getSelf(), await(46).extra);
		assertEquals(new Player("Bob"), await(46).extra);
	}

	@Test
	void sendsAndReceivesARoomChatLine() throws Exception {
		login("alice", "secret");
		GameRoom room = enterRoom();
		String line = "a line long enough to shift its tag by the rolling checksum";
		room.sendMessage(line);
		LittleEndianReader chat = peer.read(0x4301);
		assertEquals(7, chat.readShort());
		assertEquals("alice", chat.readName());
		assertEquals(line, chat.readRemainingString());
		Packet echo = new Packet((short) 0x4301);
		echo.writeShort((short) 7);
		echo.writeName("alice");
		echo.write(line);
		peer.send(echo);
		assertEquals("alice: " + line, await(41).extra);
	}

	@Test
	void receivesAGameBoardAndPlaysAMove() throws Exception {
		login("alice", "secret");
		enterRoom();
		Game game = watchGame();
		assertEquals(1, game.getSeat());
		assertEquals(1, game.board.tree.current.moveNumber);
		game.sendSetting(BoardPoint.at(4, 5));
		LittleEndianReader move = peer.read(0x4427);
		assertEquals(3, move.readShort());
		BoardPoint point = BoardPoint.at(move.readByte(), move.readByte());
		Packet update = new Packet((short) 0x4406);
		update.writeShort((short) 3);
		command(update, 0, 2).writeInt(3);
		BoardState.writeProperty(new NodeProperty(14, 0, point), command(update, 2, 3));
		command(update, 1, 3);
		peer.send(update);
		await(21);
		assertEquals(2, game.board.tree.current.moveNumber);
		assertSame(point, game.board.tree.current.getProperty(14).getPoint());
	}

	@Test
	void treeEditsComeBackInTheLayoutTheyWentOut() throws Exception {
		login("alice", "secret");
		enterRoom();
		BoardState board = watchGame().board;
		NodeProperty[] props = { new NodeProperty(17, 0, BoardPoint.at(3, 3)), new NodeProperty(19, BoardPoint.at(0, 8), "A"),
				new NodeProperty(24, "note"), new NodeProperty(18, 1, 5, 30.5), new NodeProperty(25, 1, -2.5),
				new NodeProperty(34, 0, new int[] { 4, -1 }) };
		PendingBuffer batch = board.newBatch();
		batch.setNodeAt(board.tree.current, true);
		for (NodeProperty prop : props)
			batch.addProperty(prop);
		batch.flush();
		LittleEndianReader edit = peer.read(0x4406);
		Packet echo = new Packet((short) 0x4406);
		while (edit.remaining() > 0)
			echo.writeByte(edit.readByte());
		peer.send(echo);
		await(21);
		GameNode made = board.tree.current;
		assertSame(board.nodeAt(-1), made);
		for (NodeProperty prop : props)
			assertTrue(made.hasProperty(prop), prop.toString());
	}

	@Test
	void framesAndPlayerRecordsReadBackAsWritten() throws Exception {
		Packet packet = new Packet((short) -2);
		packet.writeName("bob");
		packet.writeInt(0x20009);
		packet.writeByte((byte) 4);
		packet.writeShort((short) 35);
		packet.writeLong(-3);
		packet.writeChars("title", 6);
		packet.writeString("text");
		packet.write("rest");
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		assertEquals(8, packet.writeTo(frame, 7));
		assertEquals(frame.size(), frame.toByteArray()[0]);
		LittleEndianReader in = new LittleEndianReader(new ByteArrayInputStream(frame.toByteArray()));
		assertEquals(-2, in.readShort());
		Player bob = new Player(in);
		assertEquals(-3, in.readLong());
		assertEquals("title", in.readChars(6));
		assertEquals("text", in.readStringUntilNull());
		assertEquals("rest", in.readRemainingString());
		assertTrue(bob.isGuest() && bob.isOnline() && bob.hasAvatar() && !bob.isAway());
		assertEquals(4, bob.getLevel());
		assertEquals(35, bob.rank());
		Packet again = new Packet((short) -2);
		bob.write(again);
		assertArrayEquals(java.util.Arrays.copyOf(packet.toByteArray(), 19), again.toByteArray());
	}
}
