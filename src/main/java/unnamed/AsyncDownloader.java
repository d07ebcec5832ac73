package unnamed;

import java.io.BufferedInputStream;

/**
 * An audio player which downloads its data from the server connection.
 */
public final class AsyncDownloader extends SpeexAudioPlayer {
    /** Only one instance may be active (connected to the server
        and downloading data) at any particular time. */
    private static AsyncDownloader active = null;
    private static final Object activeLock = new Object();

    /** The connection used to download the data. */
  private final Transport transport;
    private int gameId;

    private Thread thread = null;

    public AsyncDownloader(ClientSession client) {
        super(20);
	transport = client.getTransport();
        setHoldMillis(600);
    }

    public final void setGameId(Object gameId) {
      this.gameId = ((Integer)gameId).intValue(); }

    public final void run() {
      Transport copy = transport.copy();
        try {
            boolean run = false;
            // The single active slot is claimed under the lock. A second concurrent run fires
            // event 10 and leaves, and its finally block clears nothing it does not own.
            synchronized (activeLock) {
                if (active == null) {
                    run = true;
                    active = this;
                }
            }

        if (!run) {  // Another download is already running
            synchronized (this) {started = false;}
            notifyState(10);
            return;
        }

	    // Send request packet: type byte, then the id in little-endian order
            byte[] req = new byte[5];
	// Type byte 5, then the id low byte first: id 0x01020304 gives {5, 4, 3, 2, 1}.
	req[0] = 5;
	int id = gameId;
            for (int i = 1; i < 5; i++) {
            req[i] = (byte)id;
            id >>= 8;
	    }
          String err;
          // A non-null result is an error text; it is passed on with event 9 and nothing is read.
          if (((err = copy.connect(req)) != null)) {
            synchronized (this) {started = false;}
            notifyStateWithValue(9, err);
	    return;
	}

	synchronized (this) {
	    thread = Thread.currentThread();
          setInput(new BufferedInputStream(copy.openInput())); }

	super.run();
	} finally {

	synchronized (activeLock) {
            if (active == this)
		active = null;
	}

	synchronized (this) {
		// Input is cleared only by the thread that set it.
		if (thread == Thread.currentThread()) {
        setInput(null);
            thread = null;
		}
	}

        // Only the copy is reset; transport stays untouched for later runs.
        copy.reset(); }
    }

    public final Object getGameId() {
      return new Integer(gameId); }
}
