/*
 * Encodes speech frame by frame with linear prediction and analysis-by-synthesis. init() must run
 * first: it calls the inherited initialize() and sizes the working arrays from inherited fields.
 * Each encode call shifts the inherited signal buffers by one frame and pre-emphasises the new
 * input. It then derives LPC coefficients, line spectral pairs, an open-loop pitch and gain, and
 * picks a mode, fixed from quality or chosen through Vbr. It writes the frame header and then each
 * subframe's pitch, gain and codebook fields through patterns[mode]. State carried from call to
 * call: oldLsp, gradientBuffer, the filter memories, phase, boundedPitch and previousOutputVal.
 */
package unnamed;

import org.xiph.speex.NbEncoder;
import org.xiph.speex.Vbr;

/**
 * Encodes one 160-sample frame per call into the bits SpeechDecoder.decodeFrame reads: a 0 bit,
 * the 4-bit mode and the fields of patterns[mode]. The frame coded is the one before the last
 * 80 input samples, which serve as look-ahead for the analysis window.
 */
public final class Analyzer extends PatternEvaluator {

    public int sampleRate = 8000;

    private int quality;
    private boolean variableRate;
    private boolean silenceDetection;
    private Vbr vbr;
    /**
     * When nonzero, a subframe's pitch search stops at that subframe's offset. init sets it to 1;
     * after each frame it is 1 only if the mode's noise decoder was a NoiseAdder.
     */
    private int boundedPitch;
    // Lag candidates and codebook search paths tried per subframe
    private final int complexity = 3;

    private float[] window;
    private float[] lagWindow;
    private float[] weighted;
    private float[] lpc;
    private float[] autocorr;
    private float[] reflects;
    private float[] lsp;
    /**
     * Unquantized LSP angles of the previous frame: the start of every subframe's interpolation,
     * and the fallback when root finding fails.
     */
    private float[] oldLsp;
    private float[] interpLsp;
    private float[] interpLpc;
    /**
     * Weighting-filter memory of the subframe loop; only the final synthesis step updates it, and
     * the target steps work on copies.
     */
    private float[] memWeighted;
    private float[] memOpenLoop;
    private float[] memResidual;

    public void init() {
        initialize();
        // Mode 5, as initialize() sets it
        quality = 8;
        vbr = new Vbr();
        boundedPitch = 1;
        window = SignalWindows.createCosineWindow(windowWidth, bucketSize);
        lagWindow = SignalWindows.createGaussianKernel(sampleCount, winnowing);
        weighted = new float[bufferLength];
        lpc = new float[sampleCount + 1];
        autocorr = new float[sampleCount + 1];
        reflects = new float[sampleCount];
        lsp = new float[sampleCount];
        oldLsp = new float[sampleCount];
        interpLsp = new float[sampleCount];
        interpLpc = new float[sampleCount + 1];
        memWeighted = new float[sampleCount];
        memOpenLoop = new float[sampleCount];
        memResidual = new float[sampleCount];
    }

    public void setVariableRate(boolean variableRate) {
        this.variableRate = variableRate;
    }

    /** 0 to 10: picks the fixed mode, and the thresholds of the variable-rate choice. */
    public void setQuality(int quality) {
        this.quality = quality;
    }

    /** Without variable rate, frames judged silent go out in mode 1. */
    public void setSilenceDetection(boolean silenceDetection) {
        this.silenceDetection = silenceDetection;
    }

    public int getFrameSize() {
        return frameSize();
    }

    public void encode(BitPacker bits, float[] in) {
        int i;
        // The fixed mode comes from Speex's narrowband quality map; the variable-rate or silence
        // logic below may replace it.
        int mode = NbEncoder.NB_QUALITY_MAP[quality];
        int frameStart = bufferLength - frameLength;
        // Sliding the three buffers left by one frame puts the new input at frameStart. The first
        // new sample is pre-emphasised against the last input of the previous call
        // (previousOutputVal), so calls join into one continuous signal.
        System.arraycopy(cosineBasis, frameLength, cosineBasis, 0, frameStart);
        System.arraycopy(prediction, frameLength, prediction, 0, frameStart);
        System.arraycopy(weighted, frameLength, weighted, 0, frameStart);
        cosineBasis[frameStart] = in[0] - previousSignalAvg * previousOutputVal;
        for (i = 1; i < frameLength; i++)
            cosineBasis[frameStart + i] = in[i] - previousSignalAvg * in[i - 1];
        previousOutputVal = in[frameLength - 1];

        // LPC analysis over the window, with a noise floor and a lag window on the autocorrelation
        float[] buf = new float[windowWidth];
        for (i = 0; i < windowWidth; i++)
            buf[i] = cosineBasis[outputOffset + i] * window[i];
        LevinsonSolver.autocorrelate(buf, autocorr, sampleCount + 1, windowWidth);
        // Adding 10 before scaling gives autocorr[0] a floor of 10 * evidenceWeight, so a silent
        // window does not feed the Levinson recursion zero energy.
        autocorr[0] = (autocorr[0] + 10) * evidenceWeight;
        for (i = 0; i <= sampleCount; i++)
            autocorr[i] *= lagWindow[i];
        LevinsonSolver.levinsonRecursion(lpc, autocorr, reflects, sampleCount);
        // The recursion leaves the coefficients from index 0; shifting them up one slot makes room
        // for the leading 1 of the polynomial.
        System.arraycopy(lpc, 0, lpc, 1, sampleCount);
        lpc[0] = 1;

        // LPC to LSPs; if not all roots are found, search finer, then keep the previous LSPs
        int roots = LineSpectrumConverter.findRoots(lpc, sampleCount, lsp, 15, 0.2f);
        if (roots != sampleCount)
            roots = LineSpectrumConverter.findRoots(lpc, sampleCount, lsp, 11, 0.05f);
        for (i = 0; i < sampleCount; i++)
            lsp[i] = roots == sampleCount ? (float) Math.acos(lsp[i]) : oldLsp[i];

        // Open-loop pitch and excitation gain of the whole frame
        for (i = 0; i < sampleCount; i++)
            interpLsp[i] = phase != 0 ? lsp[i] : .375f * oldLsp[i] + .625f * lsp[i];
        lspToLpc(interpLsp, interpLpc);
        AdaptiveLpcFilter.computePowers(accum, interpLpc, workA, sampleCount);
        AdaptiveLpcFilter.computePowers(decay, interpLpc, workB, sampleCount);
        AdaptiveLpcFilter.applyAllPoleFilterWithState(cosineBasis, outputOffset, workA, workB,
                weighted, outputOffset, frameLength, sampleCount, memOpenLoop, 0);
        int[] pitches = new int[6];
        float[] pitchGains = new float[6];
        SpeechCodec.select_pitch_marks(weighted, outputOffset, initialDelay, maxDelay, frameLength,
                pitches, pitchGains, 6);
        int olPitch = pitches[0];
        float olPitchGain = pitchGains[0];
        // A strong candidate near a half, third, fourth or fifth of the best lag is taken instead
        for (i = 1; i < 6; i++) {
            // olPitch changes inside the loop, so later candidates are compared with the lag
            // already taken. Example: best lag 100 and candidate 50 with gain above 0.85 times the
            // best; |50 - 100/2| = 0 <= 1, so the lag becomes 50.
            if (pitchGains[i] > .85f * olPitchGain) {
                for (int k = 2; k <= 5; k++) {
                    if (Math.abs(pitches[i] - olPitch / (float) k) <= 1) {
                        olPitch = pitches[i];
                        break;
                    }
                }
            }
        }
        AdaptiveLpcFilter.applyFirFilter(cosineBasis, outputOffset, interpLpc, prediction,
                excitationOffset, frameLength, sampleCount, memResidual);
        float olGain = 0;
        for (i = 0; i < frameLength; i++)
            olGain += prediction[excitationOffset + i] * prediction[excitationOffset + i];
        // The +1 keeps olGain at least 1, so its log below is never negative.
        olGain = (float) Math.sqrt(1 + olGain / frameLength);

        // Variable rate: the mode whose threshold the frame's quality passes by the least
        boolean silent = false;
        if (variableRate || silenceDetection) {
            float relativeQuality = vbr.analysis(in, frameLength, olPitch, olPitchGain);
            if (variableRate) {
                float minDiff = 100;
                mode = 0;
                // The loop scans from mode 8 down to 1 and keeps the smallest positive margin; on
                // equal margins the higher mode stays. If the quality beats no threshold, mode
                // stays 0, which counts as silent.
                for (int m = 8; m > 0; m--) {
                    float threshold = Vbr.nb_thresh[m][quality];
                    if (relativeQuality > threshold && relativeQuality - threshold < minDiff) {
                        mode = m;
                        minDiff = relativeQuality - threshold;
                    }
                }
                silent = mode == 0;
            } else {
                silent = relativeQuality < 2;
            }
            if (silent)
                mode = 1;
        }
        search_depth = mode;
        PatternNode node = patterns[mode];

        // Frame header: a 0 bit, then the 4-bit mode.
        bits.writeBits(0, 1);
        bits.writeBits(mode, 4);
        // On the first frame oldLsp takes the current LSPs, so its subframes interpolate from the
        // frame's own set.
        if (phase != 0)
            System.arraycopy(lsp, 0, oldLsp, 0, sampleCount);
        node.shapeDecoder.quantizeTarget(lsp, lspCurrent, sampleCount, bits);
        if (node.pitchRange != -1)
            bits.writeBits(olPitch - initialDelay, 7);
        if (node.gainFlag != 0) {
            // The pitch gain is rounded to 15ths and clamped to 0..15, and the value the decoder
            // will rebuild is kept. Example: 0.6 gives q = 9 and back 0.6.
            int q = Math.max(0, Math.min(15, (int) Math.floor(.5f + 15 * olPitchGain)));
            bits.writeBits(q, 4);
            olPitchGain = 0.066667f * q;
        }
        // The gain is coded as round(3.5 ln g) in 0..31. Example: g = 10 gives 3.5 * 2.3026 =
        // 8.06, index 8, and back exp(8 / 3.5) ≈ 9.83, which the subframes then use.
        int gainIndex = Math.max(0, Math.min(31, (int) Math.floor(0.5 + 3.5 * Math.log(olGain))));
        bits.writeBits(gainIndex, 5);
        olGain = (float) Math.exp(gainIndex / 3.5);
        // Mode 1 marks a silent frame with 15, so a lost packet after it becomes comfort noise
        if (mode == 1)
            bits.writeBits(silent ? 15 : 0, 4);
        if (phase != 0)
            System.arraycopy(lspCurrent, 0, gradientBuffer, 0, sampleCount);

        float[] target = new float[bucketSize];
        float[] response = new float[bucketSize];
        float[] ringing = new float[bucketSize];
        float[] mem = new float[sampleCount];
        for (int sub = 0; sub < bucketCount; sub++) {
            int offset = sub * bucketSize;
            int sp = outputOffset + offset;
            int exc = excitationOffset + offset;

            // Interpolated filters: unquantized for the weighting, quantized for synthesis
            float t = (1.0f + sub) / bucketCount;
            for (i = 0; i < sampleCount; i++) {
                interpLsp[i] = (1 - t) * oldLsp[i] + t * lsp[i];
                hiddenBuffer[i] = (1 - t) * gradientBuffer[i] + t * lspCurrent[i];
            }
            lspToLpc(interpLsp, interpLpc);
            lspToLpc(hiddenBuffer, deltaBuffer);
            AdaptiveLpcFilter.computePowers(accum, interpLpc, workA, sampleCount);
            AdaptiveLpcFilter.computePowers(decay, interpLpc, workB, sampleCount);

            // Impulse response of A(z/accum) / (A(z) A(z/decay))
            for (i = 0; i < bucketSize; i++)
                prediction[exc + i] = 0;
            // A unit impulse in the cleared excitation gives the filter's impulse response; it is
            // removed at once so the excitation stays zero.
            prediction[exc] = 1;
            AdaptiveLpcFilter.applyCascadeFilter(prediction, exc, deltaBuffer, workA, workB,
                    response, bucketSize, sampleCount);
            prediction[exc] = 0;

            // Target: the weighted input less the ringing of the filters from earlier subframes
            System.arraycopy(weightBuffer, 0, mem, 0, sampleCount);
            AdaptiveLpcFilter.applyPoleZeroFilter(prediction, exc, deltaBuffer, prediction, exc,
                    bucketSize, sampleCount, mem);
            System.arraycopy(memWeighted, 0, mem, 0, sampleCount);
            AdaptiveLpcFilter.applyAllPoleFilterWithState(prediction, exc, workA, workB, ringing, 0,
                    bucketSize, sampleCount, mem, 0);
            System.arraycopy(memWeighted, 0, mem, 0, sampleCount);
            AdaptiveLpcFilter.applyAllPoleFilterWithState(cosineBasis, sp, workA, workB, weighted,
                    sp, bucketSize, sampleCount, mem, 0);
            for (i = 0; i < bucketSize; i++) {
                target[i] = weighted[sp + i] - ringing[i];
                prediction[exc + i] = 0;
            }

            // Pitch: the frame's lag for modes that send one, else a search over all lags
            int pitchStart = initialDelay;
            int pitchEnd = maxDelay;
            if (node.pitchRange != -1)
                pitchStart = pitchEnd = olPitch;
            // For example, with 40-sample subframes, subframe 1 would have its lags capped at 40.
            if (boundedPitch != 0 && pitchEnd > offset)
                pitchEnd = offset;
            node.excitation.quantize(target, weighted, sp, deltaBuffer, workA, workB, prediction,
                    exc, pitchStart, pitchEnd, olPitchGain, sampleCount, bucketSize, bits,
                    prediction, exc, response, complexity);
            // The pitch excitation's filtered contribution is subtracted, so the codebook stages
            // code only what pitch left over.
            AdaptiveLpcFilter.applyCascadeFilter(prediction, exc, deltaBuffer, workA, workB,
                    ringing, bucketSize, sampleCount);
            for (i = 0; i < bucketSize; i++)
                target[i] -= ringing[i];

            // Innovation gain, relative to the frame gain where the mode sends one
            AdaptiveLpcFilter.applyInverseCascadeFilter(target, 0, deltaBuffer, workA, workB,
                    ringing, bucketSize, sampleCount);
            float energy = 0;
            for (i = 0; i < bucketSize; i++)
                energy += ringing[i] * ringing[i];
            energy = (float) Math.sqrt(.1f + energy / bucketSize) / olGain;
            float gain = 1;
            // gainMode 3 sends a 3-bit index over 8 log levels and gainMode 1 a 1-bit index over
            // 2. Other modes send nothing and use olGain alone.
            if (node.gainMode == 3) {
                int q = VectorSearch.nearestIndex((float) Math.log(energy), logitTable, 8);
                bits.writeBits(q, 3);
                gain = (float) Math.exp(logitTable[q]);
            } else if (node.gainMode == 1) {
                int q = VectorSearch.nearestIndex((float) Math.log(energy), priors, 2);
                bits.writeBits(q, 1);
                gain = (float) Math.exp(priors[q]);
            }
            gain *= olGain;

            for (i = 0; i < bucketSize; i++) {
                // The target is scaled to unit gain for the codebook search, and this subframe's
                // slot in windowBuffer is zeroed so the innovation starts from nothing.
                target[i] *= 1 / gain;
                windowBuffer[offset + i] = 0;
            }
            node.noiseDecoder.quantize(target, deltaBuffer, workA, workB, sampleCount, bucketSize,
                    windowBuffer, offset, response, bits, complexity);
            for (i = 0; i < bucketSize; i++) {
                windowBuffer[offset + i] *= gain;
                prediction[exc + i] += windowBuffer[offset + i];
            }
            // A second stage codes the target scaled by 2.2 and adds its result at gain / 2.2,
            // that is, at the scale of the first stage.
            if (node.extraFlag != 0) {
                float[] extra = new float[bucketSize];
                for (i = 0; i < bucketSize; i++)
                    target[i] *= 2.2f;
                node.noiseDecoder.quantize(target, deltaBuffer, workA, workB, sampleCount,
                        bucketSize, extra, 0, response, bits, complexity);
                for (i = 0; i < bucketSize; i++)
                    prediction[exc + i] += extra[i] * (gain * (1 / 2.2f));
            }

            // Synthesis, as the decoder will do it, to carry the filter memories on
            AdaptiveLpcFilter.applyPoleZeroFilter(prediction, exc, deltaBuffer, cosineBasis, sp,
                    bucketSize, sampleCount, weightBuffer);
            AdaptiveLpcFilter.applyAllPoleFilterWithState(cosineBasis, sp, workA, workB, weighted,
                    sp, bucketSize, sampleCount, memWeighted, 0);
        }

        // These copies become the interpolation start of the next frame, and clearing phase ends
        // the first-frame handling.
        System.arraycopy(lsp, 0, oldLsp, 0, sampleCount);
        System.arraycopy(lspCurrent, 0, gradientBuffer, 0, sampleCount);
        phase = 0;
        boundedPitch = node.noiseDecoder instanceof NoiseAdder ? 1 : 0;
    }

    /** Interpolated LSPs (angles) to LPC coefficients, kept apart by at least 0.002. */
    private void lspToLpc(float[] lsps, float[] coeffs) {
        // The copy keeps enforceMinSpacing from changing the caller's interpolated arrays, which
        // encode reuses.
        float[] x = new float[sampleCount];
        System.arraycopy(lsps, 0, x, 0, sampleCount);
        LineSpectrumConverter.enforceMinSpacing(x, sampleCount, .002f);
        for (int i = 0; i < sampleCount; i++)
            x[i] = (float) Math.cos(x[i]);
        featureTable.transform(x, coeffs, sampleCount);
    }
}
