package com.facebook.akira.videoplayer;

import android.os.Handler;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.Renderer;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.upstream.Allocator;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;

/**
 * A LoadControl that prioritizes resolution with a calculated bitrate
 * over avoiding buffering. When we meet the "safe" bitrate required to
 * buffer the video, we will buffer with that bitrate until it drops
 * below that threshold.
 */
public class AdaptiveLoadControl implements LoadControl, BandwidthMeter.EventListener {

  private final DefaultLoadControl defaultLoadControl = new DefaultLoadControl();
  private final DefaultBandwidthMeter defaultBandwidthMeter;
  private final VideoPlayer videoPlayer;
  private volatile boolean hasBandwidthSample;

  public AdaptiveLoadControl(DefaultBandwidthMeter defaultBandwidthMeter, VideoPlayer videoPlayer) {
    this.defaultBandwidthMeter = defaultBandwidthMeter;
    this.videoPlayer = videoPlayer;
    // Built on the player's thread, whose looper then hears of the meter's samples.
    defaultBandwidthMeter.addEventListener(new Handler(), this);
  }

  @Override
  public void onBandwidthSample(int elapsedMs, long bytesTransferred, long bitrateEstimate) {
    hasBandwidthSample = true;
  }

  @Override
  public void onPrepared() {
    defaultLoadControl.onPrepared();
  }

  @Override
  public void onTracksSelected(Renderer[] renderers, TrackGroupArray trackGroupArray, ExoTrackSelection[] trackSelectionArray) {
    defaultLoadControl.onTracksSelected(renderers, trackGroupArray, trackSelectionArray);
  }

  @Override
  public void onStopped() {
    defaultLoadControl.onStopped();
  }

  @Override
  public void onReleased() {
    defaultLoadControl.onReleased();
    defaultBandwidthMeter.removeEventListener(this);
  }

  @Override
  public Allocator getAllocator() {
    return defaultLoadControl.getAllocator();
  }

  @Override
  public long getBackBufferDurationUs() {
    return defaultLoadControl.getBackBufferDurationUs();
  }

  @Override
  public boolean retainBackBufferFromKeyframe() {
    return defaultLoadControl.retainBackBufferFromKeyframe();
  }

  @Override
  public boolean shouldContinueLoading(long playbackPositionUs, long bufferedDurationUs, float playbackSpeed) {
    return defaultLoadControl.shouldContinueLoading(playbackPositionUs, bufferedDurationUs, playbackSpeed);
  }

  @Override
  public boolean shouldStartPlayback(long bufferedDurationUs, float playbackSpeed, boolean rebuffering, long targetLiveOffsetUs) {
    // The meter starts from a default estimate; until its first sample only the default
    // thresholds decide.
    long bitrate = defaultBandwidthMeter.getBitrateEstimate();

    if (hasBandwidthSample) {
      // Scaled by playback speed. For example, 1,000,000 bytes allocated over 2 s buffered needs
      // 4,000,000 bit/s, and at 1.5x speed that becomes 6,000,000.
      long requiredBitrate = (long) (getRequiredBitrate(bufferedDurationUs) * playbackSpeed);
      boolean shouldStart = bitrate >= requiredBitrate;

      if (shouldStart) {
        videoPlayer.setIsAdaptiveLoaded(true, bitrate, requiredBitrate);
        // This static flag records which rule last started playback, the adaptive one or the
        // default.
        VideoPlayerFactory.adaptiveLoadControlEnabled = true;
        return shouldStart;
      }
    }

    // Reached when there is no estimate or it is below the required rate. The player and the flag
    // change only if the default rule decides to start.
    boolean shouldStartDefault =  defaultLoadControl.shouldStartPlayback(bufferedDurationUs, playbackSpeed, rebuffering, targetLiveOffsetUs);

    if (shouldStartDefault) {
      videoPlayer.setIsAdaptiveLoaded(false, bitrate, getRequiredBitrate(bufferedDurationUs));
      VideoPlayerFactory.adaptiveLoadControlEnabled = false;
    }

    return shouldStartDefault;
  }

  /**
   * Calculate bitrate required to buffer video
   *
   * @param bufferedDurationUs buffered duration.
   * @return bitrate of the minimum buffered duration.
   */
  private long getRequiredBitrate(long bufferedDurationUs) {
    // Every byte the default allocator currently holds, converted to bits.
    double loadedBits = this.getAllocator().getTotalBytesAllocated() * 8.0d;
    double bufferedSecs = bufferedDurationUs / 1000.0 / 1000.0;

    // Bits per buffered second. For example, 8,000,000 bits over 2,000,000 us gives 4,000,000.
    return (long) (loadedBits / bufferedSecs);
  }
}
