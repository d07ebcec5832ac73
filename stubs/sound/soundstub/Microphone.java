/*
 * Stand-in sound device (see FileSound): the microphone. It hears the WAV file named by
 * -Dsound.in, converted to the line's format, from the file's start each time the line starts,
 * then silence. Frames arrive at the real pace; when the reader lags more than the buffer, the
 * oldest are lost, as with a sound card.
 */
package soundstub;

import java.io.File;
import java.io.IOException;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.TargetDataLine;
import javax.sound.sampled.UnsupportedAudioFileException;

final class Microphone extends FileLine implements TargetDataLine {
    private byte[] clip;
    /** The frame at which the clip began to play, and the frames read. */
    private long clipStart, read;

    Microphone(Line.Info info, AudioFormat format) {
        super(info, format);
    }

    void begin() throws LineUnavailableException {
        String name = System.getProperty("sound.in");
        clip = new byte[0];
        read = 0;
        if (name != null)
            try (AudioInputStream in = AudioSystem.getAudioInputStream(new File(name))) {
                clip = FileSound.convert(in, format);
            } catch (IOException | UnsupportedAudioFileException ex) {
                throw new LineUnavailableException(name + ": " + ex);
            }
    }

    void advance() {
        if (running)
            frames = due();
    }

    public synchronized void start() {
        if (!running) {
            super.start();
            clipStart = frames;
        }
    }

    public synchronized int available() {
        advance();
        return (int) Math.min(frames - read, bufferSize / frameSize) * frameSize;
    }

    public synchronized void flush() {
        advance();
        read = frames;
    }

    public void drain() {
    }

    public boolean isActive() {
        return running;
    }

    public int read(byte[] b, int off, int len) {
        int done = 0;
        len -= len % frameSize;
        byte silence = format.getEncoding() == AudioFormat.Encoding.PCM_UNSIGNED ? (byte) 0x80 : 0;
        for (;;) {
            long missing;
            synchronized (this) {
                advance();
                read = Math.max(read, frames - bufferSize / frameSize);
                int n = (int) Math.min(frames - read, (len - done) / frameSize) * frameSize;
                long at = (read - clipStart) * frameSize;
                for (int i = 0; i < n; i++, at++)
                    b[off + done + i] = at >= 0 && at < clip.length ? clip[(int) at] : silence;
                read += n / frameSize;
                done += n;
                if (done == len || !running)
                    return done;
                missing = (len - done) / frameSize;
            }
            if (!pause(missing))
                return done;
        }
    }
}
