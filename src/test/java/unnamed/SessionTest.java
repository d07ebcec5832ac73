/*
 * Plays the server's side of the client protocol over a loopback socket and checks the packet
 * format. Peer completes a one-byte handshake, then sends deflate-compressed frames with a length
 * and a rolling checksum that also disguises the type of long frames. It reads the client's plain
 * frames and answers busy tickets on the way. login and enterRoom script their exchanges in order,
 * each waiting for the session's event through a queue fed by the listener.
 */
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

/** A loopback peer that speaks the server's side of the wire, and the frames and records it reads. */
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
			// The client opens with byte 4 and is answered with 3; only after that does the peer
			// compress what it sends.
			assertEquals(4, in.read());
			socket.getOutputStream().write(3);
			// Sync flush makes each flush push out everything written so far, so a frame reaches
			// the client whole instead of waiting in the compressor.
			out = new DeflaterOutputStream(socket.getOutputStream(), true);
			host = name;
		}

		/**
		 * The next client frame of the type, read past its type; others are passed over, and busy
		 * tickets (0x1F) answered on the way.
		 */
		LittleEndianReader read(int type) throws IOException {
			while (true) {
				LittleEndianReader frame = new LittleEndianReader(in);
				short got = frame.readShort();
				// A busy ticket is answered by echoing its int; it is still returned below if 0x1F
				// was the type asked for.
				if (got == 0x1F) {
					Packet done = new Packet((short) 0x1F);
					done.writeInt(frame.readInt());
					send(done);
				}
				if (got == (short) type)
					return frame;
			}
		}

		void send(Packet packet) throws IOException {
			byte[] body = packet.toByteArray();
			// The type is the body's first two bytes, low byte first; for example 0x18, 0x03 gives
			// 0x318.
			short type = (short) ((body[0] & 0xff) | (body[1] << 8));
			// Only frames with more than 40 bytes after the type carry type minus the checksum as
			// it stood before this frame.
			if (body.length - 2 > 40) {
				body[0] = (byte) (type - checksum);
				body[1] = (byte) ((type - checksum) >> 8);
			}
			// The checksum advances on every frame, mixing in the host name's character at type
			// modulo its length; a type-1 frame resets it to the name's second character, or the
			// first for a one-character name.
			checksum = checksum * (type - 27869) + host.charAt(type % host.length());
			if (type == 1)
				checksum = host.charAt(1 % host.length());
			// The length counts its own two bytes and is written low byte first, ahead of the
			// body.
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

	/**
	 * Events with other indexes are dropped; the 5-second wait restarts after each one, so only a
	 * 5-second gap with no event fails.
	 */
	CacheKey await(int index) throws InterruptedException {
		for (CacheKey event; (event = events.poll(5, TimeUnit.SECONDS)) != null;)
			if (event.index == index)
				return event;
		throw new AssertionError("no event " + index);
	}

	/** The server's side of the session's login: the user's frame is read and accepted. */
	void login(String name, String password) throws Exception {
		session.addListener(listener);
		peer.accept(name);
		// The login frame carries 1, two ints not checked here, the name, the password's hash and
		// false.
		LittleEndianReader login = peer.read(0);
		assertEquals(1, login.readInt());
		login.readInt();
		login.readInt();
		assertEquals(name, login.readName());
		assertEquals(Player.hash(password), login.readLong());
		assertFalse(login.readBoolean());
		// A type-1 reply accepts the login with the player's record and two zero shorts, and
		// resets the peer's checksum.
		Packet ok = new Packet((short) 1);
		new Player(name).write(ok);
		ok.writeShort((short) 0);
		ok.writeShort((short) 0);
		peer.send(ok);
		await(53);
	}

	/** The room list's entry (0x318) for room 7, "Lobby", with the flags given. */
	static Packet lobby(int flags) {
		Packet rooms = new Packet((short) 0x318);
		rooms.writeShort((short) 7);
		rooms.writeByte((byte) flags);
		rooms.writeByte((byte) 0);
		rooms.writeShort((short) 1);
		rooms.writeShort((short) 0);
		rooms.writeString("Lobby");
		return rooms;
	}

	GameRoom enterRoom() throws Exception {
		session.requestRooms(0);
		peer.send(lobby(1));
		GameRoom room = (GameRoom) await(57).extra;
		room.addListener(listener);
		room.sendSubscribe();
		LittleEndianReader enter = peer.read(0x4300);
		assertEquals(7, enter.readShort());
		Packet occupants = new Packet((short) 0x4300);
		occupants.writeShort((short) 7);
		// The player record sent in the client's subscribe frame is echoed back as room 7's
		// occupant list.
		new Player(enter).write(occupants);
		peer.send(occupants);
		await(8);
		return room;
	}

	static Packet command(Packet packet, int command, int node) {
		packet.writeByte((byte) command);
		packet.writeInt(node);
		return packet;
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
		// The first byte equals the output's size, so the frame begins with a length that counts
		// itself.
		assertEquals(frame.size(), frame.toByteArray()[0]);
		LittleEndianReader in = new LittleEndianReader(new ByteArrayInputStream(frame.toByteArray()));
		assertEquals(-2, in.readShort());
		Player bob = new Player(in);
		assertEquals(-3, in.readLong());
		assertEquals("title", in.readChars(6));
		assertEquals("text", in.readStringUntilNull());
		assertEquals("rest", in.readRemainingString());
		Packet again = new Packet((short) -2);
		bob.write(again);
		// The record written back must equal the original's first 19 bytes: 2 for the type, 4 for
		// the int, 1 for the byte, 2 for the short, which leaves 10 for the name.
		assertArrayEquals(java.util.Arrays.copyOf(packet.toByteArray(), 19), again.toByteArray());
	}
}
