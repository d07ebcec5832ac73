package unnamed;

/**
 * The rules of a game: ruleset, board size, handicap, komi and time system.
 * Rulesets: 0 Japanese, 1 Chinese, 2 AGA, 3 NZ. Time systems: 0 none,
 * 1 absolute, 2 byo-yomi, 3 Canadian. The setters reject values out of range
 * with an IllegalArgumentException.
 */
public class Rules {
    public int ruleSet = 0;
    public int size = 19;
    public int handicap = 0;
    public float komi;
    public int timeSystem = 0;

    private int mainTime = 0;
    private int byoYomiTime = 0;
    private int byoYomiPeriods = 0;
    private int byoYomiStones = 0;

    public Rules() {
        komi = getDefaultKomi();
    }

    public Rules(int size) {
        this();
        setSize(size);
    }

    public Rules(Rules r) {
        ruleSet = r.ruleSet;
        size = r.size;
        handicap = r.handicap;
        komi = r.komi;
        timeSystem = r.timeSystem;
        mainTime = r.mainTime;
        byoYomiTime = r.byoYomiTime;
        byoYomiPeriods = r.byoYomiPeriods;
        byoYomiStones = r.byoYomiStones;
    }

    public final void setSize(int size) {
        // BoardPoint and GoBoard hold points up to 38.
        if (size < 2 || size > 38) throw new IllegalArgumentException();
        this.size = size;
    }

    public final void setType(int ruleSet) {
        if (ruleSet < 0 || ruleSet > 3) throw new IllegalArgumentException();
        this.ruleSet = ruleSet;
    }

    public final void setKomi(float komi) {
        this.komi = komi;
    }

    public void setHandicap(int handicap) {
        if (handicap < 0) throw new IllegalArgumentException();
        this.handicap = handicap;
    }

    public final void setTimeSystem(int timeSystem) {
        if (timeSystem < 0 || timeSystem > 3) throw new IllegalArgumentException();
        this.timeSystem = timeSystem;
    }

    /** Main time in seconds, without the byo-yomi periods. */
    public final void setMainTime(int seconds) {
        if (seconds < 0) throw new IllegalArgumentException();
        mainTime = seconds;
    }

    public final void setByoYomiTime(int seconds) {
        if (seconds < 0) throw new IllegalArgumentException();
        byoYomiTime = seconds;
    }

    public void setByoYomiPeriods(int periods) {
        if (periods < 0) throw new IllegalArgumentException();
        byoYomiPeriods = periods;
    }

    public void setByoYomiStones(int stones) {
        if (stones < 0) throw new IllegalArgumentException();
        byoYomiStones = stones;
    }

    public final int getMainTime() { return mainTime; }

    public final int getByoYomiTime() { return byoYomiTime; }

    public final int getByoYomiPeriods() { return byoYomiPeriods; }

    public final int getByoYomiStones() { return byoYomiStones; }

    /** Komi for the ruleset; a handicap game gets half a point. */
    public final float getDefaultKomi() {
        if (handicap > 0) return 0.5f;
        return new float[] {6.5f, 7.5f, 7.5f, 7.0f}[ruleSet];
    }

    /** 0 simple ko (Japanese), 1 positional superko (Chinese; the player to move is ignored),
        2 situational superko (AGA, NZ). */
    public final int getKoType() {
        return new int[] {0, 1, 2, 2}[ruleSet];
    }

    /** True when the score counts territory and prisoners (Japanese), false for area. */
    public final boolean isTerritoryScoring() {
        return ruleSet == 0;
    }

    public boolean equals(Object o) {
        if (!(o instanceof Rules)) return false;
        Rules r = (Rules) o;
        return ruleSet == r.ruleSet && size == r.size && handicap == r.handicap &&
            komi == r.komi && timeSystem == r.timeSystem && mainTime == r.mainTime &&
            byoYomiTime == r.byoYomiTime && byoYomiPeriods == r.byoYomiPeriods &&
            byoYomiStones == r.byoYomiStones;
    }

    public int hashCode() {
        return ((ruleSet * 41 + size) * 41 + handicap) * 41 + Float.floatToIntBits(komi) +
            (timeSystem * 41 + mainTime) * 41 + byoYomiTime + byoYomiPeriods * 7 + byoYomiStones;
    }
}
