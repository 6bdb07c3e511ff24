/*
 * Builds the shared ExoPlayer components once and passes them to every VideoPlayer it creates,
 * numbering the players from 1. A dedicated handler thread receives bandwidth samples from the
 * shared bandwidth meter, and they are forwarded to a native callback handle when one is set.
 * setExperiment changes the load-control flag only for players created afterwards.
 */
package com.facebook.akira.videoplayer;

import android.os.Handler;
import android.os.HandlerThread;

import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.unity3d.player.UnityPlayer;

public class VideoPlayerFactory implements BandwidthMeter.EventListener {
  private static final String TAG = "VideoPlayerFactory";

  /**
   * Static, and it is what onBandwidthSample forwards; it is separate from the per-factory
   * useAdaptiveLoadControl set by setExperiment.
   */
  public static boolean adaptiveLoadControlEnabled;

  /**
   * Started in the constructor; its looper delivers the bandwidth events.
   */
  private final HandlerThread handlerThread = new HandlerThread("VideoPlayerFactory");
  private final Handler handler;
  private final DataSourceFactory dataSourceFactory;
  private final DefaultBandwidthMeter defaultBandwidthMeter;
  private final AdaptiveTrackSelection.Factory adaptiveTrackSelectionFactory;
  private final ProgressiveMediaSource.Factory extractorMediaSourceFactory;
  private final DefaultDashChunkSource.Factory dashChunkSourceFactory;
  private final CachedDataSourceFactory cachedDataSourceFactory;
  /**
   * Pre-incremented in createVideoPlayer, so the first player gets id 1.
   */
  private int videoPlayerId;
  /**
   * Native handle; 0 means samples are not forwarded.
   */
  private long onBandwidthSampleCallback;
  private boolean useAdaptiveLoadControl;

  public VideoPlayerFactory() {
    handlerThread.start();
    handler = new Handler(handlerThread.getLooper());

    // defaultBandwidthMeter reports bandwidth samples to this factory on the handler thread
    defaultBandwidthMeter = new DefaultBandwidthMeter.Builder(UnityPlayer.currentActivity).build();
    // Registering with this handler makes onBandwidthSample run on handlerThread, not on the
    // caller's thread.
    defaultBandwidthMeter.addEventListener(handler, this);

    // The player hands the meter to the data sources of its media itself.
    dataSourceFactory = new DataSourceFactory();

    cachedDataSourceFactory = new CachedDataSourceFactory(dataSourceFactory);

    extractorMediaSourceFactory = new ProgressiveMediaSource.Factory(dataSourceFactory);

    adaptiveTrackSelectionFactory = new AdaptiveTrackSelection.Factory();

    dashChunkSourceFactory = new DefaultDashChunkSource.Factory(dataSourceFactory);
  }

  public VideoPlayer createVideoPlayer() {
    return new VideoPlayer(
        ++videoPlayerId,
        UnityPlayer.currentActivity,
        extractorMediaSourceFactory,
        dataSourceFactory,
        cachedDataSourceFactory,
        defaultBandwidthMeter,
        adaptiveTrackSelectionFactory,
        dashChunkSourceFactory,
        useAdaptiveLoadControl);
  }

  /**
   * A native callback handle. Zero turns off forwarding of bandwidth samples; once this returns,
   * no sample reaches the handle it replaced.
   */
  public synchronized void setCallback(long callback) {
    onBandwidthSampleCallback = callback;
  }

  /**
   * Not synchronized; it affects only players that createVideoPlayer builds later.
   */
  public void setExperiment(boolean useAdaptiveLoadControl) {
    this.useAdaptiveLoadControl = useAdaptiveLoadControl;
  }

  @Override
  public synchronized void onBandwidthSample(
      final int elapsedMs, final long bytesTransferred, final long bitrateEstimate) {
    // Holding the same lock as setCallback means a handle cleared or replaced there is not used
    // afterwards; only the bitrate estimate is forwarded, and elapsedMs and bytesTransferred are
    // dropped.
    if (onBandwidthSampleCallback != 0L) {
      nativeOnBandwidthSample(
          onBandwidthSampleCallback, bitrateEstimate, adaptiveLoadControlEnabled);
    }
  }

  private static native void nativeOnBandwidthSample(
      final long callback, final long bitrate, final boolean adaptiveLoadControlEnabled);
}
