/*
 * Keeps one statistics request per server connection, stored in the connection's pendingCallbacks
 * under a private key. Adding the first listener sends a request packet and notes the time; the
 * reply, routed through dispatch, is parsed into a name-to-number map, the round trip is stored in
 * elapsed, and listeners get event 0 with the map. When the last listener leaves, the collector
 * removes itself at once if no request is outstanding, or marks itself stopped so the reply
 * handler removes it.
 */
package unnamed;

import java.util.HashMap;
import java.util.StringTokenizer;

public final class StatsCollector extends EventSource {
    private static final Object KEY = new Object();
    private ServerConnection owner;
    private long startTime;
    public long elapsed;
    private boolean stopped = false;
    private HashMap results = null;

    private StatsCollector(ServerConnection owner) {
        this.owner = owner;
    }

    public static final StatsCollector getFor(ServerConnection owner) {
        StatsCollector sc;
        // Creates and registers a collector on first use, so each connection gets exactly one.
        if ((sc = (StatsCollector)owner.pendingCallbacks.get(KEY)) == null) {
            owner.pendingCallbacks.put(KEY, sc = new StatsCollector(owner));
        }

        return sc;
    }

    public final void addListener(Listener l) {
        this.stopped = false;
        if (this.results == null) {
            this.start();
        } else {
            // Once results exist, a new listener is told straight away instead of a new request
            // being sent.
            l.onEvent(new CacheKey(this, 0));
        }

        super.addListener(l);
    }

    public final void removeListener(Listener l) {
        super.removeListener(l);
        if (!this.hasListener()) {
            this.finish();
        }

    }

    private void finish() {
        // A zero startTime means no reply is awaited, so the collector can leave the map now.
        if (this.startTime == 0L) {
            this.owner.pendingCallbacks.remove(KEY);
        } else {
            this.stopped = true;
        }

    }

    public static final void dispatch(ServerConnection owner, LittleEndianReader reply) {
        StatsCollector sc = (StatsCollector)owner.pendingCallbacks.get(KEY);
        sc.recordTimings(reply);
    }

    public final void start() {
        // A nonzero startTime means a request is already out, so a second one is not sent.
        if (!this.stopped && this.startTime == 0L) {
            this.startTime = System.currentTimeMillis();
            this.owner.send(new Packet((short)20));
        }

    }

    private void recordTimings(LittleEndianReader reply) {
        if (this.stopped) {
            // A reply after all listeners left is discarded; clearing startTime first lets finish
            // remove the collector.
            this.startTime = 0L;
            this.finish();
        } else {
            this.results = new HashMap();
            this.elapsed = System.currentTimeMillis() - this.startTime;
            this.startTime = 0L;
            // Name and bit-width pairs in the order the reply's fields are read; 16 reads a short,
            // 32 an int and 64 a long, so the order must match the reply.
            StringTokenizer tok = new StringTokenizer("a 16 b 16 c 16 d 64 e0 32 e1 32 e2 32 f0 32 f1 32 x 32 w1 32 r0 32 r1 32 r2 32 g0 32 g1 32 g2 32 h0 32 h1 32 y 32 i0 32 i1 32 j 64 l 64 k 64 m 64 n 64 o 64");

            while (tok.hasMoreElements()) {
                String name = tok.nextToken();
                Number value = null;
                switch (Integer.parseInt(tok.nextToken())) {
                    case 16:
                        value = new Integer(reply.readShort());
                        break;
                    case 32:
                        value = new Integer(reply.readInt());
                        break;
                    case 64:
                        value = new Long(reply.readLong());
                }

                this.results.put(name, value);
            }

            this.notifyStateWithValue(0, this.results);
        }

    }
}
