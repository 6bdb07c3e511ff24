/*
 * Forwards every SampleSource and SampleSourceReader call unchanged to a wrapped source, so
 * subclasses override only the calls they watch. register() must run first. It registers the
 * wrapped source, keeps the reader it returns, and hands back this wrapper as the reader, so every
 * later player call passes through here. Before register() the reader field is null, and any
 * reader method would fail.
 */
package com.lorletix.vrmediaplayer.analytics;

import com.google.android.exoplayer.MediaFormatHolder;
import com.google.android.exoplayer.SampleHolder;
import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.TrackInfo;

import java.io.IOException;

/**
 * WrappingSampleSource wraps a SampleSource. Some wrappers may throw an IOException on error.
 */
public class WrappingSampleSource implements SampleSource, SampleSource.SampleSourceReader {

  /**
   * Set only by register(); subclasses call the wrapped reader through this field.
   */
  protected SampleSourceReader wrappedSampleSourceReader_;
  protected SampleSource wrappedSampleSource_;

  public WrappingSampleSource(SampleSource ss) {
    wrappedSampleSource_ = ss;
  }

  // SampleSource methods.

  @Override
  public SampleSourceReader register() {
    this.wrappedSampleSourceReader_ = wrappedSampleSource_.register();
    // Returning this instead of the wrapped reader is what routes reader calls through the
    // overrides.
    return this;
  }

  // SampleSourceReader methods.

  @Override
  public boolean prepare(long positionUs) {
    return wrappedSampleSourceReader_.prepare(positionUs);
  }

  @Override
  public int getTrackCount() {
    return wrappedSampleSourceReader_.getTrackCount();
  }

  @Override
  public TrackInfo getTrackInfo(int track) {
    return wrappedSampleSourceReader_.getTrackInfo(track);
  }

  @Override
  public void enable(int track, long positionUs) {
    wrappedSampleSourceReader_.enable(track, positionUs);
  }

  @Override
  public void disable(int track) {
    wrappedSampleSourceReader_.disable(track);
  }

  @Override
  public void maybeThrowError() throws IOException {
    wrappedSampleSourceReader_.maybeThrowError();
  }

  @Override
  public boolean continueBuffering(int track, long positionUs) {
    return wrappedSampleSourceReader_.continueBuffering(track, positionUs);
  }

  @Override
  public int readData(
      int track,
      long positionUs,
      MediaFormatHolder formatHolder,
      SampleHolder sampleHolder,
      boolean onlyReadDiscontinuity) {
    return wrappedSampleSourceReader_.readData(
        track, positionUs, formatHolder, sampleHolder, onlyReadDiscontinuity);
  }

  @Override
  public void seekToUs(long positionUs) {
    wrappedSampleSourceReader_.seekToUs(positionUs);
  }

  @Override
  public long getBufferedPositionUs() {
    return wrappedSampleSourceReader_.getBufferedPositionUs();
  }

  @Override
  public void release() {
    wrappedSampleSourceReader_.release();
  }
}
