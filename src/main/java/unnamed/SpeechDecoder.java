/*
 * Turns each bit-packed frame into frameLength output samples, or synthesizes a replacement frame
 * when no packet arrives. decodeFrame skips optional extension layers, handles in-band control
 * modes 13 and 14, then reads the mode's spectral, pitch and gain fields and, per subframe, builds
 * an excitation and runs it through the synthesis filters. Both paths first shift the shared
 * history buffers by one frame and end with the same one-pole output recursion. The state they
 * leave behind (previous spectra, filter memory, last output sample, lost-frame count, power
 * history) feeds the next call, and allocate must run before any frame is decoded.
 */
package unnamed;

import java.util.Random;

public final class SpeechDecoder extends PatternEvaluator {

   /**
    * Consecutive frames concealed since the last decoded one; raised in concealFrame and cleared
    * by every decoded frame.
    */
   private int lost_frame_count;
   /**
    * Scratch for the second innovation pass; it holds 40 samples, so bucketSize must not exceed
    * 40.
    */
   private float tmpBuffer[];
   /**
    * Lag of the subframe with the strongest pitch gain in the last decoded frame, which
    * concealment repeats; 40 until then.
    */
   private int period_lag;
   /**
    * A quarter of the summed pitch strengths of the last decoded frame; during concealment it only
    * ever falls.
    */
   private float avg_output_power;
   /**
    * Ring of the last three frame strengths, indexed by history_index cycling 0, 1, 2; concealment
    * takes their median.
    */
   private float frame_power_history[];
   private int history_index;

   /**
    * Excitation gain of the previous decoded frame, compared against the new one after a loss.
    */
   private float old_amp;

   public WinRateEstimator estimator;
   public ValueDecoder modeDecoder;
   public boolean useShaping;

   public Random random;

   public SpeechDecoder() {
      random = new Random();

      estimator = new WinRateEstimator();

      // The mode decoder shares the estimator created just above.
      modeDecoder = new ValueDecoder(estimator);
      useShaping = true;
   }

   public final void allocate(
         int windowLen,
         int bucketCount,
         int initialDelay,
         int maxDelay){
      super.allocate(windowLen, bucketCount, initialDelay, maxDelay);


      weightTable.reset();

      tmpBuffer = new float[40];
      lost_frame_count = 0;
      period_lag = 40;
      avg_output_power = 0.0f;

      frame_power_history = new float[3];
      history_index = 0;
      old_amp = 0.0f;

   }

   public final int decodeFrame(BitPacker ds, float out[]) {
      int mode;
      float fbuffer[] = new float[3];
      float excitation_gain = 0;
      float pre_gain = 0.0f;
      int lag = 0;
      int curr_lag = 40;
      float curr_power = 0.0f;
      float out_power = 0.0f;

      /* lost packet: fall back to mode 0 if flagged, otherwise conceal the frame */
      if (ds == null && indexB != 0) {
         // When the last mode 1 frame set indexB, a lost frame is decoded as mode 0 instead of
         // being concealed.
         search_depth = 0;
      } else {
         if (ds == null) {
            concealFrame(out);
            return 0;
         }

         int param;
         // Each pass may first skip up to two extension layers. Modes 13 and 14 carry in-band
         // data, and if their handler returns 0 the loop reads the next mode nibble; only a mode
         // from 0 to 8 ends it.
         do {
            /***************************
             * Unpack Data from Stream *
             ***************************/
            if (ds.readBits(1) != 0) { /* optional extra layer: skip its bits */
               int splitv_extra = 0;
               int maxbits;

               // The layer length comes from a 3-bit table index; a negative entry marks an
               // unusable length.
               maxbits = DifficultyLevel.layerBitLengths[ds.readBits(3)];
               splitv_extra = maxbits;
               if (splitv_extra < 0)
                  return (-2); /* invalid mode */
               // 4, the number of flag and index bits just read, is deducted from the table length
               // before skipping.
               splitv_extra -= 4;

               ds.skipBits(splitv_extra);

               if (ds.readBits(1) != 0) { /* second extra layer */
                  splitv_extra = 0;
                  int hbitlev;
                  hbitlev = DifficultyLevel.layerBitLengths[ds.readBits(3)];
                  splitv_extra = hbitlev;
                  if (splitv_extra < 0)
                     return (-2); /* invalid mode */
                  splitv_extra -= 4;
                  ds.skipBits(splitv_extra);

                  if (ds.readBits(1) != 0) { /* a third layer is not supported */
                     return (-2);
                  }
               }
            }

            mode = ds.readBits(4);

            // Return codes: 1 for the terminator, 2 for modes 9 to 12, -2 for bad extension data,
            // any nonzero handler result as is, and 0 after a decoded or concealed frame.
            if (mode == 15) /* terminator */
               return (1);
            if (mode == 14) {
               if ((param = modeDecoder.decodeValue(ds)) != 0)
                  return (param);
            } else if (mode == 13) {
               if ((param = modeDecoder.skipValue(ds)) != 0)
                  return (param);
            } else if (mode > 8) {
               System.err
                     .println("Invalid mode encountered: corrupted stream?");
               return (2); /* invalid mode */
            }

         } while (mode > 8);

         search_depth = mode;
      }

      /* Shift the history buffers by one frame */
      System.arraycopy(cosineBasis, frameLength, cosineBasis, 0,
            bufferLength - frameLength);
      // Both history buffers slide left by one frame, keeping the last bufferLength - frameLength
      // samples at the front so later lookups can reach behind excitationOffset.
      System.arraycopy(prediction, frameLength, prediction, 0,
            bufferLength - frameLength);

      /***************************
       * No mode: output noise *
       ***************************/

      if (patterns[search_depth] == null) {
         AdaptiveLpcFilter.computePowers(0.93f, deltaBuffer,
               outputBuffer, 10);

         // Without a pattern for this mode, the frame is noise: uniform values in [-1.5, 1.5)
         // times the RMS of windowBuffer's first frame, so an RMS of 0.5 gives samples within
         // ±0.75, which are then filtered.
         float output_power = 0.0f;

         for (int i1 = 0; i1 < frameLength; i1++) {
            output_power += windowBuffer[i1] * windowBuffer[i1];
         }

         output_power = (float) Math.sqrt(output_power / frameLength);

         for (int i1 = excitationOffset; i1 < excitationOffset + frameLength; i1++) {
            prediction[i1] = output_power * 3.0f * (random.nextFloat() - 0.5f);
         }

         // phase 1 makes the next decoded frame start from its own spectra instead of
         // interpolating from stale ones.
         phase = 1;

         AdaptiveLpcFilter.applyPoleZeroFilter(prediction, excitationOffset,
               outputBuffer, cosineBasis, outputOffset, frameLength, sampleCount,
               weightBuffer);

         out[0] = cosineBasis[outputOffset]
               + previousSignalAvg * previousOutputVal;
         for (int i1 = 1; i1 < frameLength; i1++) {
            out[i1] = cosineBasis[outputOffset + i1]
                  + previousSignalAvg * out[i1 - 1];
         }
         previousOutputVal = out[frameLength - 1];

         lost_frame_count = 0;
         return 0;

      }

      patterns[search_depth].shapeDecoder.quantizeInPlace(lspCurrent, sampleCount,
            ds);

      /* Smoothly merge the current frame with the previous frame */
      if (lost_frame_count != 0) {
         // After a loss, the 2 * sampleCount entries of weightBuffer are faded by 0.6 * exp(-0.2 *
         // summed spectral difference): 0.6 for identical spectra, about 0.22 for a difference of
         // 5.
         float lsp_diff = 0.0f;
         for (int i1 = 0; i1 < sampleCount; i1++)
            lsp_diff += Math.abs(gradientBuffer[i1] - lspCurrent[i1]);
         float fade = (float) (0.6 * Math.exp(-0.2 * lsp_diff));
         for (int i1 = 0; i1 < 2 * sampleCount; i1++) {

            weightBuffer[i1] *= fade;
         }
      }

      // Without a clean previous frame there is nothing to interpolate from, so the previous
      // spectra are set equal to the current ones.
      if (phase != 0 || lost_frame_count != 0) {
         for (int i1 = 0; i1 < sampleCount; i1++)
            gradientBuffer[i1] = lspCurrent[i1];
      }

      if (patterns[search_depth].pitchRange != -1) {
         // The 7-bit field places the lag between initialDelay and initialDelay + 127.
         lag = initialDelay + ds.readBits(7);
      }
      if (patterns[search_depth].gainFlag != 0) {
         // 4 bits scaled by about 1/15, giving 0 to 1.
         pre_gain = 0.066667f * ds.readBits(4);
      }

      /* Unquantize the excitation_gain */
      int excitation_gain_index = ds.readBits(5);
      // Indices 0 to 31 map to gains from 1 up to about 7000 (e^(31/3.5)), each step a factor of
      // e^(1/3.5) ≈ 1.33.
      excitation_gain = (float) Math.exp((double) excitation_gain_index / 3.5);

      /* Mode 1 carries a 4-bit flag; 15 sets indexB */
      if (search_depth == 1) {

         int index = ds.readBits(4);
         if (index == 15)
            indexB = 1;
         else
            indexB = 0;
      }

      // Only mode 1 can set indexB; higher modes clear it, and mode 0 leaves it unchanged.
      if (search_depth > 1)
         indexB = 0;

      /****************/
      /* Nested Loops */
      /****************/

      for (int index1 = 0; index1 < bucketCount; index1++) {
         int sp_offset = index1 * bucketSize;
         int hi_offset = outputOffset + sp_offset;
         int pr_offset = excitationOffset + sp_offset;

         // The interpolation weight toward the current spectra rises across subframes and reaches
         // 1 on the last; with 4 subframes it is 0.25, 0.5, 0.75, 1.
         float offset = (float) (index1 + 1) / (float) bucketCount;

         for (int k = 0; k < sampleCount; k++) {
            hiddenBuffer[k] = (1.0f - offset) * gradientBuffer[k] + offset
                  * lspCurrent[k];
         }

         LineSpectrumConverter.enforceMinSpacing(hiddenBuffer, sampleCount, 0.002f);

         for (int i1 = 0; i1 < sampleCount; i1++)
            hiddenBuffer[i1] = (float) Math.cos(hiddenBuffer[i1]);

         featureTable.transform(hiddenBuffer, deltaBuffer, sampleCount);

         if (useShaping) {
            float shape_weight;

            float c;
            float d;
            float e;
            float f;

            shape_weight = 0.9f;

            c = patterns[search_depth].poleA;
            d = patterns[search_depth].poleB;

            // Derived third coefficient: c 0.9 and d 0.6 give f = 0.19 / 0.46 ≈ 0.413 and e ≈
            // 0.652; the three results feed the two all-pole passes below.
            f = ((1.0f - shape_weight * c) / (1.0f - shape_weight * d));
            e = 1.0f - f;
            e /= shape_weight;

            AdaptiveLpcFilter.computePowers(c, deltaBuffer, workA, sampleCount);
            AdaptiveLpcFilter.computePowers(d, deltaBuffer, workB, sampleCount);
            AdaptiveLpcFilter.computePowers(e, deltaBuffer, workC, sampleCount);
         }

         float s = 1.0f;
         bucketBuffer[index1] = 0.0f;

         // Sums sampleCount + 1 entries with alternating signs, so deltaBuffer must hold at least
         // that many.
         for (int i1 = 0; i1 <= sampleCount; i1++) {
            bucketBuffer[index1] += s * deltaBuffer[i1];
            s = -s;
         }

         /* Zero out this subframe's excitation */
         for (int i1 = 0; i1 < bucketSize; i1++) {
            prediction[pr_offset + i1] = 0.0f;
         }

         int argA;
         int argB;
         // For a range, the start is lag - range + 1 clamped to initialDelay: lag 50, range 2 and
         // initialDelay 20 give 49; with range 0 the start is lag itself.
         if (patterns[search_depth].pitchRange == -1) {
            argA = initialDelay;
            argB = 0;
         } else {
            int pitch_blocks;
            if ((pitch_blocks = patterns[search_depth].pitchRange) != 0) {
               argA = lag - pitch_blocks + 1;
               if (argA < initialDelay)
                  argA = initialDelay;
               argB = lag + pitch_blocks;
               if (argB > maxDelay)
                  argB = maxDelay;
            } else
               argA = lag;
         }

         /* Decode interpolated excitation */
         int curr_lag1 = patterns[search_depth].excitation.searchGain(
               prediction, pr_offset, argA, pre_gain, bucketSize, fbuffer, ds,
               lost_frame_count, sp_offset, avg_output_power);

         // After a loss, a drop in gain scales this subframe's pitch part by new / (old + 1): old
         // 10 and new 4 give about 0.36.
         if (lost_frame_count != 0 && excitation_gain < old_amp) {
            float damp = (float) (excitation_gain / (old_amp + 1.0f));

            for (int i1 = 0; i1 < bucketSize; i1++)
               prediction[pr_offset + i1] *= damp;
         }

         /***********************
          * Pitch gain strength *
          ***********************/

         float temp2 = (float) (Math.abs(fbuffer[0] + fbuffer[1] + fbuffer[2]));
         // Pitch strength counts the outer taps fully when positive and at half their size when
         // negative: taps (-0.2, 0.5, 0.1) give 0.5 + 0.1 + 0.1 = 0.7.
         float temp3 = (float) (Math.abs(fbuffer[1]));
         if (fbuffer[0] > 0.0f)
            temp3 += fbuffer[0];
         else
            temp3 += (float) (-0.5 * fbuffer[0]);
         if (fbuffer[2] > 0.0f)
            temp3 += fbuffer[2];
         else
            temp3 += (float) (-0.5 * fbuffer[2]);

         out_power += temp3;
         // The subframe with the largest strength supplies period_lag for later concealment.
         if (temp3 > curr_power) {
            curr_lag = curr_lag1;
            curr_power = temp3;
         }

         /* Clear this subframe's innovation */
         int y2, y3;
         for (y2 = index1 * bucketSize, y3 = 0; y3 < bucketSize; y2++, y3++) {
            windowBuffer[y2] = 0;
         }

         /* Subframe gain */
         float gain = excitation_gain;
         // Modes with a per-subframe gain read a 3-bit or 1-bit index and multiply by e raised to
         // the table value.
         if (patterns[search_depth].gainMode == 3) {
            int tmp_exp = ds.readBits(3);
            gain = (float) (excitation_gain * Math.exp(logitTable[tmp_exp]));
         } else if (patterns[search_depth].gainMode == 1) {
            int tmp_exp = ds.readBits(1);
            gain = (float) (excitation_gain * Math.exp(priors[tmp_exp]));
         }

         if (patterns[search_depth].noiseDecoder != null) {
            patterns[search_depth].noiseDecoder.decodeNoise(windowBuffer,
                  index1 * bucketSize, bucketSize, ds);
         }

         for (int i1 = 0; i1 < bucketSize; i1++) {
            windowBuffer[index1 * bucketSize + i1] *= gain;
         }

         /*******************************
          * Mode 1 excitation *
          *******************************/

         if (search_depth == 1) {
            float A_gain = pre_gain;
            float beta;
            float tmp1;

            // Mode 1 replaces the pitch part with a pulse train of height sqrt(lag) every lag
            // samples, with indexA carrying the phase into the next subframe: bucketSize 40, lag
            // 30 and indexA 10 give one pulse at 10 and leave indexA at 0.
            for (int i1 = 0; i1 < bucketSize; i1++)
               prediction[pr_offset + i1] = 0.0f;

            /* Modulate the excitation with a delta function sequence */
            while (indexA < bucketSize) {
               if (indexA >= 0) {
                  prediction[pr_offset + indexA] = (float) Math
                        .sqrt(1.0f * lag);
               }
               indexA += lag;
            }
            indexA -= bucketSize;

            /* Set the playback parameter between fully periodic and fully random */
            beta = 0.5f + 2 * (1.0f * A_gain - 0.6f);
            // beta = 0.5 + 2 * (pre_gain - 0.6), clamped to [0, 1]: pre_gain 0.35 or less gives 0,
            // which keeps only the innovation, and 0.6 gives 0.5.
            if (beta < 0)
               beta = 0;
            if (beta > 1)
               beta = 1;

            /* Calculate the modulated excitation */
            for (int i1 = 0; i1 < bucketSize; i1++) {
               tmp1 = prediction[pr_offset + i1];
               prediction[pr_offset + i1] = 0.8f * beta
                     * prediction[pr_offset + i1] * excitation_gain + 0.6f
                     * beta * sumA * excitation_gain + 0.5f * beta
                     * windowBuffer[index1 * bucketSize + i1] - 0.5f * beta
                     * sumB + (1.0f - beta)
                     * windowBuffer[index1 * bucketSize + i1];
               sumA = tmp1;
               sumB = windowBuffer[index1 * bucketSize + i1];
               // sumC is a running average (0.95 old, 0.05 new) that is subtracted to keep the
               // excitation free of offset; sumA, sumB and sumC persist across subframes and
               // frames.
               sumC = 0.95f * sumC + 0.05f * prediction[pr_offset + i1];
               prediction[pr_offset + i1] -= sumC;
            }

         }

         else {
            for (int i1 = 0; i1 < bucketSize; i1++)
               prediction[pr_offset + i1] += windowBuffer[index1 * bucketSize
                     + i1];
         }

         /***********************
          * Second innovation pass *
          ***********************/

         if (patterns[search_depth].extraFlag != 0) {
            for (int i1 = 0; i1 < bucketSize; i1++)
               tmpBuffer[i1] = 0.0f;
            patterns[search_depth].noiseDecoder.decodeNoise(tmpBuffer, 0,
                  bucketSize, ds);

            // The second pass is scaled by gain / 2.2.
            for (int i1 = 0; i1 < bucketSize; i1++)
               tmpBuffer[i1] = (float) (tmpBuffer[i1] * (gain * 0.45454545454545453));

            for (int i1 = 0; i1 < bucketSize; i1++)
               prediction[pr_offset + i1] += tmpBuffer[i1];
         }

         /****************/
         /* All-Pole LPC */
         /****************/

         for (int i1 = 0; i1 < bucketSize; i1++)
            cosineBasis[hi_offset + i1] = prediction[pr_offset + i1];

         if (useShaping && patterns[search_depth].smoothing > 0.0f) {
            weightTable.processSamples(prediction, pr_offset, cosineBasis,
                  hi_offset, bucketSize, curr_lag1, fbuffer,
                  patterns[search_depth].smoothing);
         }

         // With shaping, two all-pole passes use the coefficients made above; without it, the
         // upper half of weightBuffer is cleared and one pole-zero filter runs in place.
         if (useShaping) {
            AdaptiveLpcFilter.applyAllPoleFilter(cosineBasis, hi_offset,
                  workB, workA, bucketSize, sampleCount, weightBuffer,
                  sampleCount);
            AdaptiveLpcFilter.applyAllPoleFilter(cosineBasis, hi_offset,
                  workC, deltaBuffer, bucketSize, sampleCount, weightBuffer, 0);
         } else {
            for (int i1 = 0; i1 < sampleCount; i1++) {
               weightBuffer[sampleCount + i1] = 0.0f;
            }
            AdaptiveLpcFilter.applyPoleZeroFilter(cosineBasis, hi_offset,
                  deltaBuffer, cosineBasis, hi_offset, bucketSize, sampleCount,
                  weightBuffer);
         }

      }

      // Output recursion out[i] = x[i] + previousSignalAvg * out[i-1], seeded by the last sample
      // of the previous frame: with previousSignalAvg 0.5, a previous sample of 2 and x[0] = 1,
      // out[0] is 2.
      out[0] = cosineBasis[outputOffset]
            + previousSignalAvg * previousOutputVal;
      for (int i1 = 1; i1 < frameLength; i1++) {
         out[i1] = cosineBasis[outputOffset + i1]
               + previousSignalAvg * out[i1 - 1];
      }

      previousOutputVal = out[frameLength - 1];

      /* Copy the current lsp's to the gradient */
      for (int i1 = 0; i1 < sampleCount; i1++)
         gradientBuffer[i1] = lspCurrent[i1];

      // phase 0 lets the next frame interpolate from the spectra just saved.
      phase = 0;
      lost_frame_count = 0;
      period_lag = curr_lag;
      // The 0.25 factor makes this the mean strength only when there are four subframes.
      avg_output_power = 0.25f * out_power;
      frame_power_history[history_index++] = avg_output_power;
      if (history_index > 2)
         history_index = 0;
      old_amp = excitation_gain;

      return 0;
   }

   /************************
    * Bad Frame Handler *
    ************************/

   public final int concealFrame(float out[]) {
      // Concealment repeats the last pitch period with decaying strength plus noise; pitch_fade =
      // exp(-0.04 * n²) for n earlier losses gives 1, then 0.96, then about 0.37 by the sixth
      // loss.
      float pitch_fade = (float) Math.exp(-0.04 * lost_frame_count
            * lost_frame_count);
      float out_fade;
      float new_period_pcnt;

      // Median of the three stored strengths: (0.2, 0.9, 0.5) gives 0.5.
      if (frame_power_history[0] < frame_power_history[1]) {
         if (frame_power_history[1] < frame_power_history[2])
            new_period_pcnt = frame_power_history[1];
         else if (frame_power_history[0] < frame_power_history[2])
            new_period_pcnt = frame_power_history[2];
         else
            new_period_pcnt = frame_power_history[0];
      } else {
         if (frame_power_history[2] < frame_power_history[1])
            new_period_pcnt = frame_power_history[1];
         else if (frame_power_history[2] < frame_power_history[0])
            new_period_pcnt = frame_power_history[2];
         else
            new_period_pcnt = frame_power_history[0];
      }

      if (new_period_pcnt < avg_output_power)
         avg_output_power = new_period_pcnt;
      // The repeat strength never exceeds 0.95, so the repeated pitch part shrinks each period.
      if ((new_period_pcnt = avg_output_power) > 0.95f)
         new_period_pcnt = 0.95f;
      out_fade = new_period_pcnt * pitch_fade;

      // Move the previous frame down over the last frame in the buffer
      System.arraycopy(cosineBasis, frameLength, cosineBasis, 0,
            bufferLength - frameLength);
      System.arraycopy(prediction, frameLength, prediction, 0,
            bufferLength - frameLength);
      for (int index1 = 0; index1 < bucketCount; index1++) {
         int sp_offset = index1 * bucketSize;
         int hi_offset = outputOffset + sp_offset;
         int pr_offset = excitationOffset + sp_offset;
         if (useShaping) {
            float shape_weight;
            float c;
            float d;
            float e;
            float f;

            shape_weight = 0.9f;

            // Without a pattern, both shaping coefficients fall back to 0.7, which makes f 1 and e
            // 0.
            if (patterns[search_depth] != null) {
               c = patterns[search_depth].poleA;
               d = patterns[search_depth].poleB;
            } else {
               d = c = 0.7f;
            }

            f = ((1.0f - shape_weight * c) / (1.0f - shape_weight * d));
            e = 1.0f - f;
            e /= shape_weight;

            AdaptiveLpcFilter.computePowers(c, deltaBuffer, workA, sampleCount);
            AdaptiveLpcFilter.computePowers(d, deltaBuffer, workB, sampleCount);
            AdaptiveLpcFilter.computePowers(e, deltaBuffer, workC, sampleCount);
         }

         float output_power = 0.0f;
         for (int i1 = 0; i1 < frameLength; i1++) {
            output_power += windowBuffer[i1] * windowBuffer[i1];
         }

         // windowBuffer is not written in this method, so each subframe here uses the same RMS.
         output_power = (float) Math.sqrt(output_power / frameLength);

         // Each sample is out_fade times the sample period_lag back, plus noise weighted by sqrt(1
         // - out_fade): out_fade 0.5 gives the noise a weight of about 0.71 times pitch_fade. When
         // period_lag is shorter than a subframe, samples written earlier in this loop are
         // repeated.
         for (int i1 = 0; i1 < bucketSize; i1++) {
            prediction[pr_offset + i1] = out_fade
                  * prediction[pr_offset + i1 - period_lag]
                  + pitch_fade
                  * (float) Math.sqrt(1.0f - out_fade)
                  * 3.0f
                  * output_power * (random.nextFloat() - 0.5f);
         }

         for (int i1 = 0; i1 < bucketSize; i1++)
            cosineBasis[hi_offset + i1] = prediction[pr_offset + i1];

         if (useShaping) {

            AdaptiveLpcFilter.applyAllPoleFilter(cosineBasis, hi_offset,
                  workB, workA, bucketSize, sampleCount, weightBuffer,
                  sampleCount);
            AdaptiveLpcFilter.applyAllPoleFilter(cosineBasis, hi_offset,
                  workC, deltaBuffer, bucketSize, sampleCount, weightBuffer, 0);
         } else {
            for (int i1 = 0; i1 < sampleCount; i1++) {
               weightBuffer[sampleCount + i1] = 0.0f;
            }
            AdaptiveLpcFilter.applyPoleZeroFilter(cosineBasis, hi_offset,
                  deltaBuffer, cosineBasis, hi_offset, bucketSize, sampleCount,
                  weightBuffer);
         }

      }

      out[0] = cosineBasis[outputOffset] + previousSignalAvg * previousOutputVal;
      for (int i1 = 1; i1 < frameLength; i1++) {
         out[i1] = cosineBasis[outputOffset + i1] + previousSignalAvg * out[i1 - 1];
      }
      previousOutputVal = out[frameLength - 1];

      phase = 0;

      // Storing out_fade lets repeated losses pull the median, and so the repeat strength, further
      // down.
      lost_frame_count++;
      frame_power_history[history_index++] = out_fade;
      if (history_index > 2) {
         history_index = 0;
      }

      return 0;
   }

}
