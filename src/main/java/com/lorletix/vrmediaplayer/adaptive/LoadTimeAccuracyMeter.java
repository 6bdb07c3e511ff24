package com.lorletix.vrmediaplayer.adaptive;

import android.os.SystemClock;

import com.google.android.exoplayer.util.SlidingWindow;

import java.util.HashMap;

/**
 * Observes load times of media chunks and tracks the relative error between their predictions
 * and their actual load times.
 */
public final class LoadTimeAccuracyMeter {
  private static final int DEFAULT_WINDOW_SIZE_MS = 5000;
  private static final int DEFAULT_MIN_SAMPLE_SIZE = 2;

  // Ratio of actual load times to raw predicted load times.
  private SlidingWindow rawPredictionAccuracy;
  // Error of actual load times relative to adjusted predicted load times. An
  // error of .1 means the actual load time was 10% longer than predicted.
  private SlidingWindow adjustedPredictionAccuracy;
  // Keeps track of predictions that have yet to be evaluated, keyed by chunk
  // id, a colon and format id.
  private HashMap<String, Prediction> predictions;

  public LoadTimeAccuracyMeter(int windowSizeMs, int minSampleSize) {
    rawPredictionAccuracy = new SlidingWindow(windowSizeMs, minSampleSize);
    adjustedPredictionAccuracy = new SlidingWindow(windowSizeMs, minSampleSize);
    predictions = new HashMap<>();
  }

  public LoadTimeAccuracyMeter() {
    this(DEFAULT_WINDOW_SIZE_MS, DEFAULT_MIN_SAMPLE_SIZE);
  }

  /**
   * Tells the meter a media chunk load time prediction is being made. A prediction is
   * made for the particular CHUNK and FORMAT's time.
   */
  public void onLoadTimePredicted(int chunk, String format, long rawEstimatedTimeUs, long adjustedEstimatedTimeUs) {
    // A repeated chunk and format replaces the earlier prediction and restarts its timer. Chunk 12
    // with format "hd" gives the key "12:hd".
    predictions.put(chunkLoadRequestId(chunk, format), new Prediction(rawEstimatedTimeUs, adjustedEstimatedTimeUs));
  }

  /**
   * Tells the meter the media chunk has finished loading, which can cause data to
   * be added to the relative error.
   */
  public void onMediaChunkLoadComplete(int chunk, String format) {
    // Removed so each prediction is scored at most once. Completions with no prediction add
    // nothing.
    Prediction predictionEstimate = predictions.remove(chunkLoadRequestId(chunk, format));
    if (predictionEstimate != null) {
      // elapsedRealtime is in milliseconds, scaled to microseconds to match predictedAtTimeUs, so
      // the resolution is 1 ms.
      long endTime = SystemClock.elapsedRealtime() * 1000;
      long actualLoadTimeUs = endTime - predictionEstimate.predictedAtTimeUs;
      // As an example, 1.1 s actual against 1.0 s raw gives a sample of 1.1.
      rawPredictionAccuracy.addSample(((double) actualLoadTimeUs) / predictionEstimate.rawPredictedTimeUs);
      // As an example, 1.1 s actual against 1.0 s adjusted gives an error of 0.1.
      adjustedPredictionAccuracy.addSample(((double) (actualLoadTimeUs - predictionEstimate.adjustedPredictedTimeUs)) / predictionEstimate.adjustedPredictedTimeUs);
    }
  }

  /**
   * Tells the meter this particular media chunk has received an error. Calling this
   * method has no effect on relative error.
   */
  public void onMediaChunkLoadError(int chunk, String format) {
    // Dropped with no sample, so failed loads do not skew accuracy.
    predictions.remove(chunkLoadRequestId(chunk, format));
  }

  /**
   * Tells the meter to cancel tracking on this particular media chunk. Calling this
   * method has no effect on relative error.
   */
  public void onMediaChunkLoadCanceled(int chunk, String format) {
    predictions.remove(chunkLoadRequestId(chunk, format));
  }

  /**
   * Gets a measure of how actual load times compare to predictions. If, on average,
   * actual load times are a little over predicted load times, this will return 1.1.
   * This could be used to adjust future load time calculations.
   */
  public double getPredictionAdjustment() {
    return rawPredictionAccuracy.getAvg();
  }

  /**
   * Gets a measure of how consistent actual load times are, independent of whether
   * they are on average greater or less than predicted load times. Note values closer
   * to zero are better.
   */
  public double getPredictionStability() {
    return adjustedPredictionAccuracy.getStdev();
  }

  /**
   * Gets a measure of how different from predicted time actual time is on average.
   * Note values closer to 0 are better.
   */
  public double getOverallPredictionError() {
    return adjustedPredictionAccuracy.getAvg();
  }

  private String chunkLoadRequestId(int chunk, String format) {
    // The separator ends the number, so chunk 1 of format "2x" and chunk 12 of "x" differ.
    return String.valueOf(chunk) + ":" + format;
  }

  /**
   * Load time is measured from when the prediction is created, not from when the request starts.
   */
  private static final class Prediction {
    long rawPredictedTimeUs;
    long adjustedPredictedTimeUs;
    long predictedAtTimeUs;

    private Prediction(long rawEstimatedTimeUs, long adjustedEstimatedTimeUs) {
      this.rawPredictedTimeUs = rawEstimatedTimeUs;
      this.adjustedPredictedTimeUs = adjustedEstimatedTimeUs;
      predictedAtTimeUs = SystemClock.elapsedRealtime() * 1000;
    }
  }
}
