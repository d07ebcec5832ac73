/*
 * Sound test window: Start records from AudioRecorder into an in-memory buffer, Stop ends the
 * recording and plays it back through PeakTrackingPlayer, and a 60-second Timer ends a recording
 * that is never stopped, without playing it. Results from the recorder and player arrive through
 * onEvent, which moves them onto the Swing event thread, where handleResult updates the status
 * text and buttons from result.index. A slider sets the static AudioRecorder level on a
 * logarithmic scale of 100 steps per doubling. dispose stops whatever is still running.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public final class SoundRecorderFrame extends FramePanel implements ActionListener, Listener, ChangeListener {

    private JButton startButton, stopButton;
    private AudioRecorder recorder;
    private ByteArrayOutputStream recordBuffer;
    private PeakTrackingPlayer player;
    private Timer timeout;
    private WrappedTextArea statusPanel;
    private JSlider gainSlider;

    public SoundRecorderFrame() {
        super(Messages.getString(707));

        addButton(Messages.getString(12), this);
        content.add("xGrow=t,yGrow=f,xSpan=2", new WrappedTextArea(
            Messages.getString(710),
            40));

        startButton = new JButton(Messages.getString(708));
        startButton.addActionListener(this);
        content.add("x=0,xSpan=1", startButton);

        stopButton = new JButton(Messages.getString(709));
        stopButton.addActionListener(this);
        // Stop becomes usable only after a recording has started.
        stopButton.setEnabled(false);
        content.add(stopButton);

        JPanel gainPanel = new JPanel(new BorderLayout());
        // The range -100..400 covers gains from 0.5 to 16, and the slider starts at the current
        // level.
        gainSlider = new JSlider(SwingConstants.HORIZONTAL,
                -100, 400, toSliderValue(AudioRecorder.getLevel()));
        gainSlider.setMinorTickSpacing(100);
        gainSlider.setPaintTicks(true);

        gainSlider.setPaintLabels(true);
        Hashtable labelTable = new Hashtable();
        Font font = UIManager.getFont("Label.font");
        font = font.deriveFont(font.getSize() * 0.75f);
        JLabel label = new JLabel(Messages.getString(721));

        label.setFont(font);
        // The labels sit at the slider values for gains 1, 0.5 and 16.
        labelTable.put(new Integer(0), label);
        label = new JLabel(Messages.getString(722));
        label.setFont(font);
        labelTable.put(new Integer(-100), label);
        label = new JLabel(Messages.getString(691));
        label.setFont(font);
        labelTable.put(new Integer(400), label);
        gainSlider.setLabelTable(labelTable);

        gainPanel.add("North", gainSlider);
        gainPanel.add(new WrappedTextArea(
            Messages.getString(720),
            40));

        gainPanel.setBorder(BorderFactory.createTitledBorder(
            Messages.getString(719)));

        content.add("x=0,xSpan=2", gainPanel);
        gainSlider.addChangeListener(this);

        statusPanel = new WrappedTextArea(
            Messages.getString(712),
            40);

        statusPanel.setBorder(BorderFactory.createTitledBorder(
            Messages.getString(711)));

        content.add("x=0,yGrow=t", statusPanel);

        pack();
        setVisible(true);
    }

    @Override
	public final void actionPerformed(ActionEvent event) {
        Object source = event.getSource();

        // Order matters: Start and Stop are JButtons too, so they are matched before the generic
        // JButton branch that closes the window.
        if (source == startButton) {
            // Any playback still running is halted before the new recording begins.
            if (player != null) {
                player.halt();
                player = null;
            }
            startButton.setEnabled(false);
            stopButton.setEnabled(true);
            // A fresh buffer for each recording, so playback only ever uses the latest take.
            recordBuffer = new ByteArrayOutputStream();

            recorder =
                new AudioRecorder(recordBuffer, 20);

            recorder.sendTerminator = true;

            recorder.addListener(this);
            // A Swing Timer repeats by default; finishRecording stops and clears it, so only its
            // first firing has an effect.
            timeout = new Timer(60000, this);
            timeout.start();
            recorder.start();
        } else if (source == stopButton) {
            // If the recorder does not stop within 750 ms, finishRecording has already set a
            // status message and dropped the recorder, and nothing is played.
            if (!finishRecording()) {
                return;
            }
            if (player != null) {
                player.halt();
                player = null;
            }
            player =
                new PeakTrackingPlayer(new ByteArrayInputStream(recordBuffer.toByteArray()),
                    20);

            player.addListener(this);
            player.start2();
        } else if (source instanceof JButton) {
            dispose();
        } else if (event.getSource() == timeout) {
            if (finishRecording()) {
                startButton.setEnabled(true);
            }
        }
    }

    /**
     * Returns true when no recorder is active or it stopped in time, and false after a failed
     * stop, with the recorder discarded and the status text set.
     */
    private boolean finishRecording() {
        if (timeout != null) {
            timeout.stop();
            timeout = null;
        }
        if (recorder != null) {
            if (!recorder.stopWithTimeout(750)) {
                statusPanel.setText(
                    Messages.getString(718));

                recorder = null;

                return false;
            }
        }

        return true;
    }

    @Override
	public final void onEvent(CacheKey result) {
        // Handling is posted through invokeLater, so the status text and buttons are changed only
        // on the Swing event thread.
        SwingUtilities.invokeLater(new Runnable() {

            public final void run() {
                dispatchResult(SoundRecorderFrame.this, result);
            }
        });
    }

    private void handleResult(CacheKey result) {
        // Codes 0 through 8 except 3 are handled; any other index is ignored.
        switch (result.index) {
        case 0:
            statusPanel.setText(
                Messages.getString(717));

            startButton.setEnabled(true);
            break;

        case 1:
            startButton.setEnabled(true);
            int messageId = 713;

            // A playback peak below 20000 selects message 716 instead of 713; e.g. a peak of 15000
            // gives 716, while 25000 keeps 713.
            if ((player != null) && (player.peak < 20000.0f)) {

                messageId = 716;
            }
            statusPanel.setText(Messages.getString(messageId));
            break;

        case 2:
            startButton.setEnabled(true);
            statusPanel.setText(
                Messages.getString(715));

            break;

        case 4:
            statusPanel.setText(
                Messages.getString(603));

            startButton.setEnabled(true);
            stopButton.setEnabled(false);
            break;

        case 5:
        // Codes 5 and 6 share one message and both reset the buttons to the idle state.
        case 6:
            statusPanel.setText(
                Messages.getString(714));

            startButton.setEnabled(true);
            stopButton.setEnabled(false);
            break;

        case 7:
            statusPanel.setText(
                    Messages.getString(718));

            break;

        case 8:
            statusPanel.setText(
                    Messages.getString(607));

            startButton.setEnabled(true);
            stopButton.setEnabled(false);
            break;
        }
    }

    @Override
	public final Dimension getDefaultPreferredSize() {
        Dimension d = super.getDefaultPreferredSize();

        // Raises the height to the width so the window is at least square; e.g. 300x200 becomes
        // 300x300, while 200x300 is left alone.
        if (d.height < d.width) {
            d.height = d.width;
        }

        return d;
    }

    @Override
	public final void dispose() {
        // Uses a shorter 500 ms wait than Stop, and ignores the result because the window is
        // closing.
        if (recorder != null) {
            recorder.stopWithTimeout(500);
            recorder = null;
        }
        if (player != null) {
            player.halt();
            player = null;
        }
        if (timeout != null) {
            timeout.stop();
            timeout = null;
        }
        // The superclass runs last, so recording, playback and the timer are shut down before the
        // frame is released.
        super.dispose();
    }

    /**
     * 100 slider units per doubling of gain, computed as log2(gain)*100 and truncated toward zero;
     * gain 2 gives 100, 0.5 gives -100 and 1.5 gives 58.
     */
    private int toSliderValue(float gain) {
        return (int) (Math.log(gain) * (100.0 / Math.log(2.0)));
    }

    /**
     * Inverse of toSliderValue, 2^(value/100), so 200 gives 4 and 0 gives 1.
     */
    private float toGain(int value) {
        return (float) Math.exp(Math.log(2.0) / 100.0 * value);
    }

    @Override
	public final void stateChanged(ChangeEvent event) {
        // Runs on every slider change, including while dragging, and sets the static level shared
        // by all AudioRecorder use.
        AudioRecorder.setLevel(toGain(gainSlider.getValue()));
    }

    /**
     * Static bridge from the anonymous Runnable in onEvent to the private handleResult.
     */
    public static final void dispatchResult(SoundRecorderFrame frame, CacheKey result) {
        frame.handleResult(result);
    }

    // Plays back the recording while tracking the loudest sample seen.
    private static final class PeakTrackingPlayer extends SpeexAudioPlayer {

        /**
         * Largest absolute sample seen, starting at 0 and never reset; each Stop builds a new
         * player, so the value covers one playback.
         */
        public float peak = 0;
        /**
         * Running totals over every sample handed to enqueueSamples, kept alongside the peak.
         */
        private float sumSquares = 0;
        private int sampleCount = 0;

        PeakTrackingPlayer(ByteArrayInputStream in, int frameMillis) {
            super(in, frameMillis);
        }

        @Override
		public final boolean enqueueSamples(float[] sample, int sampleRate) {
            for (int index = 0; index < sample.length; index++) {
                float value = sample[index];

                sumSquares += value * value;
                sampleCount++;

                if (Math.abs(value) > peak) {
                    peak = Math.abs(value);
                }
            }

            // The samples are passed on unchanged once they have been measured.
            return super.enqueueSamples(sample, 0);
        }
    }
}
