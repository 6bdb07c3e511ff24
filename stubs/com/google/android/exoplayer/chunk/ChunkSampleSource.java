package com.google.android.exoplayer.chunk;

import android.os.Handler;

import com.google.android.exoplayer.LoadControl;
import com.google.android.exoplayer.MediaFormatHolder;
import com.google.android.exoplayer.SampleHolder;
import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.TrackInfo;

import java.io.IOException;
import java.util.Collections;

/**
 * Stand-in for ExoPlayer v1's ChunkSampleSource (ExoPlayer r1.x is not served): it tells its chunk
 * source of enabling and of the playback position, reports itself ready and loads nothing.
 */
public class ChunkSampleSource implements SampleSource, SampleSource.SampleSourceReader {

  public interface EventListener extends BaseChunkSampleSourceEventListener {
  }

  private final ChunkSource chunkSource;
  private long positionUs;

  public ChunkSampleSource(ChunkSource chunkSource, LoadControl loadControl,
      int bufferSizeContribution) {
    this.chunkSource = chunkSource;
  }

  public ChunkSampleSource(ChunkSource chunkSource, LoadControl loadControl,
      int bufferSizeContribution, Handler eventHandler, EventListener eventListener,
      int eventSourceId, int minLoadableRetryCount, int disableVideoChunkCallbackListenerMs) {
    this(chunkSource, loadControl, bufferSizeContribution);
  }

  @Override
  public SampleSourceReader register() {
    return this;
  }

  @Override
  public boolean prepare(long positionUs) {
    return true;
  }

  @Override
  public int getTrackCount() {
    return 1;
  }

  @Override
  public TrackInfo getTrackInfo(int track) {
    return chunkSource.getTrackInfo();
  }

  @Override
  public void enable(int track, long positionUs) {
    this.positionUs = positionUs;
    chunkSource.enable();
  }

  @Override
  public void disable(int track) {
    chunkSource.disable(Collections.<MediaChunk>emptyList());
  }

  @Override
  public void maybeThrowError() throws IOException {
    chunkSource.maybeThrowError();
  }

  @Override
  public boolean continueBuffering(int track, long positionUs) {
    this.positionUs = positionUs;
    chunkSource.continueBuffering(positionUs);
    return true;
  }

  @Override
  public int readData(int track, long positionUs, MediaFormatHolder formatHolder,
      SampleHolder sampleHolder, boolean onlyReadDiscontinuity) {
    return NOTHING_READ;
  }

  @Override
  public void seekToUs(long positionUs) {
    this.positionUs = positionUs;
  }

  @Override
  public long getBufferedPositionUs() {
    return positionUs;
  }

  @Override
  public void release() {}
}
