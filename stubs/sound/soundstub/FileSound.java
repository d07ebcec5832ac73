/*
 * Stand-in for a sound device, for machines that have none (tests, CI, the README's run-here
 * command). Not part of the program and never in its jar: it is put on the class path, where
 * META-INF/services registers it with javax.sound.sampled, so AudioSystem.getLine finds it.
 * - Microphone (TargetDataLine): plays in the WAV file named by -Dsound.in, converted to the
 *   format the line is opened with, at the real pace, from the file's start each time the line
 *   starts; silence after the file's end or when no file is set.
 * - Speaker (SourceDataLine): takes what is written at the real pace (write blocks while the
 *   buffer is full, drain waits until it has played) and writes it to the WAV file named by
 *   -Dsound.out, at the time it plays. The file is begun when the first speaker line or clip
 *   opens, 16-bit with that line's rate and channels; other lines are converted to it and lines
 *   that play at the same time are summed. Without the setting the sound goes nowhere.
 * - Clip (FileClip): plays the frames it holds into the same file, as a speaker line does; it is
 *   what java.applet.AudioClip plays its cues through.
 */
package soundstub;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;
import javax.sound.sampled.spi.MixerProvider;

public final class FileSound extends MixerProvider {
    static final int ANY = AudioSystem.NOT_SPECIFIED;
    static final AudioFormat[] FORMATS = {
        new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, ANY, 16, ANY, ANY, ANY, false),
        new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, ANY, 16, ANY, ANY, ANY, true),
        new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, ANY, 8, ANY, ANY, ANY, false),
        new AudioFormat(AudioFormat.Encoding.PCM_UNSIGNED, ANY, 8, ANY, ANY, ANY, false)};
    static final Line.Info SPEAKER = new DataLine.Info(SourceDataLine.class, FORMATS, ANY, ANY);
    static final Line.Info CLIP = new DataLine.Info(Clip.class, FORMATS, ANY, ANY);
    static final Line.Info MICROPHONE = new DataLine.Info(TargetDataLine.class, FORMATS, ANY, ANY);
    static final Mixer.Info INFO = new Mixer.Info("File sound", "stand-in",
        "WAV files named by sound.in and sound.out", "1") {};

    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] {INFO};
    }

    public Mixer getMixer(Mixer.Info info) {
        if (info != null && info != INFO)
            throw new IllegalArgumentException(info.toString());
        return DEVICE;
    }

    /** The format a line opens with when the caller leaves rate, size or channels open. */
    static AudioFormat complete(AudioFormat f) {
        float rate = f.getSampleRate() == ANY ? 44100 : f.getSampleRate();
        int bits = f.getSampleSizeInBits() == ANY ? 16 : f.getSampleSizeInBits();
        int channels = f.getChannels() == ANY ? 1 : f.getChannels();
        return new AudioFormat(f.getEncoding(), rate, bits, channels, channels * bits / 8, rate,
            f.isBigEndian());
    }

    /** The whole stream in format to, whole frames only; IOException when not convertible. */
    static byte[] convert(AudioInputStream in, AudioFormat to) throws IOException {
        try {
            byte[] b = AudioSystem.getAudioInputStream(to, in).readAllBytes();
            return b.length % to.getFrameSize() == 0 ? b
                : Arrays.copyOf(b, b.length - b.length % to.getFrameSize());
        } catch (IllegalArgumentException ex) {
            throw new IOException(ex.getMessage());
        }
    }

    // The output file: begun by the first speaker line opened; start is its time zero.
    private static RandomAccessFile out;
    private static AudioFormat outFormat;
    private static long start;

    static synchronized void begin(AudioFormat f) throws LineUnavailableException {
        String name = System.getProperty("sound.out");
        if (out != null || name == null)
            return;
        int ch = f.getChannels(), rate = (int) f.getSampleRate();
        try {
            out = new RandomAccessFile(name, "rw");
            out.setLength(0);
            out.write(ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".getBytes())
                .putInt(36).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) ch).putInt(rate).putInt(rate * ch * 2)
                .putShort((short) (ch * 2)).putShort((short) 16).put("data".getBytes())
                .putInt(0).array());
        } catch (IOException ex) {
            out = null;
            throw new LineUnavailableException(name + ": " + ex);
        }
        outFormat = new AudioFormat(rate, 16, ch, true, false);
        start = System.nanoTime();
    }

    /** Adds the samples b[off..off+len), in format f, that began to play at nanoTime at. */
    static synchronized void play(long at, AudioFormat f, byte[] b, int off, int len) {
        if (out == null || len == 0)
            return;
        try {
            if (!f.matches(outFormat)) {
                b = convert(new AudioInputStream(new ByteArrayInputStream(b, off, len), f,
                    len / f.getFrameSize()), outFormat);
                off = 0;
                len = b.length;
            }
            long pos = 44 + Math.max(0, Math.round((at - start) * (double) outFormat.getFrameRate()
                / 1e9)) * outFormat.getFrameSize();
            byte[] sum = new byte[len];
            int had = (int) Math.max(0, Math.min(len, out.length() - pos));
            out.seek(pos);
            out.readFully(sum, 0, had);
            for (int i = 0; i < len; i += 2) {
                int s = (short) (b[off + i] & 0xFF | b[off + i + 1] << 8)
                    + (short) (sum[i] & 0xFF | sum[i + 1] << 8);
                s = Math.max(-32768, Math.min(32767, s));
                sum[i] = (byte) s;
                sum[i + 1] = (byte) (s >> 8);
            }
            out.seek(pos);
            out.write(sum);
            int length = (int) out.length();
            out.seek(4);
            out.writeInt(Integer.reverseBytes(length - 8));
            out.seek(40);
            out.writeInt(Integer.reverseBytes(length - 44));
        } catch (IOException ex) {
            System.err.println("sound stand-in: " + ex); // this part of the sound is lost
        }
    }

    private static final Mixer DEVICE = new Device();

    /** The one device: its lines, and the rest of Mixer as no-ops. */
    private static final class Device implements Mixer {
        public Mixer.Info getMixerInfo() {
            return INFO;
        }

        public Line.Info[] getSourceLineInfo() {
            return new Line.Info[] {SPEAKER, CLIP};
        }

        public Line.Info[] getTargetLineInfo() {
            return new Line.Info[] {MICROPHONE};
        }

        public Line.Info[] getSourceLineInfo(Line.Info info) {
            return Arrays.stream(getSourceLineInfo()).filter(info::matches).toArray(Line.Info[]::new);
        }

        public Line.Info[] getTargetLineInfo(Line.Info info) {
            return info.matches(MICROPHONE) ? getTargetLineInfo() : new Line.Info[0];
        }

        public boolean isLineSupported(Line.Info info) {
            return info.matches(SPEAKER) || info.matches(CLIP) || info.matches(MICROPHONE);
        }

        public Line getLine(Line.Info info) throws LineUnavailableException {
            AudioFormat[] f = info instanceof DataLine.Info ? ((DataLine.Info) info).getFormats()
                : new AudioFormat[0];
            AudioFormat format = complete(f.length > 0 ? f[0] : FORMATS[0]);
            if (info.matches(SPEAKER))
                return new Speaker(SPEAKER, format);
            if (info.matches(CLIP))
                return FileClip.autoClosing(new FileClip(CLIP, format));
            if (info.matches(MICROPHONE))
                return new Microphone(MICROPHONE, format);
            throw new IllegalArgumentException("not supported: " + info);
        }

        public int getMaxLines(Line.Info info) {
            return ANY;
        }

        public Line[] getSourceLines() {
            return new Line[0];
        }

        public Line[] getTargetLines() {
            return new Line[0];
        }

        public void synchronize(Line[] lines, boolean maintainSync) {
            throw new IllegalArgumentException();
        }

        public void unsynchronize(Line[] lines) {
        }

        public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) {
            return false;
        }

        public Line.Info getLineInfo() {
            return new Line.Info(Mixer.class);
        }

        public void open() {
        }

        public void close() {
        }

        public boolean isOpen() {
            return true;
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
}
