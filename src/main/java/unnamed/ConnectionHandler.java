/*
 * Registers this handler in the connection's pendingCallbacks map under getPrefix() plus the
 * player's key, and keeps a per-player count of live handlers in the connection's sessions map.
 * The first registration for a player other than the host sends a 512 packet with the player's
 * name. The release that brings the count to zero sends a 513 packet and drops the entry. dispatch
 * routes incoming events to the handler found by prefix and normalized name.
 */
package unnamed;

public abstract class ConnectionHandler extends EventSource
{
    public ConnectionHandler(ServerConnection conn, Player player)
    {
        connection = conn;
	conn.pendingCallbacks.put(getPrefix() + player.key(), this);
	Integer count = (Integer)conn.sessions.get(player);
	if (count == null)
	{
	    if (!player.equals(conn.host))
	    {
		Packet packet = new Packet((short) 512);
		packet.writeString(player.name);
		conn.send(packet);
	    }
	}
	else
	    count = new Integer(count.intValue() + 1);
	// A first registration stores 1; otherwise the incremented count is stored, so 2 becomes 3.
	conn.sessions.put(player, count != null ? count : new Integer(1));
    }



    public static final ConnectionHandler find
    (ServerConnection connection, String prefix, String player)
    {
	// A handler is found only when prefix plus Player.normalize(player) equals the key the
	// constructor built from getPrefix() and player.key().
	return (ConnectionHandler)connection.pendingCallbacks.get(prefix + Player.normalize(player));
    }



    public static final void dispatch
    (ServerConnection connection, String key, Player player,
     int reason, Object data)
    {
	ConnectionHandler h = find(connection, key, player.name);
	if (h != null)
	    h.handle(player, reason, data);
    }



    public abstract void handle(Player player, int reason, Object data);



    public final void release(Player player)
    {
	connection.pendingCallbacks.remove(getPrefix() + player.key());
	// Expects a constructor call for this player to have run first, since the count is unboxed
	// without a null check.
	int n = ((Integer)connection.sessions.get(player)).intValue() - 1;
	if (n == 0)
	{
	    connection.sessions.remove(player);
	    if (!player.equals(connection.host))
	    {
		Packet packet = new Packet((short) 513);
		packet.writeString(player.name);
		connection.send(packet);
	    }
	}
	else
	    connection.sessions.put(player, new Integer(n));
    }



    public abstract String getPrefix();
    public final ServerConnection connection;
}
