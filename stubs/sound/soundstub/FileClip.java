/*
 * Stand-in sound device (see FileSound): a clip. It holds the frames it is opened with and, once
 * started, plays them from its frame position at the real pace into FileSound's output file, as a
 * speaker line does, until their end, where it stops. Looping is not offered.
 * java.applet.AudioClip takes a clip only as the JDK's own AutoClosingClip, a package-private
 * interface: autoClosing gives it one, made beside that interface, that passes each call on (the
 * clip never closes on its own).
 */
package soundstub;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineUnavailableException;

final class FileClip extends FileLine implements Clip {
    private byte[] data = new byte[0];
    /** The frame of data to play next. */
    private int position;

    FileClip(Line.Info info, AudioFormat format) {
        super(info, format);
    }

    static Line autoClosing(Clip clip) throws LineUnavailableException {
        try {
            Class<?> type = Class.forName("com.sun.media.sound.AutoClosingClip");
            return (Line) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, m, args) -> {
                if (m.getDeclaringClass() == type)
                    return m.getReturnType() == boolean.class ? false : null;
                try {
                    return m.invoke(clip, args);
                } catch (InvocationTargetException ex) {
                    throw ex.getCause();
                }
            });
        } catch (ClassNotFoundException ex) {
            throw new LineUnavailableException(ex.toString());
        }
    }

    void begin() throws LineUnavailableException {
        FileSound.begin(format);
    }

    void advance() {
        if (!running)
            return;
        int n = (int) Math.min(due() - frames, data.length / frameSize - position);
        FileSound.play(anchorNanos + (long) ((frames - anchorFrames) * 1e9 / format.getFrameRate()),
            format, data, position * frameSize, n * frameSize);
        position += n;
        frames += n;
        running = position < data.length / frameSize;
    }

    public synchronized void open(AudioFormat f, byte[] b, int off, int len)
            throws LineUnavailableException {
        if (open)
            return;
        open(f, len);
        data = Arrays.copyOfRange(b, off, off + len / frameSize * frameSize);
        position = 0;
    }

    public void open(AudioInputStream stream) throws LineUnavailableException, IOException {
        byte[] b = stream.readAllBytes();
        open(stream.getFormat(), b, 0, b.length);
    }

    /** A thread moves the clip on while it plays. */
    public synchronized void start() {
        if (running || !open)
            return;
        super.start();
        Thread t = new Thread(this::drain, "clip stand-in");
        t.setDaemon(true);
        t.start();
    }

    public void drain() {
        while (isActive() && pause((long) format.getFrameRate() / 20)) {
        }
    }

    public void flush() {
    }

    public int available() {
        return 0;
    }

    public synchronized boolean isActive() {
        advance();
        return running;
    }

    public int getFrameLength() {
        return open ? data.length / frameSize : AudioSystem.NOT_SPECIFIED;
    }

    public long getMicrosecondLength() {
        return open ? (long) (getFrameLength() * 1e6 / format.getFrameRate()) : AudioSystem.NOT_SPECIFIED;
    }

    public synchronized void setFramePosition(int frame) {
        advance();
        position = Math.max(0, Math.min(frame, getFrameLength()));
    }

    public void setMicrosecondPosition(long microseconds) {
        setFramePosition((int) (microseconds * format.getFrameRate() / 1e6));
    }

    public void setLoopPoints(int start, int end) {
        throw new UnsupportedOperationException("looping is not offered");
    }

    public void loop(int count) {
        throw new UnsupportedOperationException("looping is not offered");
    }
}
