/*
 * Records microphone audio on a background thread and streams it, encoded, to `output`. `start`
 * claims a single static capture slot and launches `run`. `run` opens or reuses the shared static
 * `TargetDataLine` and resamples its 16-bit frames to the `Analyzer` rate. It scales each block by
 * a gain kept in `Settings` and encodes it into a `BitOutputStream`, flushing a packet every
 * `blocksPerWrite` blocks. `stopWithTimeout` takes effect only at those packet boundaries.
 * `takeRms` reads the sample energy that `run` accumulates under this object's lock.
 */
package unnamed;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.TargetDataLine;

public final class AudioRecorder extends EventSource implements Runnable {
	/**
	 * `stopped` and `finished` are guarded by this object's monitor; `finished` stays false from
	 * `start` until `run`'s final cleanup, and waiters are woken with `notifyAll`.
	 */
	private boolean stopped = true;
	private boolean finished = true;
	private final int blocksPerWrite;
	public OutputStream output;
	private volatile float level;
	public volatile boolean muted = false;
	/**
	 * Starts true, so if `muted` is false the first packet boundary still writes an unmuted
	 * marker.
	 */
	private boolean lastMuted = true;
	private float sumSquares;
	private int sampleCount;
	/**
	 * The line is shared by every recorder and only stopped, never closed, so a later run reuses
	 * it while it stays open.
	 */
	private static TargetDataLine line;
	private static Object captureLock = new Object();
	/**
	 * Guarded by `captureLock`; set in `start` and cleared in `run`'s cleanup, so only one
	 * recorder captures at a time.
	 */
	private static boolean capturing = false;
	public boolean sendTerminator = false;
	public static Class lineClass;

	public AudioRecorder(OutputStream out, int blocksPerWrite) {
		this(blocksPerWrite);
		this.output = out;
	}

	public AudioRecorder(int blocksPerWrite) {
		this.blocksPerWrite = blocksPerWrite;
		level = getLevel();
		sumSquares = 0;
		sampleCount = 0;
		// Keeps the volatile `level` in step with the stored gain so the capture thread sees
		// changes mid-recording.
		Settings.addListener(
			"oQa_B$t;",
			new PropertyChangeListener() {
				public final void propertyChange(
					java.beans.PropertyChangeEvent e) {
					refreshLevel();
				}
			});
	}

	public static final void setLevel(float f) {
		Settings.setFloat("oQa_B$t;", f);
	}

	public static final float getLevel() {
		return Settings.getFloat("oQa_B$t;", 1);
	}

	private void refreshLevel() {
		level = Settings.getFloat("oQa_B$t;", level);
	}

	/**
	 * If a previous run is still shutting down, this waits for it, then returns if another `start`
	 * got in first. If some other recorder holds the capture slot, no thread is started and state
	 * 8 is reported instead.
	 */
	public final void start() {
		boolean doit = false;
		synchronized (this) {
			if (!stopped) return;
			while (!finished) {
				try {
					wait();
				} catch (InterruptedException ex) {
					throw new RuntimeException();
				}
				if (!stopped) return;
			}
			synchronized (captureLock) {
				if (!capturing) {
					doit = true;
					capturing = true;
				}
			}
			if (doit) {
				stopped = false;
				finished = false;
				new Thread(this, "Audio Input").start();
			}
		}
		// another recorder already holds the capture line
		if (!doit) notifyState(8);
	}

	/**
	 * Only raises `stopped`; `run` checks it after each `blocksPerWrite` blocks. A timeout of zero
	 * or less returns at once, so the result is `false` while a run is still active.
	 */
	public final boolean stopWithTimeout(int timeout) {
		synchronized (this) {
			stopped = true;
			if (timeout > 0) {
				try {
					long at = System.currentTimeMillis() + timeout;
					long now;
					// Recomputes the remaining wait after each wakeup, because `wait` can return
					// early on `notifyAll` or spuriously.
					while (!finished && (now = System.currentTimeMillis()) < at)
						wait(at - now);
				} catch (InterruptedException ex) {
					throw new RuntimeException();
				}
			}
			return finished;
		}
	}

	public final void run() {
		boolean noEndEventSent = true;
		try {
			Analyzer analyzer = new Analyzer();
			analyzer.init();
			analyzer.setVariableRate(true);
			analyzer.setQuality(3);
			analyzer.setSilenceDetection(true);
			BitOutputStream out = new BitOutputStream(output);
			if (line == null || !line.isOpen()) {
				line = openLine(new AudioFormat(analyzer.sampleRate, 16, 1, true, false));
				line.open();
			}
			AudioFormat lineFormat = line.getFormat();
			int channels = lineFormat.getChannels();
			// Stride per output sample, e.g. a 44100 Hz stereo line feeding a 16000 Hz analyzer
			// gives 44100/16000 = 2 frames, or 8 bytes. The remainder 12100 feeds `byteErr`, which
			// skips one extra frame whenever it reaches 16000.
			int bytesPerRead =
				(int) lineFormat.getSampleRate() / analyzer.sampleRate * channels * 2;
			int byteAcc = (int) lineFormat.getSampleRate() % analyzer.sampleRate;
			int byteErr = 0, max = analyzer.sampleRate;
			// Discards audio buffered before this run so encoding starts from fresh input.
			line.flush();
			line.start();
			int readSize = analyzer.getFrameSize();
			int blockBytes = readSize *
				(int) lineFormat.getSampleRate()
				* channels
				* 2
				/ analyzer.sampleRate;
			byte[] readBuf = new byte[blockBytes * blocksPerWrite];
			float[] values = new float[readSize];
			float sumSquares;
			for (int blocks = 0, bufferEnd = 0, start = 0;;)
				{
				// Once more than half the buffer is used, the unconsumed tail moves to the front
				// so reads always have room.
				if (bufferEnd > readBuf.length / 2) {
					if (bufferEnd - start > 0) System.arraycopy(
						readBuf,
						start,
						readBuf,
						0,
						bufferEnd - start);
					bufferEnd -= start;
					start = 0;
				}
				int read = line.read(
					readBuf,
					bufferEnd,
					readBuf.length - bufferEnd);
				if (read < 0) {
					noEndEventSent = false;
					notifyState(5);
					return;
				}
				// Muting zeroes the new bytes, so silence is still encoded and the stream keeps
				// its timing.
				if (muted) Arrays.fill(readBuf, bufferEnd, bufferEnd + read, (byte) 0);
				bufferEnd += read;
				while (bufferEnd - start >= blockBytes)
					{
					// Dividing the gain by the channel count makes the summed channels an average.
					float scale = level / channels;
					sumSquares = 0;
					for (int i = 0; i < readSize; i++) {
						float x = 0;
						// Builds a signed little-endian sample: the low byte is masked and the
						// high byte sign-extends, e.g. 0x34, 0xFF gives -204.
						for (int j = 0; j < channels; j++)
							x += readBuf[start + 2 * j]
								& 0xFF
								| readBuf[start + 2 * j + 1] << 8;
						x *= scale;
						values[i] = x;
						sumSquares += x * x;
						start += bytesPerRead;
						byteErr += byteAcc;
						if (byteErr >= max) {
							byteErr -= max;
							start += channels * 2;
						}
					}
					synchronized (this) {
						this.sumSquares += sumSquares;
						sampleCount += readSize;
					}
					analyzer.encode(out, values);
					++blocks;
					if (blocks == blocksPerWrite) {
						out.flushPacket();
						// Reads the volatile flag once so the comparison and the marker agree.
						boolean muted = this.muted;
						try {
							if (muted != lastMuted) {
								lastMuted = muted;
								output.write(
									new byte[] {
										0,
										(byte) (muted ? 0 : 1)});
							}
							if (stopped) {
								if (sendTerminator) output.write(
									new byte[] { -1, -1});
								return;
							}
						} catch (IOException ex) {
							// Rewrapped so the handler below reports it as state 6 with the
							// message.
							throw new AudioException(ex.toString());
						}
						blocks = 0;
					}
				}
			}
		} catch (AudioException ex) {
			noEndEventSent = false;
			notifyStateWithValue(6, ex.toString());
		} catch (LineUnavailableException ex) {
			noEndEventSent = false;
			notifyState(4);
		} catch (IllegalArgumentException ex) {
			noEndEventSent = false;
			notifyState(4);
		} finally {
			try {
				// Runs on every exit; failures here report state 7 and propagate.
				if (line != null) line.stop();
			} catch (RuntimeException ex) {
				notifyState(7);
				throw ex;
			} catch (Error ex) {
				notifyState(7);
				throw ex;
			} finally {
				// Wakes `start` and `stopWithTimeout` waiters and frees the capture slot for any
				// recorder.
				synchronized (this) {
					finished = true;
					notifyAll();
					synchronized (captureLock) {
						capturing = false;
					}
				}
				// Catches exits that reported nothing and weren't requested, such as an unchecked
				// exception.
				if (noEndEventSent && !stopped) notifyStateWithValue(
					6,
					"Unknown Error");
			}
		}
	}

	/**
	 * Returns sqrt(sumSquares/sampleCount) in scaled sample units, e.g. 400 over 4 samples gives
	 * 10, or -1 if no samples arrived. `reset` zeroes both totals atomically with the read.
	 */
	public final float takeRms(boolean reset) {
		float sumSquares;
		int sampleCount;
		synchronized (this) {
			sumSquares = this.sumSquares;
			sampleCount = this.sampleCount;
			if (reset) {
				this.sumSquares = 0;
				this.sampleCount = 0;
			}
		}
		return sampleCount == 0 ? -1 : (float) Math.sqrt(sumSquares
			/ sampleCount);
	}

	/**
	 * Tries four formats in turn: requested rate mono, any rate mono, any rate stereo, then 44100
	 * Hz stereo. The last failure is rethrown, which is why `run` handles any channel count and
	 * rate.
	 */
	private TargetDataLine openLine(AudioFormat f)
		throws LineUnavailableException {
		for (int i = 0;; i++)
			try {
				return (TargetDataLine) AudioSystem.getLine(
					new DataLine.Info(
						lineClass == null ? (lineClass =
							loadClass("javax.sound.sampled.TargetDataLine"))
							: lineClass,
						new AudioFormat(
							i < 1 ? f.getSampleRate()
								: i < 3 ? AudioSystem.NOT_SPECIFIED : 44100,
							16,
							i < 2 ? 1 : 2,
							true,
							false)));
			} catch (IllegalArgumentException ex) {
				if (i >= 3) throw ex;
			}
	}

	public static final Class loadClass(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException ex) {
			throw new NoClassDefFoundError(ex.getMessage());
		}
	}
}
