package unnamed;

/**
 * The settings of a single game for one player.  Note that GameSettings
 * is not immutable.  The player field cannot be changed once a
 * GameSettings object is instantiated.
 */
public final class GameSettings extends Rules {
    /**
     * Private keys for the connection's pendingCallbacks map. Only this class can reach them, so
     * only storeSettings writes these entries.
     */
    private static final Object settingsKey = new Object(),
				nameKey = new Object();


    /**
     * Requested player.  Could be null.
     */
    public final Player player;

    /**
     * 0 indicates that the local player is the first player. 1 indicates
     * the local player is the second player. -1 is the default.
     */
    public int playerOrder;

    /**
     * Read from and written to the same flags byte as isPrivate; see write(Packet, boolean).
     */
    public int gameType;

    public boolean isPrivate = false;

    public boolean scoreTerritory = true;


    public GameSettings() {
	super();
	player = null;
	playerOrder = -1;
    }


    /**
     * Copies r. Any player already held by r is kept.
     */
    public GameSettings(Rules r) { this(r, null); }


    /**
     * An explicit player wins over the one in r. When r is a plain Rules, gameType, isPrivate and
     * scoreTerritory keep their field defaults (0, false, true).
     */
    public GameSettings(Rules r, Player player) {
	super(r);

	if (r instanceof GameSettings) {
	    GameSettings gs = (GameSettings) r;
	    this.player = (player == null ? gs.player : player);
	    playerOrder = gs.playerOrder;
	    gameType = gs.gameType;
	    isPrivate = gs.isPrivate;
	    scoreTerritory = gs.scoreTerritory;
	} else {
	    this.player = player;
	    playerOrder = -1;
	}
    }


    /**
     * Reads eight ints in a fixed order. The last two are read even when timeSystem is not 3, so the reader
     * always ends past the whole block.
     */
    public GameSettings(LittleEndianReader r) {
	player = null;
	playerOrder = -1;
	setType(r.readInt());
	setSize(r.readInt());
	setTimeSystem(r.readInt());
	int mainTime = r.readInt();
	int byoYomiTime = r.readInt();
	int byoYomiPeriods = r.readInt();
	// Time systems: 0 = none, 2 = byo-yomi, 3 = Canadian
	if (timeSystem != 0) {
	    // When timeSystem is 2, main time is stored without the byo-yomi periods. Example: 1800 total, 30
	    // per period, 5 periods gives 1800 - 150 = 1650.
	    setMainTime(timeSystem == 2 ? mainTime - byoYomiTime*byoYomiPeriods :
		mainTime);
	}
	if (timeSystem == 2) {
	    setByoYomiTime(byoYomiTime);
	    setByoYomiPeriods(byoYomiPeriods);
	}
	int ccTime = r.readInt();
	if (timeSystem == 3) setByoYomiTime(ccTime);
	int ccStones = r.readInt();
	if (timeSystem == 3) setByoYomiStones(ccStones);
	setKomi(getDefaultKomi());
    }


    /**
     * Whichever of the two players equals self decides playerOrder, and the other becomes player.
     * If neither matches, self is taken as the second player.
     */
    public GameSettings(LittleEndianReader r, GameSettings gs, Player self) {
	Player p0 = new Player(r);
	Player p1 = new Player(r);
	if (self.equals(p0)) {
	    playerOrder = 0;
	    player = p1;
	} else {
	    playerOrder = 1;
	    player = p0;
	}
	byte b = r.readByte();
	isPrivate = GameRecord.hasHighBit(b);
	gameType = GameRecord.decodeGameType(b);
	// The second flags byte carries the territory scoring bit (0x2).
	scoreTerritory = (r.readByte() & 0x2) != 0;
	setTimeSystem(gs.timeSystem);
	// -1 in gs means the value is not set, so the default is left in place.
	if (gs.getByoYomiTime() != -1) setByoYomiTime(gs.getByoYomiTime());
	if (gs.getByoYomiPeriods() != -1)
	    setByoYomiPeriods(gs.getByoYomiPeriods());
	if (gs.getByoYomiStones() != -1)
	    setByoYomiStones(gs.getByoYomiStones());
	BoardState.readRules(this, r);
    }


    public final void write(Packet p) { write(p, false); }


    /**
     * The second byte holds bit 0x1 for teaching and bit 0x2 for territory scoring.
     */
    public final void write(Packet p, boolean teaching) {
	p.writeByte(GameRecord.encodeFlags(gameType, isPrivate));
	byte b = 0;
	if (teaching) b |= 0x1;
	if (scoreTerritory) b |= 0x2;
	p.writeByte(b);
	BoardState.writeRules(this, p);
    }


    /**
     * Identity is the player alone. Settings with a null player are unequal to everything,
     * themselves included.
     */
    public final boolean equals(Object o) {
	if (o == null || !(o instanceof GameSettings)) return false;
	GameSettings gs = (GameSettings) o;
	return player != null && gs.player != null && player.equals(gs.player);
    }


    /**
     * scoreTerritory is not part of this comparison.
     */
    public final boolean sameSettingsAs(GameSettings go) {
	return player != null && player.equals(go.player) &&
	    playerOrder == go.playerOrder && gameType == go.gameType &&
	    isPrivate == go.isPrivate && super.equals(go);
    }


    public static final void readInto(ServerConnection conn,
				    LittleEndianReader r) {
	GameSettings gs = new GameSettings(r);
	String name = r.readRemainingString();
	storeSettings(conn, gs, name);
    }


    public static final void storeSettings(ServerConnection conn,
					    GameSettings gs, String name) {
	// Works on a copy so the caller's object keeps its handicap and komi.
	gs = new GameSettings(gs);
	gs.setHandicap(0);
	gs.setKomi(gs.getDefaultKomi());
	conn.pendingCallbacks.put(GameSettings.settingsKey, gs);
	conn.pendingCallbacks.put(GameSettings.nameKey, name);
    }


    public static final GameSettings loadSettings(ServerConnection conn) {
	GameSettings gs = (GameSettings)
	    conn.pendingCallbacks.get(GameSettings.settingsKey);
	if (gs == null) return(new GameSettings());
	// Returns a copy so callers cannot change the stored entry.
	return new GameSettings(gs);
    }


    public final void setHandicap(int h) {
	// Only values above 9 are rejected here. Lower values go to Rules unchanged.
	if (h > 9) throw new IllegalArgumentException();
	super.setHandicap(h);
    }


    public static final String getStoredName(ServerConnection conn) {
	return (String) conn.pendingCallbacks.get(nameKey);
    }


    public final void setByoYomiStones(int bs) {
	// Clamped to 32767.
	if (bs > Short.MAX_VALUE) bs = Short.MAX_VALUE;
	super.setByoYomiStones(bs);
    }


    public final void setByoYomiPeriods(int bp) {
	if (bp > Short.MAX_VALUE) bp = Short.MAX_VALUE;
	super.setByoYomiPeriods(bp);
    }


    /**
     * Write the players in the proper order.
     */
    public final void writePlayerOrder(Packet p, ServerConnection conn) {
	Player self = conn.host;
	// Only 0 puts self first. 1 and the default -1 both write the opponent first. player must be
	// non-null.
	if (playerOrder == 0) {
	    self.write(p);
	    player.write(p);
	} else {
	    player.write(p);
	    self.write(p);
	}
    }


    /**
     * Handicap and komi for the two players' ranks (below 1: none): a stone for each rank between
     * them, or half a point of komi for one rank; even ranks keep the ruleset's komi.
     */
    public final void applyRanks(int whiteRank, int blackRank) {
	int diff = (whiteRank < 1 || blackRank < 1) ? 0 : whiteRank - blackRank;
	setHandicap(diff < 2 ? 0 : Math.min(diff, 9));
	setKomi(diff == 1 ? 0.5f : getDefaultKomi());
    }


    public final int getTotalTime() {
	// Example: size 19 gives 361 * 7 / 20 = 126.
	int moves = (size*size) * 7 / 20;
	switch (timeSystem) {
	case 0:
	    return 7200;

	case 1:
	    return getMainTime();

	case 2: {
	    int up = getMainTime() + getByoYomiTime()*getByoYomiPeriods();
	    // Example: main 1800, 30 per period, 5 periods, 126 moves gives 1800 + 150 + 29 * 126 / 2
	    // = 3777.
	    up += (getByoYomiTime() - 1) * moves / 2;
	    return up;
	}

	case 3: {
	    // The number of stones is capped at moves. The weight grows with the log of that number,
	    // up to 1. Example: 25 stones, 300 per period, main 600 gives weight 0.822, so 600 + 126 *
	    // 300 * 0.822 / 25 = 1842.
	    int factor = getByoYomiStones();
	    if (factor > moves) factor = moves;
	    double weight = 0.5 + 0.1*Math.log(factor);
	    if (weight > 1) weight = 1;
	    return getMainTime() + (int)
		(moves*getByoYomiTime()*weight/factor);
	}

	default:
	    throw new RuntimeException();
	}
    }
}
