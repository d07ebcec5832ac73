/*
 * Keeps the set of Game entries for one of two server lists (slot 0 or 1). subscribe sends 0x4500
 * and starts an empty set. Message 0x4503 adds games and asks the server about unknown request ids
 * with one 0x31b packet, and 0x4502 removes one game. unsubscribe drops every game, sends 0x4501
 * and stays busy until the server callback runs. A subscribe that arrives during that wait is
 * deferred and replayed by the callback. Each held game carries itemListener and one extra pause
 * count, and removeItem takes both back.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

public final class MatchList extends KeyedEntity {

    public HashSet items;
    private boolean busy = false;
    private boolean deferred = false;

    public MatchList(ServerConnection server, short id) {
        super(server, 5, id, true);
        // Only slots 0 and 1 are accepted.
        if (id < 0 || id >= 2)
            throw new IllegalArgumentException();
    }


    public final short getListType() { return slot; }

    public final void handle(short type, LittleEndianReader reader) {
        switch (type) {
            case 0x4502: {
                final Game game;
                // The game is looked up by its short id in registry group 4. An unknown id is
                // ignored.
                if ((game = (Game) find(registry, 4, reader.readShort())) != null)
                    removeItem(game);
            }
            break;
            case 0x4503:
                // Game records that arrive while unsubscribed are ignored.
                if (items != null) {
                    ArrayList unknownIds = null;
                    Packet askPacket = null;
                    while (reader.remaining() > 0) {
                        final Game game = Game.getOrCreate(registry, reader, (short) -1);
                        // Only newly added games get the listener and the pause increment, so a
                        // repeated record is not counted twice.
                        if (items.add(game)) {
                            game.addListener(itemListener);
                            game.adjustPause(1);
                            notifyStateWithValue(38, game);
                        }
                        final short reqId = game.requestId;
                        // Each request id not found in registry group 3 is added once to a single
                        // 0x31b packet, which is created only when the first such id appears.
                        if (KeyedEntity.find(registry, 3, reqId) == null) {
                            if (unknownIds == null) {
                                unknownIds = new ArrayList();
                                askPacket = new Packet((short) 0x31b);
                            }
                            final Short boxedReqId = new Short(reqId);
                            if (!unknownIds.contains(boxedReqId)) {
                                unknownIds.add(boxedReqId);
                                askPacket.writeShort(reqId);
                            }
                        }
                    }
                    if (askPacket != null) {
                        registry.send(askPacket);
                        final ArrayList pendingCopy = unknownIds;
                        // After the query, the callback fires event 40 for every held game whose
                        // request id was among the ids asked about.
                        registry.sendWithCallback(new Runnable() {
                            private final ArrayList pending = pendingCopy;

                            public final void run() {
                                removeMatchingFrom(MatchList.this, pending);
                            }
                        });
                    }
                }
                break;
            default:
                System.err.println(getClass().getName() + ": unknown message type 0x" + Integer.toString((int) type, 16));
                break;
        }
    }

    private void removeMatching(ArrayList list) {
        if (items != null) {
            Game game;
            for (Iterator iterator = items.iterator(); iterator.hasNext();) {
                game = (Game) iterator.next();
                // Short values are compared with equals through contains, so a new Short instance
                // still matches.
                if (list.contains(new Short(game.requestId)))
                    notifyStateWithValue(40, game);
            }
        }
    }

    public final void subscribe() {
        // While an unsubscribe is still waiting for the server, the subscribe is only recorded and
        // runs later from the callback.
        if (busy)
            deferred = true;
        else {
            registry.send(newPacket((short) 0x4500));
            items = new HashSet();
        }
    }

    public final void unsubscribe() {
        // A pending deferred subscribe is cancelled instead, and the earlier unsubscribe is still
        // awaited.
        if (deferred)
            deferred = false;
        else if (items != null) {
            // Iterates over a copy, because removeItem removes each game from items.
            for (Iterator iterator = (new ArrayList(items)).iterator(); iterator.hasNext();) {
                final Game game = (Game) iterator.next();
                removeItem(game);
            }
            // Setting items to null before 0x4501 makes any late 0x4503 records be ignored.
            items = null;
            registry.send(newPacket((short) 0x4501));
            busy = true;
            // For example, unsubscribe, then subscribe, then this callback: busy and deferred are
            // cleared and subscribe sends 0x4500.
            registry.sendWithCallback(new Runnable() {
                private final MatchList outer = MatchList.this;

                public final void run() {
                    setBusy(outer, false);
                    if (isDeferred(outer)) {
                        setDeferred(outer, false);
                        outer.subscribe();
                    }
                }
            });
        }
    }

    private final Listener itemListener = new Listener() {
        private final MatchList outer = MatchList.this;
        public final void onEvent(CacheKey e) {
            if (getItems(outer) != null) {
                // Event 10 puts the game back into items and fires event 40, and event 11 removes
                // it. Both are ignored while unsubscribed.
                switch (e.index) {
                    case 10:
                        getItems(outer).add(e.owner);
                        sendMessageFor(outer, 40, e.owner);
                        break;
                    case 11:
                        removeItemFrom(outer, (Game) e.owner);
                        break;
                }
            }
        }
    };

    private void removeItem(Game game) {
        // Only a game that was really in the set fires event 39 and loses its pause count and
        // listener, so removing twice is harmless.
        if (items != null && items.remove(game)) {
            notifyStateWithValue(39, game);
            game.adjustPause(-1);
            game.removeListener(itemListener);
        }
    }

    public final void refresh() {
        // Sends 0x4504 only while subscribed.
        if (items != null)
            registry.send(newPacket((short) 0x4504));
    }

    public static final HashSet getItems(MatchList list) { return list.items; }
    public static final void removeItemFrom(MatchList list, Game game) { list.removeItem(game); }
    public static final void sendMessageFor(MatchList list, int index, Object value) { list.notifyStateWithValue(index, value); }
    public static final void removeMatchingFrom(MatchList list, ArrayList requestIds) { list.removeMatching(requestIds); }
    public static final boolean setBusy(MatchList list, boolean busy) { return list.busy = busy; }
    public static final boolean isDeferred(MatchList list) { return list.deferred; }
    public static final boolean setDeferred(MatchList list, boolean deferred) { return list.deferred = deferred; }

}
