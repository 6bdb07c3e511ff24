package com.google.android.exoplayer.chunk;

import android.media.MediaExtractor;

import com.google.android.exoplayer.MediaFormat;
import com.google.android.exoplayer.adaptive.TreeTrackOutput;
import com.google.android.exoplayer.drm.DrmInitData;
import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DataSpec;

import java.io.IOException;

/**
 * Stand-in for the fork's ContainerMediaChunk of ExoPlayer v1 (not served). It extracts nothing:
 * the chunk's bytes become one key sample at its start time. The fork's load states let a chunk
 * open its source and wait (OPENONLY) until it may read (OPENANDREAD), or be canceled.
 */
public class ContainerMediaChunk extends BaseMediaChunk {

  public enum LoadState { OPENONLY, OPENANDREAD, CANCEL, CANCELSILENTLY }

  private final MediaFormat mediaFormat;
  private volatile LoadState loadState = LoadState.OPENANDREAD;
  private volatile long bytesLoaded;
  private boolean writingStarted;

  public ContainerMediaChunk(DataSource dataSource, DataSpec dataSpec, int trigger, Format format,
      long startTimeUs, long endTimeUs, int chunkIndex, boolean isLastChunk,
      MediaFormat mediaFormat) {
    super(dataSource, dataSpec, trigger, format, startTimeUs, endTimeUs, chunkIndex, isLastChunk,
        true);
    this.mediaFormat = mediaFormat;
  }

  public LoadState getLoadState() {
    return loadState;
  }

  public synchronized void setLoadState(LoadState loadState) {
    this.loadState = loadState;
    notifyAll();
  }

  @Override
  public synchronized void cancelLoad() {
    super.cancelLoad();
    notifyAll();
  }

  @Override
  public long bytesLoaded() {
    return bytesLoaded;
  }

  @Override
  public MediaFormat getMediaFormat() {
    return mediaFormat;
  }

  @Override
  public DrmInitData getDrmInitData() {
    return null;
  }

  /** A load resumed after an error goes on from the bytes already written. */
  @Override
  public void load() throws IOException, InterruptedException {
    DataSpec remaining = new DataSpec(dataSpec.uri, dataSpec.postBody,
        dataSpec.absoluteStreamPosition + bytesLoaded, dataSpec.position + bytesLoaded,
        dataSpec.length == -1 ? -1 : dataSpec.length - bytesLoaded, dataSpec.key, dataSpec.flags);
    dataSource.open(remaining);
    try {
      synchronized (this) {
        while (loadState == LoadState.OPENONLY && !isLoadCanceled()) {
          wait();
        }
      }
      TreeTrackOutput output = getOutput();
      if (!writingStarted && !isLoadCanceled()) {
        writingStarted = true;
        output.prepareNewWriting(this);
      }
      int read = 0;
      while (!isLoadCanceled() && read != -1) {
        read = output.sampleData(dataSource, Integer.MAX_VALUE, true);
        bytesLoaded += Math.max(read, 0);
      }
      if (!isLoadCanceled()) {
        output.sampleMetadata(startTimeUs, MediaExtractor.SAMPLE_FLAG_SYNC, (int) bytesLoaded, 0,
            null);
      }
    } finally {
      dataSource.close();
    }
  }
}
