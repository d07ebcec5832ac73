package unnamed;

import java.util.Date;
import java.util.Locale;

/**
 * Header contains saved data records.
 */
public final class RecordHeader extends ConnectionHandler
{
	/** The user who owns the header. */
	public  Player	     owner; 
	/** Users locale code for reading. */
	public  Locale       locale;
	/** The title of the file. */
	public  String      title;
	/** The summary of the file */
	public  String    summary;
	/** Notes on the file */
	public  String      notes;
	/** When the file was created */
	public  Date  createdAt;
	/** When the file was last modified. */
	public  Date   modifiedAt;
	/** When the file was last played. */
	public  Date lastPlayedAt;

	/** Key of a linked user; when set it is sent as an id on save. */
	public String linkedKey = null;

	/** Set when a field has changed since the last save. */
	public boolean dirty = false;


	//********************************************************************
	// Constructors
	//********************************************************************

	/**
	 * Create a new file header and load it from the reader.
	 */
	public RecordHeader(ServerConnection c, Player o, LittleEndianReader r) {
		super(c, o);
		owner = o;
		load(o, r);
	}


	/** Called when we load the file from a packet. */
	public final void load(Player account, LittleEndianReader reader) {
		owner = account;
		// A leading long is read and discarded.
		reader.readLong();
		title         = reader.readChars(50);
		summary       = reader.readChars(70);
		notes         = reader.readChars(1000);
		// A 100-character field is read and discarded.
		reader.readFixedAscii(100);
		createdAt     = new Date(reader.readLong());
		modifiedAt    = new Date(reader.readLong());
		String locale = reader.readFixedAscii(5);
		// Five characters: language from positions 0-1 and country from 3-4, as in "en_US". A
		// shorter string throws.
		this.locale  = new Locale(locale.substring(0,2), locale.substring(3,5));
		long millisSince = reader.readLong();
		// Zero means never played and gives null.
		lastPlayedAt = (millisSince == 0) ? null : new Date(millisSince);
		notifyState(0);
	}


	/** Handle a state change. */
	public final void handle
	(Player account, int state, Object value) {
		// State 0 records the owner and moves to state 1; state 1 sends packet 7 with the account
		// name.
		switch (state) {
		 case 0: owner = account;
			 notifyState(1); return; 
		 case 1: Packet p = new Packet((short) 7);
			 p.writeName(account.name);
			 connection.send(p);
			 return;
		}
	}


	/** Release the owner. */
	public final void release() {super.release(owner);}


    // ********************************************************* MISCELLANEOUS

	/** Prefix for the header cache. */
	public final String getPrefix() {return "F3:";}


	/** Find a file header by key. */
	public static final RecordHeader openRecord(ServerConnection c, String key)
	  {return (RecordHeader)find(c, "F3:", key);}

	//********************************************************************
	// Public Methods
	//********************************************************************

	/** Is the owner the connection's host. */
	public final boolean isOwnedByCurrent() {return owner.equals(connection.host);}

	/** Set the title. */
	public final void setTitle(String t) {dirty |= !t.equals(title); title = t;}

	/** Send the header when it changed, is linked, or the host level is at least 4. */
	public final void save() {
		// Sends when the header is linked, changed, or the host level is at least 4.
		if (linkedKey != null || dirty || connection.host.getLevel() >= 4) {
			// dirty is cleared before sending, so a failed send still counts as saved.
			dirty = false;
			Packet p = new Packet((short) 8);
			p.writeBoolean(linkedKey != null);
			owner.write(p);
			// 0 when no user is linked.
			p.writeLong((linkedKey == null) ? 0L : Player.hash(linkedKey));

			p.writeChars(title, 50);
			p.writeChars(summary, 70);
			p.writeChars(notes, 1000);
			// The 100-character field and the two longs are always sent blank and zero, so the
			// dates held here are never sent.
			p.writeFixedString("", 100);
			p.writeLong(0L);
			p.writeLong(0L);

			connection.send(p);
		}
	}

	/** Set whether the header counts as changed. */
	public final void markDirty(boolean newValue) {dirty = newValue;}

	/** Set the summary. */
	public final void setSummary(String s) {dirty |= !s.equals(summary); summary = s;}

	/** Set the notes in a file. */
	public final boolean setNotes(String text) {
		// Rejects text longer than the 1000-character field and leaves notes and dirty unchanged.
		// A null argument throws.
		if (text.length() > 1000)
		  return false;
		dirty |= !text.equals(notes);
		notes = text;
		return true;
	}

	/** User action indicating save. */
	public final void requestSave() {notifyState(2);}
}
