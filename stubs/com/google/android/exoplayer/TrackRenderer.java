package com.google.android.exoplayer;

/**
 * Stand-in for ExoPlayer v1's TrackRenderer (ExoPlayer r1.x is not served): the renderer life
 * cycle that the player stand-in drives, from prepared through enabled and started.
 */
public abstract class TrackRenderer implements ExoPlayer.ExoPlayerComponent {

  protected static final int STATE_RELEASED = -2;
  /** Returned by doPrepare when the renderer has no track to render. */
  protected static final int STATE_IGNORE = -1;
  protected static final int STATE_UNPREPARED = 0;
  protected static final int STATE_PREPARED = 1;
  protected static final int STATE_ENABLED = 2;
  protected static final int STATE_STARTED = 3;

  public static final long MATCH_LONGEST_US = -2;
  public static final long UNKNOWN_TIME_US = -1;
  public static final long END_OF_TRACK_US = -3;

  private int state;

  protected MediaClock getMediaClock() {
    return null;
  }

  /**
   * Neither prepare nor the other final life-cycle methods check the current state, so a call out
   * of order just overwrites it; ExoPlayer's TrackRenderer asserts each transition and the state
   * that doPrepare returns.
   */
  final int prepare(long positionUs) throws ExoPlaybackException {
    state = doPrepare(positionUs);
    return state;
  }

  protected abstract int doPrepare(long positionUs) throws ExoPlaybackException;

  final void enable(long positionUs, boolean joining) throws ExoPlaybackException {
    state = STATE_ENABLED;
    onEnabled(positionUs, joining);
  }

  protected void onEnabled(long positionUs, boolean joining) throws ExoPlaybackException {}

  final void start() throws ExoPlaybackException {
    state = STATE_STARTED;
    onStarted();
  }

  protected void onStarted() throws ExoPlaybackException {}

  final void stop() throws ExoPlaybackException {
    state = STATE_ENABLED;
    onStopped();
  }

  protected void onStopped() throws ExoPlaybackException {}

  final void disable() throws ExoPlaybackException {
    state = STATE_PREPARED;
    onDisabled();
  }

  protected void onDisabled() throws ExoPlaybackException {}

  final void release() throws ExoPlaybackException {
    state = STATE_RELEASED;
    onReleased();
  }

  protected void onReleased() throws ExoPlaybackException {}

  protected final int getState() {
    return state;
  }

  protected abstract boolean isEnded();

  protected abstract boolean isReady();

  protected abstract void doSomeWork(long positionUs, long elapsedRealtimeUs)
      throws ExoPlaybackException;

  protected abstract void maybeThrowError() throws ExoPlaybackException;

  protected abstract long getDurationUs();

  protected abstract long getBufferedPositionUs();

  protected abstract void seekTo(long positionUs) throws ExoPlaybackException;

  @Override
  public void handleMessage(int what, Object object) throws ExoPlaybackException {}
}
