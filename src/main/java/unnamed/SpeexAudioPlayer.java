package unnamed;

import java.io.InputStream;
import java.util.LinkedList;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

// Plays a SPEEX-encoded audio stream.
  
public class SpeexAudioPlayer extends EventSource implements Runnable
{
	// Input bitstream set by the caller:
	private InputStream   input;
	private final int   framesPerPacket;

	// Playback state; playing and started are set while synchronized on this:
	private boolean          playing = false;
	boolean                  started = false;
	public  volatile boolean paused = false;
	/** The last stream read ended normally. */
	public volatile boolean finished = false;

	// Queued list of output buffers
	// Locking 'queue' should be the last lock acquired.
	private final LinkedList queue = new LinkedList();
	private boolean          outputActive = false;
	/**
	 * Counted in queued buffers, not milliseconds: setHoldMillis takes each buffer as 20 ms, so
	 * 400 ms gives 20 buffers. The default Integer.MAX_VALUE means playback is never sped up.
	 */
	private int         holdLength = Integer.MAX_VALUE;

	// Multiple audio players share a common audio line:
	private static SourceDataLine sharedLine = null;
	private boolean               lineShared = false;
	private static Object         lineLock = new Object();



    // ================= INITIALIZATION

	/** Create an empty reusable SPEEX audio player. */
	public SpeexAudioPlayer(int framesPerPacket) {
		this.framesPerPacket = framesPerPacket;
	}

	/** Create a new SPEEX audio player. */
	public SpeexAudioPlayer(final InputStream input, int framesPerPacket) {
		this.input = input;
		this.framesPerPacket = framesPerPacket;
	}


	/** Change the InputStream containing the bit stream. */
	public final void setInput(InputStream toSet) {
		synchronized (this) {
			this.input = toSet;
		}
	}


	/** Set how much audio may be queued before playback is sped up
	    to catch up. */
	public final void setHoldMillis(int millis) {holdLength = Math.max(1, millis/20);}


	/** Start playing the stream and return right away. */
	public final void start2() {
		boolean doReader = false;

		synchronized (this) {
			playing = true;
			if (!started)
			  {started = true; doReader = true;}
		}

		// Clearing drops audio left from an earlier run. The sound thread is started only when
		// none is active, so one player never runs two of them.
		synchronized (queue) {
			queue.clear();
			if (!outputActive) {
				outputActive = true;
				new Thread(new Runnable() {
					private final SpeexAudioPlayer owner;
					{owner = SpeexAudioPlayer.this;}
						public final void run() {
							SpeexAudioPlayer.playFromThread(owner);
						}
					}, "SPEEX Audio Player - sound thread")
							.start();
			}
		}

		// A reader thread starts only when started was false, so a second start2 while reading
		// only sets playing again.
		if (doReader)
			new Thread(this, "SPEEX Audio Player - reader thread")
			.start();
	}


	/** Stop playing the stream. */
	public final void stop() {halt();}


	/** Stop playing the stream. */
	public final void halt() {
		synchronized (this) {
			playing = false;
		}
		// A null buffer tells the sound thread to drain the line and exit.
		enqueue(null);
	}



    // ================= PLAYBACK


	/** Read the whole stream. */
	public void run() {
		// This result is reported if decodeLoop ends with an unchecked exception; the finally
		// block still runs.
		CacheKey result =
		new CacheKey(this, 2, "Unknown error");
		finished = false;
		try {
			finished = decodeLoop();
			if (finished)
			  result = new CacheKey(this, 1);
		} catch (SessionException e) {
			result = new CacheKey(this, 2, e.getMessage());
			return;
		} finally {
			// Clearing started lets a later start2 launch a new reader. The output is ended and
			// awaited before listeners are notified.
			synchronized (this) {
				started = false;
			}
			try {
				input.close();
			} catch (Exception e) {}
			input = null;
			enqueue(null);
			awaitOutputEnd();
			notifyEvent(result);
		}
	}


	// Speech decoding loop
	private boolean decodeLoop() throws SessionException {
		int         queueSize = 0;
		SpeechDecoder decoder = new SpeechDecoder();

		decoder.initialize();
		float output[] = new float[decoder.frameSize()];
		BitInputStream bits = new BitInputStream(input);
		for (;;) {
			// The 16-bit marker is consumed. 0xffff ends the stream, 0 pauses, 1 resumes, and any
			// other value starts a packet of framesPerPacket frames.
			switch (bits.readBits(16)) {
			 case 0xffff: return true;
			 case 0: if (!paused) {paused = true;  notifyState(3);}
				 continue;
			 case 1: if ( paused) {paused = false; notifyState(3);}
				 continue;
			 default:
					// decode one group of frames
				 synchronized(queue) {
					 // Sampled once per packet, so every frame of a packet uses the same drop
					 // rate.
					 queueSize = queue.size();
				 }
				 for (int inGroup = 0; inGroup < framesPerPacket; ++inGroup) {
					 if (!playing) return true;

					 decoder.decodeFrame(bits, output);
					 // enqueue returns false once the sound thread has ended, which stops
					 // decoding.
					 if (!enqueueSamples(output, queueSize))
						 return true;
				 }
				 // Each packet ends on a byte boundary.
				 bits.align();
			}
		}
	}


	// Queue decoded samples, dropping some when the queue is long
	public boolean enqueueSamples(float samples[], int queueSize) {

		// speed up playback when more than holdLength buffers are queued
		int ahead = 0;
		if (queueSize >= holdLength) {
			// With holdLength 20 and 30 buffers queued, (30-20)*4/20 = 2, so 2 of every 160
			// samples are dropped. The result is capped at 16.
			ahead = (queueSize - holdLength) * 4 / holdLength;
			if (ahead > 4*4) ahead = 4*4;
		}

		// copy samples to a byte array
		byte bytes[] = new byte[(samples.length*(160-ahead) + ahead)/160*2];
		// Two bytes per kept sample: 160 samples with ahead 2 give (160*158+2)/160*2 = 316 bytes.
		int outCount = 0;
		int eatenIn  = 1;
		for (int inCount = 0; inCount < samples.length; ++inCount) {
			// Samples are clamped to 16 bits and written low byte first, matching the
			// little-endian line format.
			int sample = (int)samples[inCount];
			if (sample > 32767) sample = 32767;
			else if (sample < -32768) sample = -32768;
			bytes[outCount++] = (byte)sample;
			bytes[outCount++] = (byte)(sample >> 8);

			// out of every 160 input samples, drop (ahead) of them
			if ((eatenIn -= ahead) <= 0) {
				// eatenIn spreads the dropped samples evenly; each time it runs out, the next
				// input sample is skipped.
				inCount++;
				eatenIn += 160 - ahead;
			}
		}
		return enqueue(bytes);
	}


	// Wait for the end of output
	private void awaitOutputEnd() {
		try {
			synchronized (queue) {
				// Waits until runAudioOutput clears outputActive and calls notifyAll.
				while (outputActive)
					queue.wait();
			}
		} catch (InterruptedException e) {throw new RuntimeException();}
	}


	// Enqueue audio data for output to the sound card
	private boolean enqueue(byte buffer[]) {
		synchronized (queue) {
			queue.addLast(buffer);
			queue.notifyAll();
			return outputActive;
		}
	}


	// Write queued audio to the sound card.
	private void runAudioOutput() {
		SourceDataLine theLine = null;
		// 8 kHz, 16-bit, mono, signed, little-endian, matching the bytes built in enqueueSamples.
		AudioFormat  format    =
		new AudioFormat(8000.0F, 16, 1, true, false);
		String problem = "";

		try {
			theLine = (SourceDataLine)AudioSystem.getLine
				(new DataLine.Info
				 ((dataLineClass == null) ?
					dataLineClass = classForName("javax.sound.sampled.SourceDataLine") :
					dataLineClass, format));
			theLine.open(format);

			// The first line opened becomes the shared line. If this player already holds the
			// shared line, theLine becomes null and nothing is played.
			synchronized (lineLock) {
				if (sharedLine == null)
					sharedLine = theLine;
				if (theLine != null && sharedLine == theLine) {
					if (lineShared)
					  theLine = null;
					lineShared = true;
				}
			}
		} catch (LineUnavailableException | IllegalArgumentException e) {
			problem = e.toString();

			// When no line can be opened, the shared line is used unless this player already holds
			// it.
			synchronized (lineLock) {
				if (lineShared)
				  theLine = null;
				else if ((theLine = sharedLine) != null)
				  lineShared = true;
			}
		}
		// Reports state 0 with the exception text, clears outputActive and ends.
		if (theLine == null) {
			notifyStateWithValue(0, problem);
			synchronized (queue) {
				outputActive = false;
				queue.notifyAll();
			}
			return;
		}
		theLine.start();
		try {
			for (;;) {
				byte []buffer;
				synchronized (queue) {
					while (queue.isEmpty())
						queue.wait();
					buffer = (byte[])queue.removeFirst();
					if (buffer == null) {theLine.drain(); return;}
				}
				// Written outside the queue lock, so enqueue is not blocked while the line blocks.
				theLine.write(buffer, 0, buffer.length);
			}
		} catch (InterruptedException e) {
			throw new RuntimeException();
		} finally {
			theLine.stop();
			// The shared line is only released for reuse; a line this player opened for itself is
			// closed.
			synchronized (lineLock) {
				if (theLine == sharedLine)
				  lineShared = false;
				else
				  theLine.close();
			}
			// After this, enqueue returns false and awaitOutputEnd wakes.
			synchronized (queue) {
				outputActive = false;
				queue.notifyAll();
			}
		}
	}


    // ================= DRIVER INTERFACE

	
	/** See if the audio is still being played. */
	public final boolean isPlaying() {
		// True only while the sound thread runs and a reader is active.
		return (outputActive && started) ? true : false;
	}


	/** Run the audio output of the given player. */
	public static final void playFromThread(SpeexAudioPlayer that)
	{that.runAudioOutput();}


	/** Cached SourceDataLine class. */
	public static Class dataLineClass;


	/** Load a class by name, failing with an error if it is missing. */
	public static final Class classForName(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
