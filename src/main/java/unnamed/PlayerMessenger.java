package unnamed;

/**
 * Conversation channel with a single player.
 */
public final class PlayerMessenger extends ConnectionHandler {
	/* -------------------- Instance data -------------------- */

	public boolean hasPending;

	/** The player on the other end. */
	public Player player;

  /* -------------------- Interface -------------------- */

	public PlayerMessenger(ServerConnection connection, Player player) {
		super(connection, player);
		this.player = player; }

	/** Fire an event carrying the given text. */
	public final void sendText(String text) {
		notifyStateWithValue(50, text); }

	/** Fire the signal event. */
	public final void sendSignal() {
		notifyState(52); }

	/** Send a type 45 packet for this player. */
	public final void sendJoin() {
		// Packet 45 carries the host id, then the player id.
		Packet packet = new Packet((short) 45);
		packet.writeName(connection.host.id);
		packet.writeName(player.id);
		connection.send(packet); }


  /* -------------------- Access -------------------- */

    public final void release() {
        super.release(player); }

	public static final PlayerMessenger create(ServerConnection connection, Player player) {
		// The key uses the same "F1:" prefix that getPrefix returns, plus the player id.
		return (PlayerMessenger)find(connection, "F1:", player.id); }

  /* -------------------- Implementation -------------------- */
	public final void handle(Player source, int type, Object data) {
		// The player is replaced by the sender before event 51 fires.
		player = source;
		notifyStateWithValue(51, source); }

	public final void sendChatMessage(String text) {
		// Packet 46 carries the host id, a zero int, the player id, then the text.
		Packet packet = new Packet((short) 46);
		packet.writeName(connection.host.id);
		packet.writeInt(0);
		packet.writeName(player.id);
		packet.writeString(text);
		connection.send(packet); }

	public final String getPrefix() {
		return "F1:"; }
}
