package com.google.android.exoplayer.chunk;

import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DataSpec;

/** Stand-in for ExoPlayer v1's MediaChunk (ExoPlayer r1.x is not served). */
public abstract class MediaChunk extends Chunk {

  public final long startTimeUs;
  public final long endTimeUs;
  public final int chunkIndex;
  public final boolean isLastChunk;

  public MediaChunk(DataSource dataSource, DataSpec dataSpec, int trigger, Format format,
      long startTimeUs, long endTimeUs, int chunkIndex, boolean isLastChunk) {
    super(dataSource, dataSpec, TYPE_MEDIA, trigger, format);
    this.startTimeUs = startTimeUs;
    this.endTimeUs = endTimeUs;
    this.chunkIndex = chunkIndex;
    this.isLastChunk = isLastChunk;
  }
}
