/*
 * Tracks one pending server request per user name, stored in server.pendingCallbacks under "ud:"
 * plus the normalized name. The first addChannelListener for a name sends 0x1e, and later calls
 * before the reply only join the same listener list. handleReply reads the rest of the packet as
 * shorts and fires event 0 with the name and the ids. It then drops the entry, so the next request
 * sends again.
 */
package unnamed;

public final class UserDataChannel extends EventSource {

    private UserDataChannel(ServerConnection server, String name) {
        // The channel is registered before the request is sent, so handleReply can find it by the
        // same key.
        server.pendingCallbacks.put(keyFor(name), this);
        final Packet subscribePacket = new Packet((short) 0x1e);
        subscribePacket.writeString(name);
        server.send(subscribePacket);
    }

    public static final void addChannelListener(ServerConnection server, String name, Listener listener) {
        UserDataChannel channel;
        if ((channel = (UserDataChannel) server.pendingCallbacks.get(keyFor(name))) == null)
            (new UserDataChannel(server, name)).addListener(listener);
        else
            channel.addListener(listener);
    }

    public static final void handleReply(ServerConnection server, String name, LittleEndianReader packet) {
        final String key = keyFor(name);
        final UserDataChannel channel = (UserDataChannel) server.pendingCallbacks.get(key);
        // Two bytes per id. For example, 6 remaining bytes give 3 ids.
        final short ids[] = new short[packet.remaining() / 2];
        int i = 0;
        while (packet.remaining() != 0) {
            ids[i] = packet.readShort();
            i++;
        }
        channel.notifyStateWithValue(0, new Object[] {name, ids});
        server.pendingCallbacks.remove(key);
    }

    private static String keyFor(String name) {
        // Names that Player.normalize maps to the same text share one entry.
        return "ud:" + Player.normalize(name);
    }
}
