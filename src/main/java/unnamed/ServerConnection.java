package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.HashSet;

/**
 * A connection to the server. Incoming packets are read on a separate thread
 * and posted as events through the event queue, in order.
 * <p>
 * When the connection ends an event is posted with the error message, if any.
 *
 */
public final class ServerConnection {
    /**
     * The ticket is kept to 20 bits: after 1048575 the next ticket is 0.
     */
    private int requestCounter = 0;

	public Player host;

	/**
	 * Owner of the connection, passed along with owner notifications.
	 */
	private Object owner;

	/**
	 * The listener to whom we post owner messages.
	 */
	private Listener ownerListener;

    /**
	 * The poster on which events are delivered.
	 */
	public final UiThreadPoster eventQueue;

	/**
	 * List containing requests waiting for a response.
	 */
	public final HashMap pendingCallbacks = new HashMap();

	public final ObservableSet[] channels = new ObservableSet[2];

	public final HashMap sessions = new HashMap();

	public final HashSet activeKeys = new HashSet();

	/**
	 * The transport that opens the connection.
	 */
	private final Transport socketFactory;

    /**
	 * Error message at the time of termination.
	 */
	private String errorMessage = null;

	/**
	 * The listener to whom we post default messages.
	 */
	private final Listener listener;

	/**
	 * The socket input stream.
	 */
	private InputStream input;

	/**
	 * The socket output stream.
	 */
	private OutputStream output;

	/**
	 * Connection has been closed.
	 */
	private boolean closed = false;

	/**
	 * An event handler has failed.
	 */
	private boolean failed = false;
	/**
	 * Threaded through every write: writeTo receives the previous count and returns the next.
	 */
	private int writeCount = 0;

	/**
	 * Time of the last packet sent.
	 */
	private long lastActivity = 0;

	/**
	 * Creates a new connection object for making a connection on separate
	 * thread.
	 */
	public ServerConnection(final Transport transport, final Listener listener, final String host, final UiThreadPoster queue) {
		this.socketFactory = transport;
		this.listener = listener;
		this.eventQueue = queue;
		this.host = new Player(host);
		for (int role = 0; role < 2; ++role)
			this.channels[role] = new ObservableSet();
		// The reader thread starts only after all fields are assigned, so it sees them.
		new Thread(new Runnable() {
			public final void run() {
				ServerConnection.startConnection(ServerConnection.this);
			}
		}, "Conn Reader").start();
	}

	/**
	 * Closes the connection.
	 */
	public final synchronized void close() {
		// The close packet is written while output still exists. If send's error path calls close
		// again, the flag prevents a second pass.
		if (!this.closed) {
			this.closed = true;
			this.send(new Packet((short) -1));
			notifyAll();
		}
	}

	/**
	 * Writes a packet to the connection.
	 */
	public final synchronized void send(final Packet packet) {
		// Packets are silently dropped once an error is recorded, or before the streams are open
		// or after they are released.
		if ((this.errorMessage != null) || (this.output == null))
			return;
		// The first send wakes the ping loop, which waits while lastActivity is 0.
		if (this.lastActivity == 0)
			notifyAll();
		this.lastActivity = System.currentTimeMillis();
		try {
			this.writeCount = packet.writeTo(this.output, this.writeCount);
		} catch (final IOException exception) {
			exception.printStackTrace();
			this.errorMessage = Messages.formatObject(236, exception.getMessage());
			this.close();
		}
	}

	/**
	 * Handlers run on the poster in posting order. Only the first handler failure is reported, as
	 * a type 3 event; every failure closes the connection.
	 */
	public final void dispatch(final CacheKey key) {
		this.eventQueue.post(new Runnable() {
			private final CacheKey event;
			{
				this.event = key;
			}
			public final void run() {
				try {
					ServerConnection.getListener(ServerConnection.this).onEvent(this.event);
				} catch (final Throwable exception) {
					if (!ServerConnection.isFailed(ServerConnection.this)) {
						ServerConnection.setFailed(ServerConnection.this, true);
						ServerConnection.getListener(ServerConnection.this).onEvent(new CacheKey(ServerConnection.this, 3, exception));
					}
					ServerConnection.this.close();
				}
			}
		});
	}

	/**
	 * Main IO thread.
	 */
	private void runConnection() {
		try {
			// A non-null result from connect is taken as the error message and skips opening the
			// streams.
			this.errorMessage = this.socketFactory.connect();
			if (this.errorMessage == null) {
				this.input = this.socketFactory.openInput();
				this.output = this.socketFactory.openOutput();
				new Thread(new Runnable() {
					public final void run() {
						ServerConnection.startPingLoop(ServerConnection.this);
					}
				}, "Pinger").start();
				this.dispatch(new CacheKey(this, 0));
				while (!this.closed)
					try {
						// Each pass reads one packet. An IOException ends the loop, and a read
						// with a real message (not EOF) keeps that message.
						this.dispatch(new CacheKey(this, 1, new LittleEndianReader(this.input)));
					} catch (final IOException exception) {
						synchronized(this) {
							// Keeps the first error, so one recorded by send is not overwritten.
							if (this.errorMessage == null)
								if ((exception.getMessage() != null) && !(exception instanceof EOFException))
									this.errorMessage = Messages.formatObject(236, exception.getMessage());
								else
									this.errorMessage = Messages.getString(264);
							this.close();
							return;
						}
					} 
			}
		} finally {
			// Nulling the streams makes send drop further packets, and notifyAll lets the ping
			// loop see output gone and exit. A type 2 event is always posted last, possibly with a
			// null message.
			synchronized (this) {
				if (this.input != null) {
			        try {
                        this.input.close();
                        if (this.output != null)
                            this.output.close();
                    } catch (final IOException exception) {
                    }
					this.input = null;
					this.output = null;
					this.notifyAll();
				}
			}
			this.dispatch(new CacheKey(this, 2, this.errorMessage));
		}
	}

	public final Transport getSocketFactory() {
		// Callers get a copy, never the transport in use.
		return this.socketFactory.copy();
	}

	/**
	 * Sends a keep-alive packet after 70 seconds without output.
	 */
	private void runPingLoop() {
		// Waits until the first send, then sends packet 29 whenever 70000 ms pass without output.
		// Each send resets the timer, and wait releases the monitor while idle.
		try {
			synchronized (this) {
				while (!this.closed && (this.output != null))
					if (this.lastActivity == 0)
						this.wait();
					else {
						long wakeInMs;
						if ((wakeInMs = this.lastActivity + 70000 - System.currentTimeMillis()) <= 0)
						    this.send(new Packet((short) 29));
						else
							this.wait(wakeInMs);
					}
			}
		} catch (final Throwable exception) {
			this.dispatch(new CacheKey(this, 3, exception));
		}
	}

	/**
	 * Sends a request packet and registers the callback for its ticket.
	 */
	public final void sendWithCallback(final Runnable callback) {
		this.requestCounter = ++this.requestCounter & 1048575;
		Packet packet;
        (packet = new Packet((short) 31)).writeInt(this.requestCounter);
        this.send(packet);
		// Bit 20 is set in the key, so ticket 0 maps to 1048576. The packet is sent before a
		// collision with a still-pending ticket is detected.
		if (this.pendingCallbacks.put(new Integer(this.requestCounter | 1048576), callback) != null)
			throw new IllegalArgumentException("Collision");
	}

	/**
	 * Complete an outstanding request with a response.
	 */
	public final void completeCallback(final int ticket) {
        // A ticket with no pending callback yields null here and a NullPointerException on run.
		((Runnable) this.pendingCallbacks.remove(new Integer(ticket | 1048576))).run();
	}

	/**
     * Sets the owner and the listener that receives owner notifications.
     */
	public final void setOwner(final Object owner, final Listener listener) {
	        this.owner = owner;
	        this.ownerListener = listener;
	}

	public final void notifyOwner(final Object arg) {
		if (this.ownerListener != null)
			this.ownerListener.onEvent(new CacheKey(this.owner, 4, arg));
    }

	public static final void startConnection(final ServerConnection server) {
		server.runConnection();
	}

	public static final Listener getListener(final ServerConnection server) {
		return server.listener;
	}

	public static final boolean isFailed(final ServerConnection server) {
		return server.failed;
	}

	public static final boolean setFailed(final ServerConnection server, final boolean failed) {
		return server.failed = failed;
	}

	public static final void startPingLoop(final ServerConnection server) {
		server.runPingLoop();
	}
}
