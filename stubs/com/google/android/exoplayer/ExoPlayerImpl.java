package com.google.android.exoplayer;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for ExoPlayer v1's player (ExoPlayer r1.x is not served): prepares, enables, starts
 * and works the renderers on a playback thread, derives the playback state from them, and keeps
 * the position from a renderer's media clock or, without one, from the real-time clock. A seek
 * works them again from the new position, also once they have ended. As in ExoPlayer v1, the
 * state that getPlaybackState returns changes on the app's looper as the listeners are told of it.
 */
final class ExoPlayerImpl implements ExoPlayer {

  private final Handler eventHandler;
  private final HandlerThread playbackThread;
  private final Handler playbackHandler;
  private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
  private final Runnable work = this::doSomeWork;

  private TrackRenderer[] renderers = new TrackRenderer[0];
  private volatile int state = STATE_IDLE;
  private volatile int playbackState = STATE_IDLE;
  private volatile boolean playWhenReady;
  private volatile long positionUs;
  private volatile long durationUs = TrackRenderer.UNKNOWN_TIME_US;
  private volatile long bufferedPositionUs;
  private int intervalMs = 10;
  private boolean prepared;
  private boolean started;
  private long lastClockUs;

  ExoPlayerImpl() {
    Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
    eventHandler = new Handler(looper);
    playbackThread = new HandlerThread("ExoPlayerImplInternal");
    playbackThread.start();
    playbackHandler = new Handler(playbackThread.getLooper());
  }

  @Override
  public Looper getPlaybackLooper() {
    return playbackThread.getLooper();
  }

  @Override
  public void addListener(Listener listener) {
    listeners.add(listener);
  }

  @Override
  public int getPlaybackState() {
    return playbackState;
  }

  @Override
  public void prepare(TrackRenderer... renderers) {
    setState(STATE_PREPARING);
    playbackHandler.post(() -> {
      this.renderers = renderers;
      prepared = false;
      positionUs = 0;
      playbackHandler.removeCallbacks(work);
      doSomeWork();
    });
  }

  @Override
  public boolean isRendererEnabled(TrackRenderer renderer) {
    return renderer.getState() >= TrackRenderer.STATE_ENABLED;
  }

  @Override
  public void setRenderingIntervalMs(int intervalMs) {
    playbackHandler.post(() -> this.intervalMs = intervalMs);
  }

  @Override
  public void setPlayWhenReady(boolean playWhenReady) {
    if (this.playWhenReady != playWhenReady) {
      this.playWhenReady = playWhenReady;
      // Listeners hear of the change later, on the event looper, unlike ExoPlayer v1, which calls
      // them at once on the calling thread.
      eventHandler.post(() -> {
        for (Listener listener : listeners) {
          listener.onPlayerStateChanged(playWhenReady, playbackState);
        }
      });
    }
    // The commit, and so onPlayWhenReadyCommitted, comes on every call, even when the value is
    // unchanged, unlike ExoPlayer v1, which sends nothing when the value is unchanged.
    playbackHandler.post(() -> {
      try {
        updateStarted();
      } catch (ExoPlaybackException e) {
        onError(e);
      }
      eventHandler.post(() -> {
        for (Listener listener : listeners) {
          listener.onPlayWhenReadyCommitted();
        }
      });
    });
  }

  @Override
  public boolean getPlayWhenReady() {
    return playWhenReady;
  }

  @Override
  public void seekTo(long positionMs) {
    positionUs = positionMs * 1000;
    playbackHandler.post(() -> {
      try {
        lastClockUs = SystemClock.elapsedRealtime() * 1000;
        for (TrackRenderer renderer : renderers) {
          if (renderer.getState() >= TrackRenderer.STATE_ENABLED) {
            renderer.seekTo(positionMs * 1000);
          }
        }
        if (prepared && state != STATE_IDLE) {
          setState(STATE_BUFFERING);
          playbackHandler.removeCallbacks(work);
          playbackHandler.post(work);
        }
      } catch (ExoPlaybackException e) {
        onError(e);
      }
    });
  }

  @Override
  public void stop() {
    playbackHandler.post(this::stopInternal);
  }

  @Override
  public void release() {
    playbackHandler.post(() -> {
      stopInternal();
      for (TrackRenderer renderer : renderers) {
        try {
          renderer.release();
        } catch (ExoPlaybackException e) {
          // Releasing goes on with the other renderers.
        }
      }
      playbackThread.quit();
    });
    try {
      // Waits at most one second, unlike ExoPlayer v1, whose release blocks until the playback
      // thread has released the renderers.
      playbackThread.join(1000);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  @Override
  public void sendMessage(ExoPlayerComponent target, int messageType, Object message) {
    playbackHandler.post(() -> {
      try {
        target.handleMessage(messageType, message);
      } catch (ExoPlaybackException e) {
        onError(e);
      }
    });
  }

  @Override
  public long getDuration() {
    return durationUs < 0 ? UNKNOWN_TIME : durationUs / 1000;
  }

  @Override
  public long getCurrentPosition() {
    return positionUs / 1000;
  }

  @Override
  public long getBufferedPosition() {
    return bufferedPositionUs < 0 ? UNKNOWN_TIME : bufferedPositionUs / 1000;
  }

  @Override
  public int getBufferedPercentage() {
    long duration = getDuration();
    long buffered = getBufferedPosition();
    return duration <= 0 || buffered < 0 ? 0 : (int) Math.min(100, buffered * 100 / duration);
  }

  private void doSomeWork() {
    try {
      if (!prepared && !prepareRenderers()) {
        playbackHandler.postDelayed(work, intervalMs);
        return;
      }
      updatePosition();
      boolean allReady = true;
      boolean allEnded = true;
      long buffered = TrackRenderer.END_OF_TRACK_US;
      for (TrackRenderer renderer : renderers) {
        if (renderer.getState() < TrackRenderer.STATE_ENABLED) {
          continue;
        }
        renderer.doSomeWork(positionUs, SystemClock.elapsedRealtime() * 1000);
        renderer.maybeThrowError();
        allEnded &= renderer.isEnded();
        allReady &= renderer.isEnded() || renderer.isReady();
        long rendererBuffered = renderer.getBufferedPositionUs();
        if (rendererBuffered != TrackRenderer.END_OF_TRACK_US
            && rendererBuffered != TrackRenderer.UNKNOWN_TIME_US) {
          buffered = buffered == TrackRenderer.END_OF_TRACK_US
              ? rendererBuffered : Math.min(buffered, rendererBuffered);
        }
      }
      bufferedPositionUs = buffered == TrackRenderer.END_OF_TRACK_US ? durationUs : buffered;
      setState(allEnded ? STATE_ENDED : allReady ? STATE_READY : STATE_BUFFERING);
      updateStarted();
      // Work stops once all renderers have ended, and goes on at the same interval while paused,
      // unlike ExoPlayer v1, which keeps working enabled renderers at a slower idle interval in
      // both cases.
      if (state != STATE_ENDED) {
        playbackHandler.postDelayed(work, intervalMs);
      }
    } catch (ExoPlaybackException e) {
      onError(e);
    } catch (RuntimeException e) {
      onError(new ExoPlaybackException(e));
    }
  }

  /** Returns true once every renderer is prepared, then enables those that have a track. */
  private boolean prepareRenderers() throws ExoPlaybackException {
    boolean allPrepared = true;
    for (TrackRenderer renderer : renderers) {
      if (renderer.getState() == TrackRenderer.STATE_UNPREPARED
          && renderer.prepare(positionUs) == TrackRenderer.STATE_UNPREPARED) {
        allPrepared = false;
      }
    }
    if (!allPrepared) {
      return false;
    }
    long duration = 0;
    for (TrackRenderer renderer : renderers) {
      if (renderer.getState() == TrackRenderer.STATE_PREPARED) {
        long rendererDuration = renderer.getDurationUs();
        if (rendererDuration == TrackRenderer.UNKNOWN_TIME_US) {
          duration = TrackRenderer.UNKNOWN_TIME_US;
        } else if (duration != TrackRenderer.UNKNOWN_TIME_US
            && rendererDuration != TrackRenderer.MATCH_LONGEST_US) {
          duration = Math.max(duration, rendererDuration);
        }
        renderer.enable(positionUs, false);
      }
    }
    durationUs = duration;
    prepared = true;
    lastClockUs = SystemClock.elapsedRealtime() * 1000;
    setState(STATE_BUFFERING);
    return true;
  }

  private void updatePosition() {
    long nowUs = SystemClock.elapsedRealtime() * 1000;
    MediaClock clock = null;
    for (TrackRenderer renderer : renderers) {
      if (renderer.getState() == TrackRenderer.STATE_STARTED && renderer.getMediaClock() != null) {
        clock = renderer.getMediaClock();
      }
    }
    if (clock != null) {
      positionUs = clock.getPositionUs();
    } else if (started) {
      positionUs += nowUs - lastClockUs;
    }
    lastClockUs = nowUs;
  }

  private void updateStarted() throws ExoPlaybackException {
    boolean start = playWhenReady && state == STATE_READY;
    if (start == started) {
      return;
    }
    started = start;
    for (TrackRenderer renderer : renderers) {
      if (start && renderer.getState() == TrackRenderer.STATE_ENABLED) {
        renderer.start();
      } else if (!start && renderer.getState() == TrackRenderer.STATE_STARTED) {
        renderer.stop();
      }
    }
  }

  private void stopInternal() {
    playbackHandler.removeCallbacks(work);
    for (TrackRenderer renderer : renderers) {
      try {
        if (renderer.getState() == TrackRenderer.STATE_STARTED) {
          renderer.stop();
        }
        if (renderer.getState() == TrackRenderer.STATE_ENABLED) {
          renderer.disable();
        }
      } catch (ExoPlaybackException e) {
        // Stopping goes on with the other renderers.
      }
    }
    started = false;
    prepared = false;
    setState(STATE_IDLE);
  }

  private void onError(ExoPlaybackException e) {
    eventHandler.post(() -> {
      for (Listener listener : listeners) {
        listener.onPlayerError(e);
      }
    });
    stopInternal();
  }

  private void setState(int newState) {
    if (state != newState) {
      state = newState;
      notifyState(newState);
    }
  }

  private void notifyState(int newState) {
    boolean playWhenReady = this.playWhenReady;
    eventHandler.post(() -> {
      playbackState = newState;
      for (Listener listener : listeners) {
        listener.onPlayerStateChanged(playWhenReady, newState);
      }
    });
  }
}
