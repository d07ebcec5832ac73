package unnamed;

import java.util.Locale;

/**
 * A user as the server describes it. Players are equal when their names are, ignoring case, and
 * a Player also equals a String holding its name.
 * <p>
 * The record, both ways (write and the reading constructor), 17 bytes:
 * <pre>
 *   name    10 bytes, one byte a char, padded with 0 (readName)
 *   flags   int, the bits below
 *   level   byte, the user's standing 0..5: 3 and up moderate, 4 and up administer
 *   rating  short, the playing rank: below 1 none, 1..30 = 30 kyu..1 kyu, 31..39 = 1..9 dan,
 *           40 and up professional (RankUtil.formatRank)
 * </pre>
 * Flag bits: 0x1 guest, 0x2 limited, 0x4 subscriber, 0x8 online, 0x10 gone, 0x20 away, 0x40 busy,
 * 0x80 playing, 0x100 engine, 0x200 extended game types, 0x400 expert, 0x800 highlighted,
 * 0x1000 hidden, 0x2000 team member, 0x4000 primary, 0x8000 marked, 0x10000 invited,
 * 0x20000 avatar, 0x40000 points public, 0x80000 verified, 0x100000 banned, 0x200000 private,
 * 0x400000 notified, 0x800000 timed, 0x1000000 paused, 0x2000000 flagged, 0x4000000 known.
 * A password travels as hash(password) alone: h = h * 1000003 + c over its chars, from 0,
 * in 64 bits.
 */
public final class Player implements Comparable {
    public final String name;
    /** The name again: messengers and subscriptions are keyed by it. */
    public final String id;
    /** Avatar images are asked for and sent back under the name. */
    public final String imageKey;
    public long timestamp;
    private int flags;
    private int level;
    private int rating;

    public Player(String name) {
        this.name = name;
        this.id = name;
        this.imageKey = name;
    }

    public Player(LittleEndianReader reader) {
        this(reader.readName());
        flags = reader.readInt();
        level = reader.readByte();
        rating = reader.readShort();
    }

    /** Appends this player's record to a packet. */
    public final void write(Packet packet) {
        packet.writeName(name);
        packet.writeInt(flags);
        packet.writeByte((byte) level);
        packet.writeShort((short) rating);
    }

    /** One to ten ASCII letters or digits. */
    public static final boolean isValidName(String name) {
        if (name.length() < 1 || name.length() > 10)
            return false;
        for (int i = 0; i < name.length(); i++)
            if (name.charAt(i) > 127 || !Character.isLetterOrDigit(name.charAt(i)))
                return false;
        return true;
    }

    public static final String normalize(String name) {
        return name.toLowerCase(Locale.ROOT);
    }


    public static final long hash(String password) {
        long hash = 0;
        for (int i = 0; i < password.length(); i++)
            hash = hash * 1000003 + password.charAt(i);
        return hash;
    }

    public final String key() { return normalize(name); }


    public final boolean equals(Object o) {
        if (o instanceof Player)
            return key().equals(((Player) o).key());
        return o instanceof String && key().equals(normalize((String) o));
    }

    public final int hashCode() { return key().hashCode(); }

    public final int compareTo(Object o) { return key().compareTo(((Player) o).key()); }

    public final String getName() { return name; }

    public final String getDisplayName() { return name + " [" + RankUtil.formatDefault(rating) + "]"; }

    /** The name, with the rank when there is one. */
    public final String getText() { return rating < 1 ? name : getDisplayName(); }

    // One standing, read under the names its callers use.
    public final int getLevel() { return level; }
    public final void setLevel(byte level) { this.level = level; }

    // One playing rank, likewise.
    public final int rank() { return rating; }

    private boolean has(int bit) { return (flags & bit) != 0; }

    private void set(int bit, boolean on) { flags = on ? flags | bit : flags & ~bit; }

    public final boolean isGuest() { return has(0x1); }
    public final void setGuest(boolean on) { set(0x1, on); }
    public final boolean isLimited() { return has(0x2); }
    public final boolean isSubscriber() { return has(0x4); }
    public final boolean isOnline() { return has(0x8); }
    public final boolean isGone() { return has(0x10); }
    public final boolean isAway() { return has(0x20); }
    public final boolean isBusy() { return has(0x40); }
    public final boolean isPlaying() { return has(0x80); }
    public final boolean isEngine() { return has(0x100); }
    public final boolean isHuman() { return !has(0x100); }
    public final boolean hasExtendedTypes() { return has(0x200); }
    public final boolean isExpert() { return has(0x400); }
    public final boolean isHighlighted() { return has(0x800); }
    public final boolean isHidden() { return has(0x1000); }
    public final boolean isTeamMember() { return has(0x2000); }
    public final boolean isPrimary() { return has(0x4000); }
    public final boolean isMarked() { return has(0x8000); }
    public final boolean isInvited() { return has(0x10000); }
    public final boolean hasAvatar() { return has(0x20000); }
    public final boolean isPublic() { return has(0x40000); }
    public final void setPublic(boolean on) { set(0x40000, on); }
    public final boolean isVerified() { return has(0x80000); }
    public final boolean isBanned() { return has(0x100000); }
    public final boolean isPrivateMode() { return has(0x200000); }
    public final void setPrivateMode(boolean on) { set(0x200000, on); }
    public final boolean isNotified() { return has(0x400000); }
    public final void setNotified(boolean on) { set(0x400000, on); }
    public final boolean isTimed() { return has(0x800000); }
    public final boolean isPaused() { return has(0x1000000); }
    public final void setFlagged(boolean on) { set(0x2000000, on); }
    public final void markKnown(boolean on) { set(0x4000000, on); }
}
