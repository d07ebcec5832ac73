/*
 * Stand-in sound device (see FileSound): what its two lines share. The format and buffer they
 * are opened with, and a clock: frames pass through the device at the format's rate while the
 * line runs. Controls, listeners and level are not offered.
 */
package soundstub;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;

abstract class FileLine implements DataLine {
    private final Line.Info info;
    AudioFormat format;
    int frameSize, bufferSize;
    boolean open, running;
    /** Frames passed through the device since the line opened. */
    long frames;
    /** The clock was at anchorFrames at System.nanoTime() anchorNanos. */
    long anchorNanos, anchorFrames;

    FileLine(Line.Info info, AudioFormat format) {
        this.info = info;
        this.format = format;
    }

    /** Sets up the line's source or sink as it opens. */
    abstract void begin() throws LineUnavailableException;

    /** Moves frames on to where the clock is now. */
    abstract void advance();

    /** Where the clock is now. */
    final long due() {
        return anchorFrames + (long) ((System.nanoTime() - anchorNanos)
            * (double) format.getFrameRate() / 1e9);
    }

    /** Waits about the time n frames take; false if interrupted. */
    final boolean pause(long n) {
        try {
            Thread.sleep(Math.max(1, n * 1000 / (long) format.getFrameRate()));
            return true;
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    public void open() throws LineUnavailableException {
        open(format, AudioSystem.NOT_SPECIFIED);
    }

    public void open(AudioFormat f) throws LineUnavailableException {
        open(f, AudioSystem.NOT_SPECIFIED);
    }

    public synchronized void open(AudioFormat f, int size) throws LineUnavailableException {
        if (open)
            return;
        if (!((DataLine.Info) info).isFormatSupported(f))
            throw new IllegalArgumentException("not supported: " + f);
        format = FileSound.complete(f);
        frameSize = format.getFrameSize();
        // Half a second unless asked otherwise, as sound cards commonly give.
        bufferSize = size > 0 ? Math.max(frameSize, size - size % frameSize)
            : (int) format.getFrameRate() / 2 * frameSize;
        frames = 0;
        running = false;
        begin();
        open = true;
    }

    public synchronized void close() {
        stop();
        open = false;
    }

    public synchronized void start() {
        if (running || !open)
            return;
        anchorNanos = System.nanoTime();
        anchorFrames = frames;
        running = true;
    }

    public synchronized void stop() {
        advance();
        running = false;
    }

    public boolean isOpen() {
        return open;
    }

    public boolean isRunning() {
        return running;
    }

    public AudioFormat getFormat() {
        return format;
    }

    public int getBufferSize() {
        return bufferSize;
    }

    public synchronized long getLongFramePosition() {
        advance();
        return frames;
    }

    public int getFramePosition() {
        return (int) getLongFramePosition();
    }

    public long getMicrosecondPosition() {
        return (long) (getLongFramePosition() * 1e6 / format.getFrameRate());
    }

    public float getLevel() {
        return AudioSystem.NOT_SPECIFIED;
    }

    public Line.Info getLineInfo() {
        return info;
    }

    public Control[] getControls() {
        return new Control[0];
    }

    public boolean isControlSupported(Control.Type control) {
        return false;
    }

    public Control getControl(Control.Type control) {
        throw new IllegalArgumentException(control + " not supported");
    }

    public void addLineListener(LineListener listener) {
    }

    public void removeLineListener(LineListener listener) {
    }
}
