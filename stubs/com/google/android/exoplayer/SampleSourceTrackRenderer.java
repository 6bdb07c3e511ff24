package com.google.android.exoplayer;

import java.io.IOException;

/**
 * Stand-in for ExoPlayer v1's base of the renderers that read one track of a SampleSource
 * (ExoPlayer r1.x is not served): it picks the track, and enables, seeks, disables and releases
 * it with the renderer.
 */
public abstract class SampleSourceTrackRenderer extends TrackRenderer {

  protected final SampleSource.SampleSourceReader source;
  protected int trackIndex;

  protected SampleSourceTrackRenderer(SampleSource source) {
    this.source = source.register();
  }

  /** Whether to render the source's track with this index. */
  protected abstract boolean handlesSourceTrack(int trackIndex);

  @Override
  protected int doPrepare(long positionUs) throws ExoPlaybackException {
    if (!source.prepare(positionUs)) {
      return STATE_UNPREPARED;
    }
    for (int i = 0; i < source.getTrackCount(); i++) {
      if (handlesSourceTrack(i)) {
        trackIndex = i;
        return STATE_PREPARED;
      }
    }
    return STATE_IGNORE;
  }

  @Override
  protected void onEnabled(long positionUs, boolean joining) throws ExoPlaybackException {
    source.enable(trackIndex, positionUs);
  }

  @Override
  protected void seekTo(long positionUs) throws ExoPlaybackException {
    source.seekToUs(positionUs);
  }

  @Override
  protected void onDisabled() throws ExoPlaybackException {
    source.disable(trackIndex);
  }

  @Override
  protected void onReleased() throws ExoPlaybackException {
    source.release();
  }

  @Override
  protected void maybeThrowError() throws ExoPlaybackException {
    try {
      source.maybeThrowError();
    } catch (IOException e) {
      throw new ExoPlaybackException(e);
    }
  }

  @Override
  protected long getDurationUs() {
    return source.getTrackInfo(trackIndex).durationUs;
  }

  @Override
  protected long getBufferedPositionUs() {
    return source.getBufferedPositionUs();
  }
}
