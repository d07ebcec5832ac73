/*
 * Collects written bytes and, on each `flush`, snapshots them and posts their delivery to the game
 * on the UI event queue; `markFinished` suppresses posted deliveries not yet run.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public final class CacheStream extends ByteArrayOutputStream {
	private final Game sink;
	private boolean finished = false;
	private final UiThreadPoster eventQueue;

	public CacheStream(ClientSession session, Game game) {
		this.eventQueue = session.getEventQueue();
		sink = game;
	}

	public final void markFinished() {
		finished = true;
	}

	public final void flush() throws IOException {
		final byte[] bs = toByteArray();
		eventQueue.post(new Runnable() {
			public final void run() {
				if (!finished) sink.sendBytes(bs);
			}
		});
		// Empties the buffer so the next flush carries only newer bytes.
		count = 0;
	}
}
