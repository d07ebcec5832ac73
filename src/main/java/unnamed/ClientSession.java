package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.TreeMap;

public final class ClientSession extends EventSource {

	public final ServerConnection connection;

	private final long sessionId;
	private final short flags;
	private final String clientVersion;
	private String userName;
	private String password;
	private int checksum = 0;
	public long serverTime;
	public final TreeMap recentGames = new TreeMap();
	private final HashSet seenTimestamps = new HashSet();
	private boolean closed = false;
	public final HashMap pendingRequests = new HashMap();
	private HashMap pendingCallbacks = null;

	public ClientSession(String userName, String password, String clientVersion, long sessionId, UiThreadPoster local, Transport transport) {
		this(userName, password, clientVersion, sessionId, local, transport, (short)0);
	}

	public ClientSession(String userName, String password, String clientVersion, long sessionId, UiThreadPoster local, Transport transport, short flags) {
		this.userName = userName;
		this.password = password;
		this.sessionId = sessionId;
		this.clientVersion = clientVersion;
		this.flags = flags;
		connection = new ServerConnection(transport, new Listener() {
			private final ClientSession owner = ClientSession.this;

			public final void onEvent(CacheKey event) {
				ClientSession.dispatchStatic(owner, event);
			}
		}, userName, local);
	}

	private void dispatch(CacheKey event) {
		switch(event.index) {
			case 0: {
				sendLogin();
				break;
			}
			case 1: {
				LittleEndianReader reader = (LittleEndianReader)event.extra;
				short tag;
				short kind;
				int position;

				tag = reader.readShort();
				// longer messages carry a tag offset by the rolling checksum
				if(reader.remaining() > 40) {
					tag = (short)(tag+this.checksum);
				}
				position = tag%this.connection.host.name.length();
				this.checksum *= tag-27869;
				this.checksum += this.connection.host.name.charAt(position);
				kind = (short) ((tag >> 8) & 0x3F);
				if ((tag & 0x4000) == 0) {
					handleServerMessage(tag, reader);
					break;
				}

				short entityKey = reader.readShort();
				KeyedEntity entity = KeyedEntity.find(this.connection, kind, entityKey);
				if(entity != null) {
					entity.handle(tag, reader);
				}
				break;
			}
			case 2: {
				notifyStateWithValue(54, this.closed?null:event.extra);
				break;
			}
			case 3: {
				notifyStateWithValue(72, event.extra);
				break;
			}
			default: {
				throw new RuntimeException();
			}
		}

	}

	private void sendLogin() {
		Packet packet = new Packet((short) 0);
		packet.writeInt(Integer.parseInt(Config.getConfig("version.major")));
		packet.writeInt(Integer.parseInt(Config.getConfig("version.minor")));
		packet.writeInt(Integer.parseInt(Config.getConfig("version.bugfix")));
		packet.writeName(this.userName);
		packet.writeLong(this.password == null?0L:Player.hash(this.password));
		packet.writeBoolean(this.password == null);
		packet.writeShort(this.flags);
		packet.writeFixedString(Messages.getString(240), 5);
		String vmInfo = System.getProperty("java.vm.version");
		vmInfo = vmInfo + ":" + this.clientVersion;
		vmInfo = vmInfo + ":" + System.getProperty("java.vm.vendor");
		packet.writeFixedString(vmInfo, vmInfo.length());
		packet.writeByte((byte) 0);
		packet.writeLong(this.sessionId);
		this.connection.send(packet);
	}

	private void handleServerMessage(short type, LittleEndianReader reader) {

		switch (type) {
			case 0x01:
			case 0x02:
				Player player = new Player(reader);
				this.connection.host = player;
				this.checksum = player.name.charAt(type % player.name.length());
				reader.readShort();
				short flags = reader.readShort();
				if(!Settings.isLoaded()) {
					storeFlags(flags);
				}
				notifyState(53);
				if (reader.remaining() > 0) {
					notifyStateWithValue(73, new Long(reader.readLong()));
				}
				if (type == 2) {
					notifyState(77);
				}
				if (player.isGuest()) {
					notifyStateWithValue(5, Messages.getString(235));
				}
				break;
			case 0x03:
				notifyState(78);
				sendCloseWithReason(-1);
				break;
			case 0x04:
				sendCloseWithReason(243);
				break;
			case 0x05:
				sendCloseWithReason(244);
				break;
			case 0x06:
				sendCloseWithReason(245);
				break;
			case 0x08: {
				reader.readBoolean();
				Player player2 = new Player(reader);
				RecordHeader header = RecordHeader.openRecord(this.connection, player2.name);
				if(header == null) {
					header = new RecordHeader(this.connection, player2, reader);
					notifyStateWithValue(55, header);
				}
				else {
					header.load(player2, reader);
				}
				break;
			}
			case 0x09:
				notifyStateWithValue(5, Messages.formatObject(267, reader.readName()));
				break;
			case 0x0A:
				notifyStateWithValue(5, Messages.formatObject(269, reader.readName()));
				break;
			case 0x0B:
				notifyStateWithValue(7, Messages.formatObject(268, reader.readName()));
				break;
			case 0x0D:
				notifyStateWithValue(5, Messages.formatObject(270, reader.readName()));
				break;
			case 0x0E:
				notifyStateWithValue(7, Messages.formatObject(271, reader.readName()));
				break;
			case 0x10:
				notifyStateWithValue(5, Messages.formatObject(272, reader.readName()));
				break;
			case 0x11:
				notifyStateWithValue(5, Messages.formatObject(273, reader.readName()));
				break;
			case 0x12:
				notifyStateWithValue(7, Messages.formatObject(241, reader.readName()));
				break;
			case 0x15:
				StatsCollector.dispatch(this.connection, reader);
				break;
			case 0x16:
				notifyState(62);
				break;
			case 0x18:
				sendCloseWithReason(246);
				break;
			case 0x1B:
				notifyStateWithValue(56, new Short(reader.readShort()));
				break;
			case 0x1C:
				sendCloseWithReason(247);
				break;
			case 0x1E:
				UserDataChannel.handleReply(this.connection, reader.readName(), reader);
				break;
			case 0x1F:
				this.connection.completeCallback(reader.readInt());
				break;
			case 0x21: {
				String name = reader.readName();
				Listener listener = (Listener)this.pendingCallbacks.remove(name);
				if(reader.remaining() > 0) {
					byte[] data = new byte[reader.remaining()];
					for(int i = 0; i < data.length; i++) {
						data[i] = reader.readByte();
					}
					listener.onEvent(new CacheKey(this, 66, data));
				}
				if(this.pendingCallbacks.isEmpty()) {
					this.pendingCallbacks = null;
				}
				break;
			}
			case 0x22:
				this.closed = true;
				notifyStateWithValue(60, Messages.formatObject(239, reader.readRemainingString()));
				this.connection.close();
				break;
			case 0x25:
				handleErrorMessage(266, 69, reader);
				break;
			case 0x26:
				handleErrorMessage(253, 69, reader);
				break;
			case 0x27:
				handleErrorMessage(225, 70, reader);
				break;
			case 0x28:
				handleErrorMessage(222, 69, reader);
				break;
			case 0x29: {
				ArrayList messages = new ArrayList();
				while(reader.remaining() > 0) {
					String name = reader.readName();
					long time = reader.readLong();
					String text = reader.readStringUntilNull();
					if(!this.connection.channels[1].contains(Player.normalize(name))) {
						messages.add(name);
						messages.add(new Date(time));
						messages.add(text);
					}
				}

				if(messages.isEmpty()) {
					this.sendEmptyList();
				}
				else {
					notifyStateWithValue(67, messages);
				}
				break;
			}

			case 0x2A:
				handleErrorMessage(-1, 68, reader);
				break;
			case 0x2B: {
				String name = reader.readName();
				this.notifyStateWithValue(7, name.length() == 0?Messages.getString(256):Messages.formatObject(255, name));
				break;
			}
			case 0x2C:
				notifyStateWithValue(5, Messages.getString(248));
				break;
			case 0x2D: {
				String name = reader.readName();
				PlayerMessenger target = PlayerMessenger.create(this.connection, new Player(name));
				if(target != null) {
					target.sendSignal();
				}
				break;
			}
			case 0x2E:
				Player sender = new Player(reader);
				Player recipient = new Player(reader.readName());
				PlayerMessenger messenger;
				if(sender.equals(this.getSelf())) {
					messenger = PlayerMessenger.create(this.connection, recipient);
					if(messenger == null) {
						break;
					}
				}
				else {
					messenger = PlayerMessenger.create(this.connection, sender);
					if(messenger == null) {
						if(sender.getLevel() < 3 && this.connection.channels[1].contains(sender.key())) {
							break;
						}
						messenger = this.findOrCreate(sender, false);
					}
				}

				if(messenger != null) {
					messenger.sendText(sender.name + ": " + reader.readRemainingString());
				}
				break;
			case 0x100:
				notifyStateWithValue(58, reader.readRemainingString());
				break;
			case 0x202:
				int reason = reader.readInt();
				Player updated = new Player(reader);
				Player previous = this.connection.host;
				if(updated.equals(previous)) {
					this.connection.host = updated;
				}

				switch (reason) {
					case 0: {
						ConnectionHandler.dispatch(this.connection, "F1:", updated, reason, null);
						ConnectionHandler.dispatch(this.connection, "F3:", updated, reason, null);
						break;
					}
					case 1: {
						ConnectionHandler.dispatch(this.connection, "F3:", updated, reason, null);
						break;
					}
					case 2: {
						GameRecord record = new GameRecord(updated.name, reader);
						ConnectionHandler.dispatch(this.connection, "F2:", updated, reason, record);
						break;
					}
					default: {
						throw new RuntimeException("Unknown friends update reason " + reason);
					}
				}

				if(updated.equals(previous)) {
					if(updated.isGuest() != previous.isGuest() || updated.getLevel() != previous.getLevel() || updated.rank() != previous.rank()) {
						this.notifyStateWithValue(63, previous);
					}
				}
				break;
			case 777:
				this.notifyStateWithValue(7, Messages.getString(251));
				break;
			case 780:
				this.notifyState(59);
				break;
			case 0x30d: {
				Object[] values = new Object[3];
				values[0] = reader.readName();
				values[1] = reader.readChars(50);
				values[2] = new Long(reader.readLong());
				this.notifyStateWithValue(71, values);
				break;
			}
			case 0x30f: {
				Listener handler = (Listener)this.connection.pendingCallbacks.remove(new Short(reader.readShort()));
				if(handler != null) {
					handler.onEvent(new CacheKey(this, 65));
				}
				break;
			}
			case 0x310:
				notifyStateWithValue(7, Messages.formatObject(258, reader.readRemainingString()));
				break;
			case 0x314:
				notifyStateWithValue(74, reader.readName());
				break;
			case 0x315:
				notifyStateWithValue(75, reader.readName());
				break;
			case 0x318:
				while(reader.remaining() > 0) {
					short roomId = reader.readShort();
					byte roomFlags = reader.readByte();
					byte roomType = reader.readByte();
					short memberCount = reader.readShort();
					short gameCount = reader.readShort();
					String name = reader.readStringUntilNull();

					GameRoom current = (GameRoom)KeyedEntity.find(this.connection, 3, roomId);
					GameRoom room = new GameRoom(this.connection, name, roomType, roomId, roomFlags, memberCount, gameCount);
					if(current == null) {
						notifyStateWithValue(57, room);
					}
				}
				break;
			case 0x411:
				GameSettings.readInto(this.connection, reader);
				break;
			case 0x412: {
				Listener callback = (Listener)this.connection.pendingCallbacks.remove(new Short(reader.readShort()));
				if(callback == null) {
					notifyState(64);
				}
				else {
					callback.onEvent(new CacheKey(this, 64));
				}
				break;
			}
			case 0x414: {
				String channelName = reader.readName();
				ItemSubscription channel = ItemSubscription.open(this.connection, channelName);
				if(channel != null) {
					channel.readItems(reader);
				}
				break;
			}
			case 0x417:
				notifyStateWithValue(7, Messages.getString(226));
				break;
			case 0x418:
				notifyStateWithValue(7, Messages.getString(227));
				break;
			case 0x419:
				notifyStateWithValue(7, Messages.getString(228));
				break;
			case 0x41f:
				notifyStateWithValue(7, Messages.getString(229));
				break;
			case 0x420:
				notifyStateWithValue(7, Messages.formatObject(232, reader.readName()));
				break;
			case 0x421:
				notifyStateWithValue(7, Messages.getString(234));
				break;
			case 0x431:
			case 0x432: {
				Packet packet = null;
				short gameId = reader.readShort();
				short roomId = reader.readShort();
				Game game = (Game) Game.find(this.connection, 4, gameId);
				if(type == 0x432 && game != null && game.joined) {
					game.markOver();
				}
				else {
					GameRoom room = (GameRoom) KeyedEntity.find(this.connection, 3, roomId);
					if(room == null) {
						packet = new Packet((short)0x31b);
						packet.writeShort(roomId);
						this.connection.send(packet);
						this.connection.sendWithCallback(new Runnable() {
							private final short roomKey = roomId;
							private final short gameKey = gameId;
							private final short opcode = type;
							private final ClientSession owner = ClientSession.this;

							public final void run() {
								ClientSession.checkPending(owner, this.roomKey, this.gameKey, this.opcode);
							}
						});
					}
					else {
						this.checkPending(roomId, gameId, type);
					}
				}
				break;
			}
			case 0x435:
				notifyStateWithValue(6, Messages.getString(254));
				break;
			case 0x43a: {
				Packet packet = null;
				HashSet requested = null;
				while(reader.remaining() > 0) {
					Game game = Game.getOrCreate(this.connection, reader, (short)-1);
					short roomId = game.requestId;
					if(KeyedEntity.find(this.connection, 3, roomId) == null) {
						if(packet == null) {
							packet = new Packet((short)0x31b);
							requested = new HashSet();
						}

						if(requested.add(new Short(roomId))) {
							packet.writeShort(roomId);
						}
					}
				}

				if(packet != null) {
					this.connection.send(packet);
				}
				break;
			}
			case 0x447:
				notifyStateWithValue(6, Messages.getString(274));
				break;
			case 0x44a:
				notifyStateWithValue(6, Messages.getString(275));
				break;
			case 0x44e: {
				while(reader.remaining() > 0) {
					boolean added = reader.readBoolean();
					Long key = new Long(reader.readLong());
					Player entry = new Player(reader.readName());
					byte level;
					if((level = reader.readByte()) > 0) {
						entry.setFlagged(true);
						entry.setLevel(level);
					}

					entry.markKnown(true);
					if(added) {
						this.recentGames.put(key, entry);
					}
					else {
						this.recentGames.remove(key);
					}
				}

				this.notifyStateWithValue(79, this.recentGames);
				break;
			}
			case 0x44f:
				this.serverTime = reader.readLong();
				this.notifyState(80);
				break;
			default:
				System.err.println("Unknown message type 0x" + Integer.toString(type, 16));
		}

	}

	private void handleErrorMessage(int errorId, int context, LittleEndianReader reader) {
		String name = reader.readName();
		notifyStateWithValue(context, new Short(reader.readShort()));
		if(errorId != -1) {
			this.notifyStateWithValue(6, Messages.formatObject(errorId, name));
		}
	}

	public final Player getSelf() {
		return this.connection.host;
	}

	public final void disconnect() {
		closed = true;
		this.connection.close();
	}

	public final void requestUser(String name) {
		RecordHeader record = RecordHeader.openRecord(this.connection, name);
		if(record == null) {
			Packet packet = new Packet((short)7);
			packet.writeName(name);
			connection.send(packet);
		}
		else {
			record.requestSave();
		}
	}

	public final ItemSubscription openChannel(Player who, Listener notifier) {
		ItemSubscription cc = ItemSubscription.open(this.connection, who.name);
		if(cc == null) {
			cc = new ItemSubscription(this.connection, who);
		}

		cc.addListener(notifier);
		return cc;
	}

	public final void sendRemoveAccount(String name, int id, String data) {
		Packet packet = new Packet((short)12);
		packet.writeName(name);
		packet.writeInt(id);
		if(id > 0) {
			packet.writeString(data);
		}

		connection.send(packet);
	}

	public final void sendRenameRequest(String name) {
		Packet packet = new Packet((short)15);
		packet.writeName(name);
		connection.send(packet);
	}

	public final void scheduleShutdown(int seconds) {
		Packet packet = new Packet((short)23);
		packet.writeInt(seconds);
		connection.send(packet);
	}

	public final void requestRooms(int roomType) {
		Packet packet = new Packet((short)792);
		packet.writeByte((byte)roomType);
		connection.send(packet);
	}

	public final void sendRoomProperties(String name, String topic, short roomId, int type, boolean open, boolean hidden, boolean locked, String owner, String password) {
		Packet packet = GameRoom.buildCreatePacket(name, topic, roomId, type, open, hidden, locked, owner, password);
		connection.send(packet);
	}

	public final void sendAnnouncement(String text) {
		Packet packet = new Packet((short)256);
		packet.writeString(text);
		connection.send(packet);
	}

	public final void setMotd(String text, String locale) {
		Packet packet = new Packet((short)25);
		packet.writeFixedString(locale == null?"\u0000\u0000\u0000\u0000\u0000":locale, 5);
		packet.writeString(text);
		connection.send(packet);
	}

	public final PlayerMessenger findOrCreate(Player who, boolean pendingInit) {
		PlayerMessenger messenger = find(who);
		if(messenger != null && pendingInit) {
			messenger.hasPending = true;
		}

		if(!who.equals(this.getSelf()) && messenger == null) {
			messenger = new PlayerMessenger(this.connection, who);
			messenger.hasPending = pendingInit;
			this.notifyStateWithValue(61, messenger);
		}

		return messenger;
	}

	public final PlayerMessenger find(Player who) {
		return PlayerMessenger.create(this.connection, who);
	}

	public final boolean isInList(int id, String name) {
		return this.connection.channels[id].contains(Player.normalize(name));
	}

	public final ObservableSet getList(int id) {
		return this.connection.channels[id];
	}

	public final void addToList(int id, String name) {
		this.connection.channels[id].add(Player.normalize(name));
		this.notifyStateWithValue(81, new Integer(id));
	}

	public final void removeFromList(int id, String name) {
		this.connection.channels[id].remove(Player.normalize(name));
		this.notifyStateWithValue(81, new Integer(id));
	}

	public final void schedule(Runnable event) {
		this.connection.sendWithCallback(event);
	}

	public final void storeFlags(short flags) {
		switch(flags & 0x80) {
			case 0:
				Settings.setInt("6\\g:\"LuU", 0);
				break;
			case 128:
				Settings.setInt("6\\g:\"LuU", 1);
		}

		switch(flags & 776) {
			case 0:
				Settings.setInt("tIyP]j3<", 0);
				return;
			case 8:
				Settings.setInt("tIyP]j3<", 4);
				return;
			case 256:
				Settings.setInt("tIyP]j3<", 1);
				return;
			case 512:
				Settings.setInt("tIyP]j3<", 2);
				return;
			case 768:
				Settings.setInt("tIyP]j3<", 3);
			default:
		}
	}

	public final GameSettings getStoredSettings() {
		return GameSettings.loadSettings(this.connection);
	}

	public final String getStoredName() {
		return GameSettings.getStoredName(this.connection);
	}

	public final StatsCollector getStats() {
		return StatsCollector.getFor(this.connection);
	}

	public final void applyUpdate(GameRecord update) {
		update.writeRecord(this.connection);
	}

	public final void sendLong(String name, long value) {
		Packet packet = new Packet((short)1051);
		packet.writeName(name);
		packet.writeLong(value);
		this.connection.send(packet);
	}

	public final void sendRank(String name, int rank) {
		Packet packet = new Packet((short)26);
		packet.writeName(name);
		packet.writeShort((short)rank);
		this.connection.send(packet);
	}

	public final boolean isConnected() {
		return Game.isPrivate(this.connection);
	}

	public final Iterator getJoinedRoomIterator() {
		return this.connection.activeKeys.iterator();
	}

	public final void storeSettings(GameSettings settings, String name) {
		GameSettings.storeSettings(this.connection, settings, name);
	}

	public final void sendNoOp() {
		this.connection.send(new Packet((short)22));
	}

	public final void sendPlayerSwitch(Player who) {
		Game.sendPlayerSwitch(this.connection, who);
	}

	public final void registerHandler(String id, Listener listener) {
		UserDataChannel.addChannelListener(this.connection, id, listener);
	}

	public final Collection getKnownRooms() {
		return GameRoom.getRegistry(this.connection);
	}

	public final void sendBytes(String name, byte[] data, int length) {
		Packet packet = new Packet((short)0x21);
		packet.writeName(name);

		for(int i = 0; i < length; i++) {
			packet.writeByte(data[i]);
		}

		connection.send(packet);
	}

	public final void bindCallback(String name, Listener listener) {
		if(this.pendingCallbacks == null) {
			this.pendingCallbacks = new HashMap();
		}
		
		Listener remaining;
		if((remaining = (Listener)this.pendingCallbacks.get(name)) == null) {
			Packet packet = new Packet((short)33);
			packet.writeName(name);
			this.connection.send(packet);
		} else {
			listener = CompositeListener.combine(remaining, listener);
		}

		this.pendingCallbacks.put(name, listener);
	}

	private void sendCloseWithReason(int messageId) {
		if(messageId != -1) {
			notifyStateWithValue(60, Messages.getString(messageId));
		}

		this.closed = true;
		this.connection.close();
	}


	public final void sendPair(String name, String text, short status) {
		Packet packet = new Packet((short)35);
		packet.writeName(name);
		packet.writeShort(status);
		packet.writeString(text);
		connection.send(packet);
	}

	public final void sendEmptyList() {
		Packet packet = new Packet((short)36);
		connection.send(packet);
	}

	public final void sendDisconnect(String name) {
		Packet packet = new Packet((short)43);
		packet.writeName(name);
		connection.send(packet);
	}

	public final GameRoom lookupRoom(Game game) {
		return (GameRoom)KeyedEntity.find(this.connection, 3, game.requestId);
	}

	public final Transport getTransport() {
		return this.connection.getSocketFactory();
	}

	private void checkPending(short requestId, short gameId, short opcode) {
		GameRoom room = (GameRoom)GameRoom.find(this.connection, 3, requestId);
		Game game = (Game)Game.find(this.connection, 4, gameId);
		if(room != null && game != null && !game.joined) {
			notifyStateWithValue(76, new Object[] {room, game, new Boolean(opcode == 0x432)});
		}
	}

	public final MatchList getMatchList(short listId) {
		MatchList matchList;
		if((matchList = (MatchList)KeyedEntity.find(this.connection, 5, listId)) == null) {
			matchList = new MatchList(this.connection, listId);
		}

		return matchList;
	}

	public final void addListener(Listener listener) {
		super.addListener(listener);
		this.connection.setOwner(this, this.listener);
	}

	public final void removeListener(Listener listener) {
		super.removeListener(listener);
		this.connection.setOwner(this, this.listener);
	}

	public final void sendTimedNote(long time, String note) {
		Packet packet = new Packet((short)1093);
		packet.writeLong(time);
		packet.writeName(note);
		connection.send(packet);
	}

	public final UiThreadPoster getEventQueue() {
		return this.connection.eventQueue;
	}

	public final void requestRecentGames(long start, long end) {
		if(this.seenTimestamps.add(new Long(start))) {
			Packet packet = new Packet((short)1102);
			packet.writeLong(start);
			packet.writeLong(end);
			connection.send(packet);
		}

	}

	public static final void checkPending(ClientSession session, short requestId, short gameId, short opcode) {
		session.checkPending(requestId, gameId, opcode);
	}

	public static final void dispatchStatic(ClientSession session, CacheKey event) {
		session.dispatch(event);
	}
}
