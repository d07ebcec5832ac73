package unnamed;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;

/**
 * A game kept in the registry under kind 4 and updated by handle() for each server message type.
 * It stays registered while we watch it or while pauseDepth is nonzero; see unregister().
 */
public final class Game extends KeyedEntity
{
	/** Key under which the joined game is kept in the pending callbacks. */
	private static final Object gameKey = new Object();
	
	/**
	 * While nonzero, this game is not unregistered.
	 */
	private int pauseDepth;
	
	/** Are we currently watching this game?  Default false. */
	public boolean joined = false;
	
	/** Finished flag, read from the server or set when we accept. */
	public boolean finished;
	
	/**
	 * Moves saved when a replay starts, restored when it ends.
	 */
	private ArrayList savedMoves;
	
	/**
	 * Read as three players by readGame(). Index 2 is set to null when a game has a handicap but
	 * its type is not a valid name index.
	 */
	private final Player colors[] = new Player[3];
	
	/** This game's type, decoded from the mode byte. */
	public int gameType;
	
	/** Result and state bits; the low 16 bits hold the score or move number. */
	private int flags;
	
	/** Move number as read from the server. */
	public int moveCount;
	
	/** Taken from the high bit of the game's mode byte. */
	public boolean isPrivate;
	
	/**
	 * Does this game have a handicap?
	 */
	public boolean hasHandicap;
	
	/**
	 * Temporary ID used for matching up with responses.
	 */
	public short requestId = -1;
	
	/** Rules for this game. */
	public Rules rules;
	
	/** Board state; null if not watching */
	public BoardState board = null;
	
	/** Anyone else watching this game. */
	public HashSet watchers = null;
	
	/** The name of the game.  Default null. */
	public String gameName = null;
	
	/** Have we dismissed a settled game? */
	private boolean dismissed = false;
	
	/**
	 * Last clock value received; 0 means none.
	 */
	private int clockValue;
	
	/** Last index received from the server. */
	public int chatMode = 0;
	
	/**
	 * Set once a request from another player has been shown.
	 * Default false.
	 */
	private boolean waitingForUndo = false;
	
	/** The index of the move we would replay to. */
	public int replayIndex = 0;
	
	/** When this computer's clock was at 0 elapsed move time. */
	private long startMillis = 0;
	
	/** Ratio of server time / real time.  0 means no clock. */
	public float clockRate = 0;
	
	private Game(ServerConnection registry, short code)
	{
		super(registry, 4, code, true);
	}
	
	/**
	 * Reads a game id and adds the game to registry if necessary.
	 * @param requestId the request ID, or -1 to read it from the buffer
	 */
	public final static Game getOrCreate(ServerConnection registry,
			LittleEndianReader inBuf, short requestId)
	{
		boolean added = false;
		// The game code comes before the request ID in the buffer, so the reads must stay in this
		// order.
		short code = inBuf.readShort();
		if (requestId == -1) requestId = inBuf.readShort();
		Game result = (Game) KeyedEntity.find(registry, 4, code);
		if (result == null)
		{
			added = true;
			result = new Game(registry, code);
		}
		// Set on found games too, so a reply always carries the latest request ID.
		result.requestId = requestId;
		result.readGame(inBuf, false);
		// Only a newly created game is announced to the owner; a known game is just re-read.
		if (added) registry.notifyOwner(result);
		return result;
	}
	
	/**
	 * Add or remove a level to the pause depth counter.
	 */
	public final void adjustPause(int i)
	{
		pauseDepth += i;
		// Unregistering only happens once the depth is back at 0, so increments and decrements
		// must balance.
		unregister();
	}
	
	public final void handle(short type, LittleEndianReader inBuf)
	{
		switch (type)
		{
		case 0x421:
			notifyStateWithValue(7, Messages.getString(234));
			return;
		case 0x4400:
			notifyStateWithValue(12, new GameSettings(inBuf,
					GameSettings.loadSettings(registry), registry.host));
			return;
		case 0x4401:
            // Drops the request ID, so requestId keeps its old value here, unlike in
            // getOrCreate().
            inBuf.readShort();
    		readGame(inBuf, false);
    		return;
		case 0x4402:
			// Calls the base method directly, so the game is unregistered even while joined or
			// paused.
			super.unregister();
			notifyState(11);
			return;
		case 0x4403:
			{
			    HashSet newWatchers;
			    if (watchers == null)
			    	newWatchers = new HashSet();
			    else
			    	newWatchers = watchers;
				// If we are not yet watching and do not appear in the list, the names still go out
				// as events, but a new set is not kept.
				while (inBuf.remaining() > 0)
				{
				    Player subject = new Player(inBuf);
				    newWatchers.add(subject);
				    if (subject.equals(registry.host) && !joined)
				    {
				    	watchers = newWatchers;
				    	joined = true;
				    	// Only a seated game is stored under gameKey; sendPlayerSwitch() and
				    	// isPrivate() read that entry.
				    	if (getSeat() != 2)
				    		registry.pendingCallbacks.put(gameKey, this);
					    notifyState(8);
				    }
				    notifyStateWithValue(22, subject);
				}
				notifyState(10); 
			}
			return;
		case 0x4404:
			{
				Player watcher = new Player(inBuf.readName());
				if (watchers != null) watchers.remove(watcher);
				notifyStateWithValue(23, watcher);
				notifyState(10);
				if (watcher.equals(registry.host)) // we're out!
				{
					joined = false;
					clockValue = 0;
					// Removed only if the entry is this game, so a newer joined game stays in
					// place.
					if (registry.pendingCallbacks.get(gameKey) == this)
						registry.pendingCallbacks.remove(gameKey);
					notifyState(9);
					board = null;
					watchers = null;
					// joined is cleared first, or this call would leave the game registered.
					unregister();
					return;
				}
			}
			break;
		case 0x4405:
		case 0x4428:
		    // The first update after joining builds the board. Without joining, the message is
		    // ignored. With a board, control falls through to the update case.
		    if (board == null)
		    {
		        if (joined)
		        {
			        board = new BoardState(this);
			        board.readUpdate(inBuf, type);
			        rules = board.tree.root.getChild(0).getRules();
			        notifyStateWithValue(15, board);
			        return;
		        }
		        break;
		    }
		    // with a board present, handled as an update
		case 0x4406:
			if (board != null)
		    {
	            // Event 10 is sent only when the update moved the current move.
	            int oldMoveNumber = board.tree.current.moveNumber;
			    board.readUpdate(inBuf, type);
			    notifyState(21);
			    if (board.tree.current.moveNumber != oldMoveNumber)
			    	notifyState(10);
				if (type == 0x4405) notifyState(16);
				return;
			}
			break;
		case 0x4409:
			notifyStateWithValue(6, Messages.getString(259));
			return;
		case 0x440A:
			if (board != null)
			{
				// The top bit is cleared, so the clock value is never negative. Java evaluates the
				// arguments left to right, so the two booleans are read in their wire order.
				int newClock = inBuf.readInt() & 0x7FFFFFFF;
				if (board.applyClock(newClock, inBuf.readBoolean(),
						inBuf.readBoolean(), getSeat()))
				{
					notifyStateWithValue(5,
							Messages.getString(265));
				}
				if (getSeat() != 2) notifyState(17);
				return;
			}
			break;
		case 0x440B:
		    {
				float estimate = 0;
				String[] displays = new String[2];
				for (int i = 0; i < 2; ++i)
				{
					Object[] params = new Object[18];
					// Points are sent in quarters, so 26 becomes 6.5.
					float points = inBuf.readInt() * 0.25f;
					// Over the two passes this gives p1 - p0, and -estimate is p0 - p1. For
					// example, with 6.5 and 3.25 it ends at -3.25, and 3.25 is sent.
					estimate = points - estimate;
					params[0] = new Float(points);
					params[1] = new Integer(inBuf.readInt());
					params[2] = new Integer(inBuf.readInt());
					params[3] = new Integer(inBuf.readInt());
					params[4] = new Float(inBuf.readInt() * 0.25f);
					float score = inBuf.readInt() * 0.25f;
					params[5] = new Float(score);
					params[6] = new Float(-score);
					params[7] = new Integer(inBuf.readInt());
					params[8] = new Integer(i);
					// plural forms of the first eight values
					for (int j = 0; j < 8; ++j)
					{
						params[j + 9] = new Integer(PluralForms.pluralForm(
								((Number) params[j]).doubleValue(),
								Locale.getDefault()));
					}
					// params[8] is the side index and params[9..16] are plural forms of
					// params[0..7]. params[17] stays null.
					displays[i] = Messages.formatArgs(261, params);
				}
				notifyStateWithValue(18,
						new Object[] {displays, new Float(-estimate)});
				notifyState(17);
			}
			return;
		case 0x440C:
			notifyStateWithValue(5, Messages.formatInt(238, inBuf.readByte()));
			notifyState(17);
			return;
		case 0x440E:
			notifyState(19);
			return;
		case 0x4410:
			{
				byte result = inBuf.readByte();
				// Both values set the result bit. The low 16 bits are 0xBFFF or 0x4001, so
				// getScore() gives -16385 or 16385. The result code bits stay 0, so hasWinner() is
				// false.
				flags = (result == 0) ? (0x10000 | (0xFFFF - 0x4000))
						: 0x14001;
				notifyStateWithValue(5,
						Messages.formatArgs(257, new Object[]
						{
							getPlayerColor(RankUtil.opponentOf(result)).
									getName(),
							getPlayerColor(result).getName()
						}));
	            notifyState(17);
			}
			return;
		case 0x4415:
			notifyStateWithValue(7, Messages.getString(233));
			return;
		case 0x441A:
		    {
		    	String name = inBuf.readName();
		    	// An empty name is reported as null and also hides the name on the board.
		    	if (name.length() == 0)
		    	{
		    	    name = null;
		    	    if (board != null) board.setNameVisible(false);
		    	}
		    	notifyStateWithValue(20, name);
				return;
		    }
		case 0x441D:
			notifyStateWithValue(7, Messages.getString(230));
			notifyStateWithValue(20, null);
			return;
		case 0x441E:
			notifyStateWithValue(20, registry.host.name);
			notifyStateWithValue(6,
					Messages.formatArgs(263, new Object[] {inBuf.readName()}));
			return;
		case 0x4422:
			{
				String newGameName = inBuf.readName();
				String approver = inBuf.readName();
				boolean notify = true;
				String request;
				// Our own approvals always notify. Others notify only the first time, since
				// nothing in this class clears waitingForUndo, which also makes isMyTurn() true.
				if (registry.host.equals(approver)) {
					request = Messages.formatArgs(218, new Object[] {newGameName});
                } else {
                	request = Messages.formatArgs(217, new Object[] {approver});
					notify = !waitingForUndo;	// only notify once
	                waitingForUndo = true;
                }
				if (notify) {
					notifyStateWithValue(13, new Object[] { newGameName,
							approver, request });
				}
			}
			return;
		case 0x4424:
			notifyStateWithValue(7,
					Messages.formatArgs(219, new Object[] {inBuf.readName()}));
			return;
		case 0x4425:
			notifyStateWithValue(7,
					Messages.formatArgs(220, new Object[] {inBuf.readName()}));
			return;
		case 0x4426:
			notifyStateWithValue(5, Messages.getString(250));
            notifyState(17);
		    return;
		case 0x4429:
			notifyStateWithValue(7, Messages.getString(231));
            notifyState(14);
			joined = false;
			if (registry.pendingCallbacks.get(gameKey) == this)
				registry.pendingCallbacks.remove(gameKey);
			watchers = null;
			unregister();
			return;
		case 0x442A:
			{
				Object params[] = new Object[3];
				byte seat = inBuf.readByte();
				params[0] = new Integer(seat);
				params[1] = new Integer(inBuf.readByte());
				// For seat 2 the value counts halves, so 13 becomes 6.5. Other seats give a whole
				// number.
				if (seat == 2)
					params[2] = new Float(inBuf.readShort() * 0.5f);
				else
					params[2] = new Integer(inBuf.readShort());
				notifyStateWithValue(30,
						Messages.formatArgs(221, params));
			}
			return;
		case 0x442B:
		case 0x442C:
            if (board != null)
			{
				int nodeCode = inBuf.readInt();
				GameNode node = board.nodeAt(nodeCode);
				// With no node for the code, the text is dropped. 0x442C passes true as the second
				// putProperty argument.
				if (node != null)
					node.putProperty(new NodeProperty(24,
							inBuf.readRemainingString()), type == 0x442C);
				return;
			}
			break;
		case 0x442D:
			{
				Packet outBuf = newPacket((short) 0x442D);
				// The received int is echoed back under the same type.
				outBuf.writeInt(inBuf.readInt());
				registry.send(outBuf);
			}
			return;
		case 0x442F:
			// The key must be a Short so it matches the one it was stored under. Removing it means
			// the listener fires only once.
			Listener listener = (Listener) registry.pendingCallbacks.
					remove(new Short(inBuf.readShort()));
			if (listener != null)
				listener.onEvent(new CacheKey(this, 25));
			return;
		case 0x4433:
			notifyStateWithValue(27, new GameRecord(null, inBuf));
			return;
		case 0x4434:
			chatMode = inBuf.readByte();
			notifyStateWithValue(28, new Integer(chatMode));
			return;
		case 0x4436:
			notifyStateWithValue(32, inBuf.readRemainingString());
			return;
		case 0x4437:
			{
				int[] rawData = new int[4];
				rawData[0] = inBuf.readInt();
				rawData[1] = inBuf.readShort();
				rawData[2] = inBuf.readInt();
				rawData[3] = inBuf.readShort();
				notifyStateWithValue(29, rawData);
			}
			return;
		case 0x4439:
			registry.send(newPacket((short) 0x4439));
			return;
		case 0x443D:
			{
				int newClock = inBuf.readInt();
				// Events go out only when the value changes. A value of 0 is reported as null by
				// getClockValue().
				if (newClock != clockValue)
				{
					clockValue = newClock;
					notifyStateWithValue(31, getClockValue());
				}
			}
			return;
		case 0x4441:
			notifyStateWithValue(33, Messages.formatObject(242,
					Messages.getString(240)));
			return;
		case 0x4448:
			notifyState(34);
			return;
		case 0x4449:
			replayIndex = inBuf.readInt();
			startMillis = System.currentTimeMillis();
			// The board must exist here. The saved moves are put back by 0x444C.
			savedMoves = board.saveMoves();
			notifyState(36);
			return;
		case 0x444B:
			// The rate is sent in hundredths, so 150 means 1.5.
			clockRate = inBuf.readShort() / 100.0f;
			startMillis = inBuf.readInt();
			// Converts the elapsed server time into the wall time when it was 0. For example, with
			// rate 2 and 10000 ms elapsed, start is now - 5000, and getElapsedMillis() then
			// returns 10000 and counts on. With rate 0 the raw value is kept and returned
			// unchanged.
			if (clockRate != 0)
				startMillis = System.currentTimeMillis() -
						(long) (startMillis / clockRate);
			notifyState(35);
			return;
		case 0x444C:
			{
			    board.restoreMoves(savedMoves);
				notifyState(36);
			}
			return;
		case 0x444D:
			registry.send(newPacket((short) 0x444D));
			return;
		case 0x4450:
			notifyStateWithValue(37,
					inBuf.readRemainingString());
			return;
		default:
			System.err.println("Unknown message type 0x" +
					Integer.toString(type, 16));
			break;
		}
	}
	
	private final void readGame(LittleEndianReader inBuf, boolean skip)
	{
	    // Every caller here passes false, so the request ID is handled outside this method.
	    if (skip) requestId = inBuf.readShort();
		byte modeByte = inBuf.readByte();
		isPrivate = GameRecord.hasHighBit(modeByte);
		gameType = GameRecord.decodeGameType(modeByte);
		colors[0] = new Player(inBuf);
		colors[1] = new Player(inBuf);
		colors[2] = new Player(inBuf);
		// Field order must match the server: mode, three players, rules, handicap, komi, flags,
		// move count, finished flag, then the name.
		rules = new Rules(inBuf.readByte());
		{
			// A negative handicap byte means no handicap.
			byte i = inBuf.readByte();
			hasHandicap = i >= 0;
			if (hasHandicap) rules.setHandicap(i);
		}
		// Komi is in half points, so 13 becomes 6.5.
		rules.setKomi(inBuf.readShort() * 0.5f);
		flags = inBuf.readInt();
		moveCount = inBuf.readInt();
		finished = inBuf.readBoolean();
		// The null-terminated name is present only in games without a handicap.
		if (!hasHandicap)
		    gameName = inBuf.readStringUntilNull();
		
		if (hasHandicap && !GameRecord.isValidNameIndex(gameType))
			colors[2] = null;
		notifyState(17);
		notifyState(10);
	}
	
	/** Starts watching this game. */
	public final void join()
	{
		// When already watching, only the event is sent and nothing goes to the server.
		if (joined)
			notifyState(24);
		else
		{
			Packet outBuf = newPacket((short) 0x4403);
			registry.host.write(outBuf);
			registry.send(outBuf);
		}
	}
	
	/**
	 * Gets the player stored at the given index.
	 */
	public final Player getColor(int index)
	{
		return colors[index];
	}
	
	/**
	 * Is this one of the two playing colors in the game?
	 */
	public final boolean isPlayerColor(Player subject)
	{
		return indexOfPlayer(subject) != 2;
	}
	
	/**
	 * Who are we in this game?  0 or 1 for a player, 2 if we only
	 * watch or the game is in setup.
	 *
	 * @see #indexOfPlayer(Object)
	 */
	public final int getSeat()
	{
		// Setup forces seat 2 even when we are one of the players.
		if (isSetup()) return 2;
	    return indexOfPlayer(registry.host);
	}
	
	/**
	 * Returns whether the game's type is a valid name index. 
	 */
	public final boolean isSpecialType()
	{
		return GameRecord.isValidNameIndex(gameType);
	}
	
	/**
	 * Returns the player index of a player: 0, 1, or 2 if it is neither.
	 */
	public final int indexOfPlayer(Object player)
	{
		// Without a handicap, or for types up to 1, both lookups return the third entry. A match
		// then gives 0, and 1 is never returned.
		if (getPlayerColor(0).equals(player))
			return 0;
		if (getPlayerColor(1).equals(player))
			return 1;
		return 2;
	}
	
	/**
	 * Calculate player color for a game.
	 * Without a handicap or for game types up to 1, this is always the
	 * third entry.
	 */
	public final Player getPlayerColor(int byColor)
	{
        if (!hasHandicap || gameType <= 1)
            return colors[2];
		return colors[byColor];
	}
	
	/**
	 * Determines the opponent a challenger would be playing in this game.
	 * With a handicap and game type 2 this is the third entry.
	 */
	public final Player getOpponentColor()
	{
	    return (!hasHandicap || gameType != 2) ?
	    	getPlayerColor(1) : colors[2];
	}
	
	/**
	 * Has this game been scored yet?
	 */
	public final boolean hasResult()
	{
		return (flags & 0x10000) != 0;
	}
	
	public final boolean isForfeited()
	{
		return (flags & 0x20000) != 0;
	}
	
	public final boolean isCounted()
	{
		return (flags & 0x40000) != 0;
	}
	
	/**
	 * Does this game have a winner?
	 */
	public final boolean hasWinner()
	{
		return getResultCode() != 0;
	}
	
	/**
	 * Gets the game's result code from the flags.
	 */
	public final int getResultCode()
	{
		// Bits 19 to 22 give a value from 0 to 15. For example, 0x180000 gives 3.
		return (flags & 0x780000) >> 19;
	}
	
	/**
	 * @return the board's current move number, or from the flags if
	 *         there's no board
	 */
	public final int getCurrentMoveNumber()
	{
		// Once scored, the low 16 bits hold the score, so 0 is returned instead.
		if (board == null)
		    return hasResult() ? 0 : flags & 0xffff;
		return board.tree.current.moveNumber;
	}
	
	/**
	 * Calculates the final score.
	 * @throws IllegalStateException if the game hasn't been scored.
	 */
	public final short getScore()
	{
		if (!hasResult())
			throw new IllegalStateException("Asked for score in a game " +
					"that wasn't scored yet");
		// Sign-extends the low 16 bits, so 0xFFFE becomes -2.
		return (short) flags;
	}
	
	/** Stops watching this game. */
	public final void leave()
	{
		Packet outBuf = newPacket((short) 0x4404);
		outBuf.writeString(registry.host.name);
		registry.send(outBuf);
	}
	
	/**
	 * Sends the player's name as a name request. 
	 */
	public final void sendOwner(Player player)
	{
		sendOwner(player.name);
	}
	
	public final void sendOwner(String name)
	{
		Packet outBuf = newPacket((short) 0x441A);
		outBuf.writeString(name);
		registry.send(outBuf);
	}
	
	/** Accepts the opponent's undo request. */
	public final void sendUndoAccept()
	{
		registry.send(newPacket((short) 0x440F));
	}
	
	/**
	 * Sends our seat to the server. */
	public final void sendResign()
	{
		Packet outBuf = newPacket((short) 0x4410);
		outBuf.writeByte((byte) getSeat());
		registry.send(outBuf);
	}
	
	/**
	 * Asks the opponent for an undo.
	 *
	 * @param seat the opponent's seat
	 */
	public final void sendUndoRequest(int seat)
	{
		Packet outBuf = newPacket((short) 0x440C);
		outBuf.writeByte((byte) seat);
		registry.send(outBuf);
	}
	
	public final void sendAddTime(int seat, int seconds)
	{
		Packet outBuf = newPacket((short) 0x440D);
		outBuf.writeInt(seconds);
		outBuf.writeByte((byte) seat);
		registry.send(outBuf);
	}
	
	/** Pass. */
	public final void sendPass()
	{
		registry.send(newPacket((short) 0x440E));
	}
	
	/**
	 * Sends a switch request for a player through the joined game, if
	 * there is one. */
	public final static void sendPlayerSwitch(ServerConnection registry,
	        Player switchPlayer)
	{
	    Game pendingGame = (Game) registry.pendingCallbacks.get(gameKey);
	    if (pendingGame != null)
	    {
	        Packet outBuf = pendingGame.newPacket((short) 0x4422);
	        outBuf.writeString(switchPlayer.name);
	        outBuf.writeString(registry.host.name);
			registry.send(outBuf);
	    }
	}
	
	public final static boolean isPrivate(ServerConnection registry)
	{
	    Game game = (Game) registry.pendingCallbacks.get(gameKey);
	    return game != null && game.isPrivate;
	}
	
	/**
	 * Sends game settings.
	 */
	public final void propose(GameSettings settings)
	{
		Packet outBuf = newPacket((short) 0x4400);
		settings.writePlayerOrder(outBuf, registry);
		settings.write(outBuf);
		registry.send(outBuf);
	}
	
	/** Declines a challenger. */
	public final void sendDecline(String playerName, GameSettings settings)
	{
		Packet outBuf = newPacket((short) 0x4429);
		outBuf.writeString(playerName);
		settings.write(outBuf);
		registry.send(outBuf);
	}
	
	/**
	 * Sends an accept and marks this game finished. */
	public final void sendAccept()
	{
		registry.send(newPacket((short) 0x442E));
		// Set right after sending, without waiting for the server.
		finished = true;
	}
	
	/** Marks this game as over. */
	public final void markOver()
	{
	    dismissed = true;
	    notifyState(26);
	}
	
	/**
	 * Is this a type 6 game that hasn't been dismissed yet?
	 */
	public final boolean isSettling()
	{
        return gameType == 6 && !dismissed;
	}
	
	/**
	 * Sends a chat mode.
	 */
	public final void sendChatMode(int mode)
	{
		Packet outBuf = newPacket((short) 0x4434);
		outBuf.writeByte((byte) mode);
		registry.send(outBuf);
	}
	
	/**
	 * Sends the server a point.
	 */
	public final void sendMove(BoardPoint point)
	{
		Packet outBuf = newPacket((short) 0x4427);
		outBuf.writePoint(point);
		registry.send(outBuf);
	}
	
	public final void sendNote(String note)
	{
	    sendText(note, (short) 0x443F);
	}
	
	public final void sendChat(String text)
	{
	    sendText(text, (short) 0x4436);
	}
	
	public final void sendStatus(String message)
	{
	    sendText(message, (short) 0x4450);
	}
	
	/** Sends text, cut to 4000 characters. */
	private final void sendText(String text, short typeCode)
	{
        // Texts over 4000 characters are cut to their first 4000.
        if (text.length() > 4000) text = text.substring(0, 4000);
	    Packet outBuf = newPacket(typeCode);
		outBuf.write(text);
		registry.send(outBuf);
	}
	
	/** Sends a point with a flag. */
	public final void sendDeadMark(BoardPoint point, boolean dead)
	{
		Packet outBuf = newPacket((short) 0x4407);
		outBuf.writePoint(point);
		outBuf.writeBoolean(dead);
		registry.send(outBuf);
	}
	
	/** Approves the current undo. */
	public final void sendUndoAck()
	{
		registry.send(newPacket((short) 0x4438));
	}
	
	public final void unregister()
	{
		// Joined or paused games stay registered. 0x4402 bypasses this check.
		if (!joined && pauseDepth == 0)
			super.unregister();
	}
	
	/** Used by clock panel.  Returns null if the clock value is 0. */
	public final Object getClockValue()
	{
	    return (clockValue == 0) ? null : new Integer(clockValue);
	}
	
	public final boolean isMyTurn()
	{
	    // Also true whenever waitingForUndo has been set.
	    return (waitingForUndo || getOpponentColor().equals(registry.host));
	}
	
	public final boolean hasTimeWarning()
	{
		return (flags & 0x800000) != 0;
	}
	
	/**
	 * Is this a game in setup?
	 */
	public final boolean isSetup()
	{
		return (flags & 0x2000000) != 0;
	}
	
	/**
	 * Is this a game in teaching mode?
	 */
	public final boolean isTeaching()
	{
		return (flags & 0x1000000) != 0;
	}
	
	/**
	 * Sends a flip-owner message. */
	public final void sendOwnerFlag(boolean isOwner)
	{
		Packet outBuf = newPacket((short) 0x4440);
		// Sends all known flags with one bit changed, the same bit hasTimeWarning() reads. Local
		// flags are unchanged until the server sends the game again.
		outBuf.writeInt(isOwner ? flags | 0x800000 : flags & 0xff7fffff);
		registry.send(outBuf);
	}
	
	/**
	 * Sends a flip-teaching message. */
	public final void sendTeachingFlag(boolean isTeaching)
	{
		Packet outBuf = newPacket((short) 0x4440);
		outBuf.writeInt(isTeaching ? flags | 0x1000000 :
				flags & 0xfeffffff);
		registry.send(outBuf);
	}
	
	public final boolean equals(Object o)
	{
		// Identity only, so two Game objects with one code are never equal.
		if (this == o) return true;
		return false;
	}
	
	/**
	 * Sends bytes to the server.
	 */
	public final void sendBytes(byte[] data)
	{
		Packet outBuf = newPacket((short) 0x4442);
	    outBuf.writeBytes(data, 0, data.length);
		registry.send(outBuf);
	}
	
	/**
	 * Sends a resume message.
	 */
	public final void sendResume()
	{
	    registry.send(newPacket((short) 0x4443));
	}
	
	/**
	 * Calculates how many milliseconds have elapsed in an autoplaying game.
	 */
	public final int getElapsedMillis()
	{
	    return (clockRate == 0) ? (int) startMillis : (int)
	    	((System.currentTimeMillis() - startMillis) * clockRate);
	}
	
	/**
	 * Sends the autoplay rate and time.
	 */
	public final void sendClock(float realSeconds, int autoplayTime)
	{
		Packet outBuf = newPacket((short) 0x444B);
		// The inverse of the 0x444B parse: 1.5 seconds is sent as 150.
		outBuf.writeShort((short) (realSeconds * 100));
		outBuf.writeInt(autoplayTime);
		registry.send(outBuf);
	}
}
