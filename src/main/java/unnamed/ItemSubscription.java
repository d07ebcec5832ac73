package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

/**
  * ItemSubscription keeps the items of a player and reports changes to
  * its listeners.
  * 
  */
public final class ItemSubscription
extends ConnectionHandler {

    private final HashSet items = new HashSet();
    public final Player player;

    /**
      * Subscribes to the items of the player.
      *
      * @param c the connection
      * @param player the player whose items will be obtained
      */
    public ItemSubscription(ServerConnection c, Player player) {
        super(c, player);
        this.player = player;
        // Subscribes with timestamp 0 as soon as the subscription is constructed.
        sendSubscribe(0);
    }

    /**
      * Finds the subscription registered under the "F2:" prefix and the
      * given name.
      */
    public static final ItemSubscription open(ServerConnection c, String f) {
        return (ItemSubscription)find(c, "F2:", f);
    }

    public final void handle(Player p, int cmd, Object record) {
        // Removing first replaces the stored equal record, which HashSet.add would keep; file
        // copies are only removed.
        items.remove(record);
        if(!((GameRecord)record).isFileCopy()) items.add(record);
        notifyStateWithValue(
            3, Collections.singletonList(record)
        );
    }

    private void sendSubscribe(long ts) {
        Packet p = new Packet((short)1043);
        p.writeName(player.id);
        p.writeLong(ts);
        connection.send(p);
    }

    public final void readItems(LittleEndianReader in) {
        GameRecord record;
        ArrayList list = new ArrayList();
        boolean newOne = in.readBoolean();
        long ts = 0;
        while(in.remaining() > 0) {
            record = new GameRecord(player.id, in);
            // The first record's id becomes the resubscribe timestamp; it stays 0 if nothing was
            // read.
            if(ts == 0) ts = record.gameId;
            list.add(record);
            items.add(record);
        }
        if(newOne) sendSubscribe(ts);
        // Fires even when no records were read.
        notifyStateWithValue(3, list);
    }

    public final Collection getItems() {
        // A read-only view that follows later changes to the set.
        return Collections.unmodifiableCollection(items);
    }

    public final void addListener(Listener eh) {
        super.addListener(eh);
        // A new listener gets the current items at once, but only when there are any.
        if(!items.isEmpty()) {
            eh.onEvent(new CacheKey(
                this, 3, Collections.unmodifiableCollection(items)
            ));
        }
    }

    public final void removeListener(Listener eh) {
        super.removeListener(eh);
        // The subscription is released when its last listener leaves.
        if(!hasListener()) super.release(player);
    }

    public final String getPrefix() {
        return "F2:";
    }

}
