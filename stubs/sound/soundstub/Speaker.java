/*
 * Stand-in sound device (see FileSound): a speaker line. Written frames wait in the buffer and
 * play at the real pace while the line runs; what plays goes to FileSound's output file at the
 * time it plays. After the buffer runs dry, new frames play from the time they come.
 */
package soundstub;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

final class Speaker extends FileLine implements SourceDataLine {
    private byte[] buffer;
    /** Bytes at the start of buffer written and not yet played. */
    private int queued;

    Speaker(Line.Info info, AudioFormat format) {
        super(info, format);
    }

    void begin() throws LineUnavailableException {
        FileSound.begin(format);
        buffer = new byte[bufferSize];
        queued = 0;
    }

    void advance() {
        if (!running)
            return;
        int n = (int) Math.min(due() - frames, queued / frameSize) * frameSize;
        if (n <= 0)
            return;
        FileSound.play(anchorNanos + (long) ((frames - anchorFrames) * 1e9 / format.getFrameRate()),
            format, buffer, 0, n);
        System.arraycopy(buffer, n, buffer, 0, queued - n);
        queued -= n;
        frames += n / frameSize;
    }

    public int write(byte[] b, int off, int len) {
        if (len % frameSize != 0)
            throw new IllegalArgumentException(len + " bytes is not whole frames");
        int done = 0;
        for (;;) {
            long wait;
            synchronized (this) {
                if (!open)
                    return done;
                advance();
                if (queued == 0 && running) {
                    anchorNanos = System.nanoTime();
                    anchorFrames = frames;
                }
                int n = Math.min(buffer.length - queued, len - done);
                System.arraycopy(b, off + done, buffer, queued, n);
                queued += n;
                done += n;
                if (done == len || !running)
                    return done;
                wait = Math.min(len - done, buffer.length / 4) / frameSize;
            }
            if (!pause(wait))
                return done;
        }
    }

    public void drain() {
        for (;;) {
            long wait;
            synchronized (this) {
                advance();
                if (queued == 0 || !running)
                    return;
                wait = queued / frameSize;
            }
            if (!pause(wait))
                return;
        }
    }

    public synchronized void flush() {
        advance();
        queued = 0;
    }

    public synchronized void close() {
        super.close();
        queued = 0;
    }

    public synchronized int available() {
        advance();
        return buffer.length - queued;
    }

    public synchronized boolean isActive() {
        advance();
        return running && queued > 0;
    }
}
