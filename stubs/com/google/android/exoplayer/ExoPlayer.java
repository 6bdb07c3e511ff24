package com.google.android.exoplayer;

import android.os.Looper;

/**
 * Stand-in for ExoPlayer v1's ExoPlayer (ExoPlayer r1.x is not served), with the fork's
 * setRenderingIntervalMs and isRendererEnabled. The player drives its renderers on a playback
 * thread and reports to its listeners on the thread that created it; it decodes nothing itself.
 */
public interface ExoPlayer {

  int STATE_IDLE = 1;
  int STATE_PREPARING = 2;
  int STATE_BUFFERING = 3;
  int STATE_READY = 4;
  int STATE_ENDED = 5;
  long UNKNOWN_TIME = -1;

  final class Factory {

    private Factory() {}

    public static ExoPlayer newInstance(int rendererCount, int minBufferMs, int minRebufferMs) {
      return new ExoPlayerImpl();
    }
  }

  interface Listener {

    void onPlayerStateChanged(boolean playWhenReady, int playbackState);

    void onPlayWhenReadyCommitted();

    void onPlayerError(ExoPlaybackException error);
  }

  /** What a message is sent to, on the playback thread. */
  interface ExoPlayerComponent {

    void handleMessage(int messageType, Object message) throws ExoPlaybackException;
  }

  Looper getPlaybackLooper();

  void addListener(Listener listener);

  int getPlaybackState();

  void prepare(TrackRenderer... renderers);

  boolean isRendererEnabled(TrackRenderer renderer);

  /** How often the playback thread works its renderers (a fork method). */
  void setRenderingIntervalMs(int intervalMs);

  void setPlayWhenReady(boolean playWhenReady);

  boolean getPlayWhenReady();

  void seekTo(long positionMs);

  void stop();

  void release();

  void sendMessage(ExoPlayerComponent target, int messageType, Object message);

  long getDuration();

  long getCurrentPosition();

  long getBufferedPosition();

  int getBufferedPercentage();
}
