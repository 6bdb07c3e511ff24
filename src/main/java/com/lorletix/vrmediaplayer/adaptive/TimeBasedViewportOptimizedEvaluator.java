package com.lorletix.vrmediaplayer.adaptive;

import android.os.SystemClock;

import com.google.android.exoplayer.chunk.Format;
import com.google.android.exoplayer.chunk.FormatEvaluator;
import com.google.android.exoplayer.chunk.MediaChunk;
import com.google.android.exoplayer.upstream.BandwidthMeter;
import com.lorletix.vrmediaplayer.VrLog;
import com.lorletix.vrmediaplayer.VrMediaPlayer;
import com.lorletix.vrmediaplayer.mpd.VrFormat;

import java.util.ArrayList;
import java.util.List;

/**
 * Adaptive evaluator that weighs viewport optimization against the risk of running out of buffer.
 * Based on load time predictions it decides when to change formats.
 */
public class TimeBasedViewportOptimizedEvaluator extends AdaptiveViewportEvaluator {

  private static final String TAG = "TimeBasedViewportOptimizedEvaluator";

  /**
   * When the feedback loop adjusts them, min stays within 1 to 3 s and max within 5 to 15 s.
   */
  private static final long MIN_BUFFERING_LENGTH_UPPER_BOUND_US = 3 * 1000 * 1000;
  private static final long MIN_BUFFERING_LENGTH_LOWER_BOUND_US = 1 * 1000 * 1000;
  private static final long MAX_BUFFERING_LENGTH_UPPER_BOUND_US = 15 * 1000 * 1000;
  private static final long MAX_BUFFERING_LENGTH_LOWER_BOUND_US = 5 * 1000 * 1000;

  // Adjustments from chunk loading time predictions below or above these thresholds will cause min.
  // and max. buffering lengths to be increased or decreased.
  private static final double STABLE_LOAD_TIME_PREDICTION = 0.1;
  private static final double UNSTABLE_LOAD_TIME_PREDICTION = 0.2;
  private static final double BUFFERING_THRESHOLDS_INC_COEF = 1.1;
  private static final double BUFFERING_THRESHOLDS_DEC_COEF = 0.9;

  private static final double LOAD_TIME_ADJUSTMENT_WIGGLE_ROOM = 0.03;

  private static final long RELIABLE_PREDICTION_SPAN_UPDATE_FREQUENCY_MS = 200;
  private static final long BUFFERING_THRESHOLDS_UPDATE_FREQUENCY_MS = 1000;

  private static final long DEFAULT_RELIABLE_HEAD_PREDICTION_SPAN_US = 2000 * 1000;  // 2 sec

  private static final long ACCEPTABLE_EFFECTIVE_PIXELS = 256 * 1024;
  private static final long MIN_ACCEPTABLE_EFFECTIVE_PIXELS = 64 * 1024;

  // Head prediction accuracy is mapped to the first row whose threshold is not below it; the
  // reliable head prediction span is then scaled by that row's coefficient.
  private static final double[][] RELIABLE_HEAD_PREDICTION_SPAN_THRESHOLDS =
      { {0.5, 0.5},
          {0.7, 0.9},
          {0.9, 1.0},
          {1.0, 1.1}};

  private HeadOrientationAccuracyMeter headOrientationAccuracyMeter;
  private LoadTimeAccuracyMeter loadTimeAccuracyMeter;

  private boolean chunkLoadTimeFeedbackLoopEnabled;
  private long reliableHeadPredictionSpanUs = DEFAULT_RELIABLE_HEAD_PREDICTION_SPAN_US;
  private long lastReliablePredictionSpanUpdateTimeMs;
  private long lastBufferingThresholdsUpdateTimeMs;
  private double loadTimeEstimateAdjustment;

  public TimeBasedViewportOptimizedEvaluator(VrMediaPlayer vrMediaPlayer,
      BandwidthMeter bandwidthMeter,
      HeadOrientationAccuracyMeter headOrientationAccuracyMeter, LoadTimeAccuracyMeter loadTimeAccuracyMeter,
      long maxInitialBitrate, double bandwidthFraction, double chunkFractionToPlay, long initialReponseTimeUs) {
    super(vrMediaPlayer, bandwidthMeter, maxInitialBitrate, bandwidthFraction, chunkFractionToPlay, initialReponseTimeUs);
    this.headOrientationAccuracyMeter = headOrientationAccuracyMeter;
    this.loadTimeAccuracyMeter = loadTimeAccuracyMeter;
    // Both timers start now, so the first span and threshold updates wait for their full
    // intervals.
    this.lastReliablePredictionSpanUpdateTimeMs = SystemClock.elapsedRealtime();
    this.lastBufferingThresholdsUpdateTimeMs = SystemClock.elapsedRealtime();
    // 1.0 leaves estimates unscaled; it stays so while the feedback loop is off.
    this.loadTimeEstimateAdjustment = 1.0;
  }

  public TimeBasedViewportOptimizedEvaluator setChunkLoadTimeFeedbackLoop(boolean enable) {
    this.chunkLoadTimeFeedbackLoopEnabled = enable;
    return this;
  }

  @Override
  public void evaluate(List<? extends MediaChunk> queue, long playbackPositionUs,
      Format[] formats, FormatEvaluator.Evaluation evaluation) {
    long beforeEvaluateNs = SystemClock.elapsedRealtimeNanos();
    evaluateInternal(queue, playbackPositionUs, formats, evaluation);
    // Logs the elapsed evaluation time, converted from nanoseconds to milliseconds.
    VrLog.d(TAG, "EVALUATION time " + (SystemClock.elapsedRealtimeNanos() - beforeEvaluateNs)
        / 1.0e6 + "ms");
  }

  private void evaluateInternal(List<? extends MediaChunk> queue, long playbackPositionUs,
      Format[] formats, FormatEvaluator.Evaluation evaluation) {
    Format currentFormat = evaluation.format;

    // While the decoder queue is stuck, the previous evaluation is left as is.
    if (isDecoderQueueStuck(queue, playbackPositionUs)) {
      return;
    }

    // With no formats, the evaluation's format becomes null; every helper below requires at least
    // one format.
    if (formats.length == 0) {
      maybeUpdateEvaluation(null, currentFormat, evaluation);
      return;
    }

    // Get main metrics.
    long effectiveBitrate = getEffectiveBitrate();
    long effectiveResponseTimeUs = getEffectiveResponseTimeUs();
    // Same clock as elapsedRealtime() in the constructor, in milliseconds.
    long nowMs = SystemClock.elapsedRealtimeNanos() / 1000000;

    // Adjust load time prediction and auto-thresholds.
    if (chunkLoadTimeFeedbackLoopEnabled) {
      AdjustLoadTimeEstimationAndThresholds(nowMs, loadTimeAccuracyMeter.getPredictionAdjustment(),
          loadTimeAccuracyMeter.getPredictionStability());
      VrLog.d(TAG, "overall load time prediction error: "
          + loadTimeAccuracyMeter.getOverallPredictionError() * 100 + "%");
    }

    // If landscape view is enabled, update its state for optimal loading time estimates.
    setLandscapeViewPrediction(vrMediaPlayer.viewPredictionRenderer != null);

    // If the queue is empty or player's update hasn't happened yet, simply issue the load in the
    // best acceptable format, and do not run any optimization logic on loaded chunks.
    if (queue.isEmpty() || !isVrMediaPlayerReady()) {
      VrLog.d(TAG, "VrMediaPlayer is not ready or the queue is empty.");
      VrLog.d(TAG, "[Decision] Load new chunk in best possible format.");
      long timeBeforePlaybackUs;
      if (queue.isEmpty()) {
        timeBeforePlaybackUs = 0;
      } else {
        timeBeforePlaybackUs = queue.get(queue.size() - 1).endTimeUs - playbackPositionUs;
      }
      float[] headOrientation = getHeadOrientationPrediction(playbackPositionUs / 1000,
          getCurrentHeadOrientation(), timeBeforePlaybackUs / 1000);
      Format newChunkFormat = selectAcceptableFormatBelowBitrate(effectiveBitrate, headOrientation,
          MIN_ACCEPTABLE_EFFECTIVE_PIXELS, formats);
      maybeUpdateEvaluation(newChunkFormat, currentFormat, evaluation);
      return;
    }

    MediaChunk lastChunk = queue.get(queue.size() - 1);
    long currentBufferingLengthUs = lastChunk.endTimeUs - playbackPositionUs;

    // If there's a small amount of buffering left, just issue loading of the next chunk and
    // start from there, so that we won't run out of buffering.
    if (currentBufferingLengthUs <= minBufferingLengthUs
        && !lastChunk.isLastChunk) {
      float[] headOrientation = getHeadOrientationPrediction(playbackPositionUs / 1000,
          getCurrentHeadOrientation(), currentBufferingLengthUs / 1000);

      FormatAndEstimatedTime newChunkFormatAndTime = getFormatAndTimeForNewChunk(currentBufferingLengthUs,
          lastChunk, effectiveBitrate, effectiveResponseTimeUs, formats, headOrientation);
      VrLog.d(TAG, "[Decision] Current buffering length (" + currentBufferingLengthUs
          + "us) <= min buffering length (" + minBufferingLengthUs
          + "us). Allocate bandwidth to load new chunk.");
      // The estimate is already scaled by loadTimeEstimateAdjustment, so dividing recovers the
      // unadjusted prediction to within truncation; the meter receives both the raw and the
      // adjusted time.
      loadTimeAccuracyMeter.onLoadTimePredicted(lastChunk.chunkIndex + 1,
          newChunkFormatAndTime.format.id,
          (long) (newChunkFormatAndTime.estimatedTimeUs / this.loadTimeEstimateAdjustment),
          newChunkFormatAndTime.estimatedTimeUs);
      maybeUpdateEvaluation(newChunkFormatAndTime.format, currentFormat, evaluation);
      return;
    }

    float[] headOrientation = getCurrentHeadOrientation();
    long headOrientationTimeMs = playbackPositionUs / 1000;  // Current orientation update time.

    boolean foundBetterFormat = false;
    for (int queueIndex = 0; queueIndex < queue.size(); queueIndex++) {
      MediaChunk chunk = queue.get(queueIndex);

      // If chunk has already started to play, nothing can be done anymore.
      long timeBeforePlaybackUs = chunk.startTimeUs - playbackPositionUs;
      if (timeBeforePlaybackUs <= 0) {
        continue;  // Skip the chunk.
      }

      // Get head orientation for a chunk.
      if (contentBasedHeadPredictionEnabled && landscapeViewPredictionEnabled) {
        // If this is a landscape content and landscape view predictions are activated, for each
        // chunk orientation from the next one is predicted.
        headOrientation = getHeadOrientationPrediction(headOrientationTimeMs, headOrientation,
            chunk.startTimeUs / 1000 - headOrientationTimeMs);
        headOrientationTimeMs = chunk.startTimeUs / 1000;  // For next chunk.
      } else {
        // For basic head predictions with current head orientation values.
        headOrientation = getHeadOrientationPrediction(timeBeforePlaybackUs / 1000);
      }

      // Find the next chunk that can be replaced with a higher quality one in time before its
      // playback.
      FormatAndEstimatedTime deadlineFormatAndTime =
          selectBestFormatForDeadline(timeBeforePlaybackUs - minBufferingLengthUs, formats,
              headOrientation, chunk.chunkIndex,
              (chunk.endTimeUs - chunk.startTimeUs), effectiveBitrate,
              effectiveResponseTimeUs);
      if (timeBeforePlaybackUs - minBufferingLengthUs >= deadlineFormatAndTime.estimatedTimeUs) {
        // Chunks closer than the reliable span count as reliably predicted, so equal pixels alone
        // never justify replacing them.
        if (isFormatBetter(timeBeforePlaybackUs < getReliableHeadPredictionSpanUs(nowMs),
            headOrientation, deadlineFormatAndTime.format, chunk.format)) {
          VrLog.d(TAG, "[Decision] Allocate bandwidth to replace existing chunk: Chunk #"
              + chunk.chunkIndex + " (" + queueIndex + "/" + queue.size() + " in queue)");
          VrLog.d(TAG, "Time to fetch is " + deadlineFormatAndTime.estimatedTimeUs / 1000000.0
              + "s out of " + timeBeforePlaybackUs / 1000000.0 + "s before this chunk. "
              + "Old format " + chunk.format.id + ", new format " + deadlineFormatAndTime.format.id);
          // Raw time is recovered by dividing out the adjustment, as for new-chunk loads.
          loadTimeAccuracyMeter.onLoadTimePredicted(chunk.chunkIndex, deadlineFormatAndTime.format.id,
              (long) (deadlineFormatAndTime.estimatedTimeUs / this.loadTimeEstimateAdjustment),
              deadlineFormatAndTime.estimatedTimeUs);
          // Passing queueIndex as the queue size discards this chunk and every chunk after it, so
          // they are loaded again.
          maybeUpdateEvaluation(deadlineFormatAndTime.format, currentFormat, queueIndex, evaluation);
          foundBetterFormat = true;
          break;
        }
      }
    }

    // If found an existing chunk that can be replaced by a better one, this decision was
    // delivered by the code above; else, check the last chunk for a new chunk allocation (unless
    // the playback is about to finish).
    if (!foundBetterFormat) {
      if (!lastChunk.isLastChunk) {
        // Figure out the best format for the next chunk allocation.
        headOrientation = getHeadOrientationPrediction(playbackPositionUs / 1000,
            getCurrentHeadOrientation(), currentBufferingLengthUs / 1000);
        FormatAndEstimatedTime newChunkFormatAndTime = getFormatAndTimeForNewChunk(currentBufferingLengthUs,
            lastChunk, effectiveBitrate, effectiveResponseTimeUs, formats, headOrientation);

        // If the buffer is at least half way between the min. and max. buffering lengths and the
        // new chunk's effective pixels are below ACCEPTABLE_EFFECTIVE_PIXELS, do not load more.
        if (currentBufferingLengthUs >= ((minBufferingLengthUs + maxBufferingLengthUs) / 2)
            && AdaptiveViewportMath.getEffectivePixels(headOrientation,
            (VrFormat)newChunkFormatAndTime.format) < ACCEPTABLE_EFFECTIVE_PIXELS) {
          VrLog.d(TAG, "[Decision] Do nothing. Current buffering length="
              + currentBufferingLengthUs + "us (queue size=" + queue.size() + ").");
          return;
        }
        VrLog.d(TAG, "[Decision] Allocate bandwidth to load new chunk: Chunk #"
            + (lastChunk.chunkIndex + 1) + " (" + (queue.size() + 1) + "/" + queue.size()
            + " in queue)");
        VrLog.d(TAG, "Time to fetch is " + newChunkFormatAndTime.estimatedTimeUs / 1000000.0
            + "s out of " + currentBufferingLengthUs / 1000000.0 + "s before this chunk. new format "
            + newChunkFormatAndTime.format.id);
        // Raw time is recovered by dividing out the adjustment; the meter receives both values.
        loadTimeAccuracyMeter.onLoadTimePredicted(lastChunk.chunkIndex + 1,
            newChunkFormatAndTime.format.id,
            (long) (newChunkFormatAndTime.estimatedTimeUs / this.loadTimeEstimateAdjustment),
            newChunkFormatAndTime.estimatedTimeUs);
        maybeUpdateEvaluation(newChunkFormatAndTime.format, currentFormat, evaluation);
      } else {
        // If there is nothing else to replace (playback is about to finish), do nothing.
        VrLog.d(TAG, "[Decision] Do nothing. Buffering already reached the end and there's nothing to replace.");
      }

    }
  }

  private void AdjustLoadTimeEstimationAndThresholds(long nowMs, double loadTimeAdjustment,
      double loadTimeStability) {
    VrLog.d(TAG, "loadTimeAdjustment=" + loadTimeAdjustment +
        " loadTimeStability=" + loadTimeStability);

    // Adjust estimated loading time used for load decisions with a small extra margin (3% for
    // safety).
    this.loadTimeEstimateAdjustment =
        (loadTimeAdjustment != -1) ? (loadTimeAdjustment + LOAD_TIME_ADJUSTMENT_WIGGLE_ROOM) : 1.0;

    VrLog.d(TAG, "minBufferingLength=" + minBufferingLengthUs + ", maxBufferingLength="
        + maxBufferingLengthUs);

    // Stability -1 resets both thresholds to their lower bounds. Values from 0.1 to 0.2 inclusive
    // leave them unchanged.
    if (nowMs - lastBufferingThresholdsUpdateTimeMs > BUFFERING_THRESHOLDS_UPDATE_FREQUENCY_MS) {
      lastBufferingThresholdsUpdateTimeMs = nowMs;
      if (loadTimeStability == -1.0) {
        minBufferingLengthUs = MIN_BUFFERING_LENGTH_LOWER_BOUND_US;
        maxBufferingLengthUs = MAX_BUFFERING_LENGTH_LOWER_BOUND_US;
      } else if (loadTimeStability < STABLE_LOAD_TIME_PREDICTION) {
        // Decrease example: 3000000us × 0.9 = 2700000us, floored at 1000000us; max is likewise
        // floored at 5000000us.
        minBufferingLengthUs = Math.max((long)(minBufferingLengthUs * BUFFERING_THRESHOLDS_DEC_COEF),
            MIN_BUFFERING_LENGTH_LOWER_BOUND_US);
        maxBufferingLengthUs = Math.max((long)(maxBufferingLengthUs * BUFFERING_THRESHOLDS_DEC_COEF),
            MAX_BUFFERING_LENGTH_LOWER_BOUND_US);
      } else if (loadTimeStability > UNSTABLE_LOAD_TIME_PREDICTION) {
        // Increase example: 5000000us × 1.1 = 5500000us, capped at 15000000us; min is capped at
        // 3000000us.
        minBufferingLengthUs = Math.min((long)(minBufferingLengthUs * BUFFERING_THRESHOLDS_INC_COEF),
            MIN_BUFFERING_LENGTH_UPPER_BOUND_US);
        maxBufferingLengthUs = Math.min((long)(maxBufferingLengthUs * BUFFERING_THRESHOLDS_INC_COEF),
            MAX_BUFFERING_LENGTH_UPPER_BOUND_US);
      }
      VrLog.d(TAG, "--> minBufferingLength=" + minBufferingLengthUs + ", maxBufferingLength="
          + maxBufferingLengthUs);
    }
  }

  private long getReliableHeadPredictionSpanUs(long nowMs) {
    // Update the reliable span at most once per RELIABLE_PREDICTION_SPAN_UPDATE_FREQUENCY_MS.
    if (nowMs - lastReliablePredictionSpanUpdateTimeMs
        > RELIABLE_PREDICTION_SPAN_UPDATE_FREQUENCY_MS) {
      lastReliablePredictionSpanUpdateTimeMs = nowMs;
      double predictionAccuracy = headOrientationAccuracyMeter.getPredictionAccuracy();
      VrLog.d(TAG, "Head prediction accuracy = " + predictionAccuracy);
      // -1.0 means no accuracy data; the span then resets to the 2 s default.
      if (predictionAccuracy != -1.0) {
        // Map prediction accuracy to the threshold defined in the table.
        for (int i = 0; i < RELIABLE_HEAD_PREDICTION_SPAN_THRESHOLDS.length; i++) {
          if (predictionAccuracy <= RELIABLE_HEAD_PREDICTION_SPAN_THRESHOLDS[i][0]) {
            // The span is scaled from its current value, not from the default, so the factor
            // compounds on every update: at accuracy 0.6 it goes 2000000, 1800000, 1620000us and
            // so on until clamped to minBufferingLengthUs. Accuracy above 1.0 matches no row and
            // leaves the span unchanged.
            reliableHeadPredictionSpanUs = (long) (reliableHeadPredictionSpanUs
                * RELIABLE_HEAD_PREDICTION_SPAN_THRESHOLDS[i][1]);
            break;
          }
        }
      } else {
        reliableHeadPredictionSpanUs = DEFAULT_RELIABLE_HEAD_PREDICTION_SPAN_US;
      }

      // Reliable head prediction span must be within the available buffering thresholds.
      if (reliableHeadPredictionSpanUs > maxBufferingLengthUs) {
        reliableHeadPredictionSpanUs = maxBufferingLengthUs;
      } else if (reliableHeadPredictionSpanUs < minBufferingLengthUs) {
        reliableHeadPredictionSpanUs = minBufferingLengthUs;
      }
      VrLog.d(TAG, "Head prediction reliable span = " + reliableHeadPredictionSpanUs);
    }
    return reliableHeadPredictionSpanUs;
  }

  private Format selectAcceptableFormatBelowBitrate(long effectiveBitrate, float[] headOrientation,
      long minAcceptableEffectivePixels, Format[] formats) {
    // formats must be non-empty; index -1 would throw. The first loop iteration compares the last
    // format with itself and changes nothing.
    int i = formats.length - 1;
    Format selectedByPixelsFormat = formats[i];
    long maxEffectivePixels = AdaptiveViewportMath.getEffectivePixels(headOrientation,
        (VrFormat) formats[i]);

    // Walk from the last format while its bitrate fits the effective bitrate, keeping the format
    // with the most effective pixels (lower CRF on ties).
    while (i >= 0 && formats[i].bitrate <= effectiveBitrate) {
      long effectivePixels = AdaptiveViewportMath.getEffectivePixels(headOrientation,
          (VrFormat) formats[i]);
      if (effectivePixels > maxEffectivePixels ||
          (effectivePixels == maxEffectivePixels &&
              AdaptiveViewportMath.getFormatCrf((VrFormat) selectedByPixelsFormat)
                  > AdaptiveViewportMath.getFormatCrf((VrFormat) formats[i]))) {
        selectedByPixelsFormat = formats[i];
        maxEffectivePixels = effectivePixels;
      }
      i--;
    }

    // If that falls short of the minimum acceptable effective pixels, keep walking through the
    // remaining formats and take the first one that meets it, otherwise the best-effort candidate.
    if (maxEffectivePixels < minAcceptableEffectivePixels) {
      // This continues from the first format that failed the bitrate check, so a format chosen
      // here may exceed effectiveBitrate.
      for (; i >= 0; i--) {
        long effectivePixels = AdaptiveViewportMath.getEffectivePixels(headOrientation,
            (VrFormat) formats[i]);
        if (effectivePixels >= minAcceptableEffectivePixels) {
          // Found a format that meets the condition.
          return formats[i];
        } else if (effectivePixels > maxEffectivePixels ||
            (effectivePixels == maxEffectivePixels &&
                AdaptiveViewportMath.getFormatCrf((VrFormat) selectedByPixelsFormat)
                    > AdaptiveViewportMath.getFormatCrf((VrFormat) formats[i]))) {
          // Temporary candidate with the best-effort effective pixels.
          selectedByPixelsFormat = formats[i];
          maxEffectivePixels = effectivePixels;
        }
      }
    }
    return selectedByPixelsFormat;
  }

  private void maybeUpdateEvaluation(Format newFormat, Format currentFormat,
      FormatEvaluator.Evaluation evaluation) {
    maybeUpdateEvaluation(newFormat, currentFormat, evaluation.queueSize, evaluation);
  }

  private void maybeUpdateEvaluation(Format newFormat, Format currentFormat, int newQueueSize,
      FormatEvaluator.Evaluation evaluation) {
    evaluation.queueSize = newQueueSize;
    // This is a reference comparison. trigger is set only on a change, while queueSize is always
    // written.
    if (newFormat != currentFormat) {
      evaluation.format = newFormat;
      // Custom trigger value for adaptive viewport decisions.
      evaluation.trigger = 10001;
      if (evaluation.format != null) {
        VrLog.d(TAG,
            "New ideal format: " + evaluation.format.id + " bitrate: " + evaluation.format.bitrate);
      }
    }
  }

  private FormatAndEstimatedTime getFormatAndTimeForNewChunk(long currentBufferingLengthUs,
      MediaChunk lastChunk, long effectiveBitrate, long effectiveResponseTimeUs, Format[] formats,
      float[] headOrientation) {
    long lastChunkLengthUs = lastChunk.endTimeUs - lastChunk.startTimeUs;
    // When the buffer is already at or below the minimum, the subtraction would be zero or
    // negative, so the last chunk's length is used instead. The next chunk is assumed to be as
    // long as the last.
    return selectBestFormatForDeadline(
        currentBufferingLengthUs <= minBufferingLengthUs ?
            // If buffering happened to already run out, give whole chunk length for next chunk
            // allocation.
            lastChunkLengthUs :
            // Otherwise, the left time should be caught up with the left buffer to play.
            (currentBufferingLengthUs - minBufferingLengthUs),
        formats, headOrientation, lastChunk.chunkIndex + 1, lastChunkLengthUs, effectiveBitrate,
        effectiveResponseTimeUs);
  }

  private boolean isFormatBetter(boolean isHeadPredictionReliable, float[] headOrientation,
      Format newFormat, Format currentFormat) {
    long newFormatPixels = AdaptiveViewportMath.getEffectivePixels(headOrientation,
        (VrFormat) newFormat);
    long currentFormatPixels = AdaptiveViewportMath.getEffectivePixels(headOrientation,
        (VrFormat) currentFormat);
    // More effective pixels always wins. On equal pixels, a smaller offset distance wins only when
    // head prediction is not reliable; otherwise an equal format is not better.
    return newFormatPixels > currentFormatPixels
        || (!isHeadPredictionReliable && newFormatPixels == currentFormatPixels
            && AdaptiveViewportMath.getFormatOffsetDistance((VrFormat) newFormat)
                < AdaptiveViewportMath.getFormatOffsetDistance((VrFormat) currentFormat));
  }

  private FormatAndEstimatedTime selectBestFormatForDeadline(long deadlineTimeUs, Format[] formats,
      float[] headOrientation, int chunkIndex, long chunkLengthUs, long effectiveBitrate,
      long effectiveResponseTimeUs) {
    VrFormat bestFormat = null;
    long bestFormatEstimatedTimeUs = 0;
    long bestFormatEffectivePixels = 0;
    double bestFormatOffset = 0.0;
    int bestFormatCrf = Integer.MAX_VALUE;

    Format shortestEstimatedTimeFormat = null;
    long shortestEstimatedTimeUs = Long.MAX_VALUE;

    List<VrFormat> potentialFormats = selectPotentialFormats(headOrientation, formats);

    for (VrFormat format : potentialFormats) {
      // If chunk playback time is more than current time where fetching can start,
      // we can possibly fetch this chunk before it's playback time.
      long estimatedTimeUs = estimateTimeToPlayUs(format, chunkIndex, chunkLengthUs,
          effectiveBitrate, effectiveResponseTimeUs);
      // Compound assignment multiplies by the feedback adjustment and truncates back to long, e.g.
      // 800000us at 1.13 becomes 904000us. Every time this method returns, including the fallback,
      // is already adjusted.
      estimatedTimeUs *= loadTimeEstimateAdjustment;
      // The comparison is strict: a format whose estimate equals the scaled deadline is rejected.
      // A zero or negative deadline admits no format.
      if (estimatedTimeUs < deadlineTimeUs * loadTimeSafeGuard) {
        long formatEffectivePixels = AdaptiveViewportMath.getEffectivePixels(headOrientation,
            format);
        double formatOffset = AdaptiveViewportMath.getFormatOffsetDistance(format);
        int formatCrf = AdaptiveViewportMath.getFormatCrf(format);
        // Prefer the format with the highest effective pixels. If effective pixels values match,
        // prefer the lowest offset distance, then the lowest CRF.
        if (bestFormat == null || formatEffectivePixels > bestFormatEffectivePixels
            || (formatEffectivePixels == bestFormatEffectivePixels &&
                (formatOffset < bestFormatOffset - 1e-9
                    || (formatOffset < bestFormatOffset + 1e-9 && formatCrf < bestFormatCrf)))) {
          bestFormat = format;
          bestFormatEstimatedTimeUs = estimatedTimeUs;
          bestFormatEffectivePixels = formatEffectivePixels;
          bestFormatOffset = formatOffset;
          bestFormatCrf = formatCrf;
        }
      }
      if (estimatedTimeUs < shortestEstimatedTimeUs) {
        shortestEstimatedTimeFormat = format;
        shortestEstimatedTimeUs = estimatedTimeUs;
      }
    }
    // When no candidate fits the deadline, the quickest-to-load format is returned with its time,
    // which may exceed the deadline, so callers must compare estimatedTimeUs themselves. formats
    // is never empty here because evaluateInternal returns earlier, so the fallback is non-null.
    return bestFormat != null
        ? new FormatAndEstimatedTime(bestFormat, bestFormatEstimatedTimeUs)
        : new FormatAndEstimatedTime(shortestEstimatedTimeFormat, shortestEstimatedTimeUs);
  }

  private List<VrFormat> selectPotentialFormats(float[] headOrientation, Format[] formats) {
    List<VrFormat> potentialFormats = new ArrayList<VrFormat>();
    VrFormat nextFormat = null;
    VrFormat prevFormat = null;
    double prevFormatAngularDistance = -1.0;
    // Only adjacent formats that match apart from direction are merged, so such variants must be
    // consecutive in formats; otherwise each run yields its own candidate. Within a run the one
    // closest to the viewport direction is kept, and ties keep the earlier one.
    for (Format f : formats) {
      nextFormat = (VrFormat) f;
      if (prevFormat == null) {
        prevFormat = nextFormat;
      } else if (prevFormat.getVrMetadata().compareWithoutDirection(
          nextFormat.getVrMetadata()) == 0) {
        // Override previous candidate if new one has a shorter angular distance to the viewport.
        if (prevFormatAngularDistance < 0) {
          prevFormatAngularDistance = AdaptiveViewportMath.approxAngularDistanceToViewportDirection(
              headOrientation, prevFormat);
        }
        double nextFormatAngularDistance =
            AdaptiveViewportMath.approxAngularDistanceToViewportDirection(headOrientation,
                nextFormat);
        if (nextFormatAngularDistance < prevFormatAngularDistance) {
          prevFormat = nextFormat;
          prevFormatAngularDistance = nextFormatAngularDistance;
        }
      } else {
        potentialFormats.add(prevFormat);
        prevFormat = nextFormat;
        prevFormatAngularDistance = -1;
      }
    }
    if (prevFormat != null) {
      potentialFormats.add(prevFormat);
    }
    return potentialFormats;
  }
}
