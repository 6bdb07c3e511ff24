package com.lorletix.vrmediaplayer.adaptive;

import com.google.android.exoplayer.util.SlidingWindow;
import com.lorletix.vrmediaplayer.mpd.VrMetadata;

/**
 * Tracks how often the head direction keeps the current viewport near its best effective pixel
 * ratio.
 */
public final class HeadOrientationAccuracyMeter {
  private static final int DEFAULT_WINDOW_SIZE_MS = 3000;
  private static final int DEFAULT_MIN_SAMPLE_SIZE = 30;

  /**
   * A sample counts as accurate above 90% of the ratio seen when looking straight at the viewport.
   */
  private static final double EFFECTIVE_PIXELS_DEGRADE_THRESHOLD = 0.90;

  // Share of recently rendered textures for which the head orientation kept the
  // current viewport close to its maximum effective pixels.
  private SlidingWindow predictionAccuracy;

  private float currentViewportYaw;
  private float currentViewportPitch;
  private double currentViewportOffset;

  public HeadOrientationAccuracyMeter(int windowSizeMs, int minSampleSize) {
    predictionAccuracy = new SlidingWindow(windowSizeMs, minSampleSize);
    // Invalid value to represent no data seen yet.
    currentViewportYaw = 1000;
    currentViewportPitch = 1000;
  }

  public HeadOrientationAccuracyMeter() {
    this(DEFAULT_WINDOW_SIZE_MS, DEFAULT_MIN_SAMPLE_SIZE);
  }

  public void onViewportChange(String formatId, VrMetadata targetVrMetadata) {
    currentViewportYaw = targetVrMetadata.yaw;
    currentViewportPitch = targetVrMetadata.pitch;
    currentViewportOffset = AdaptiveViewportMath.getFormatOffsetDistance(targetVrMetadata);
  }

  public void onTextureRendered(float[] currentHeadOrientation) {
    // No samples are taken until onViewportChange has supplied a viewport.
    if (currentViewportYaw == 1000 || currentViewportPitch == 1000) {
      return;
    }

    double arc =
        AdaptiveViewportMath.angularDistance(
            currentViewportYaw,
            currentViewportPitch,
            currentHeadOrientation[0],
            currentHeadOrientation[1]);
    // We say the prediction was a success if it was within 10% of the maximum
    // possible effective pixels.
    predictionAccuracy.addSample(
        AdaptiveViewportMath.getEffectiveRatio(arc, currentViewportOffset)
            > EFFECTIVE_PIXELS_DEGRADE_THRESHOLD
                * AdaptiveViewportMath.getEffectiveRatio(0, currentViewportOffset));
  }

  public double getPredictionAccuracy() {
    return predictionAccuracy.getAvg();
  }
}
