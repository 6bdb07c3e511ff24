package com.google.android.exoplayer.chunk;

import com.google.android.exoplayer.MediaFormat;
import com.google.android.exoplayer.adaptive.TreeTrackOutput;
import com.google.android.exoplayer.drm.DrmInitData;
import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DataSpec;

/**
 * Stand-in for the fork's BaseMediaChunk of ExoPlayer v1 (not served): a media chunk that writes
 * its samples into the TreeTrackOutput given by init.
 */
public abstract class BaseMediaChunk extends MediaChunk {

  public final boolean isMediaFormatFinal;
  private TreeTrackOutput output;

  public BaseMediaChunk(DataSource dataSource, DataSpec dataSpec, int trigger, Format format,
      long startTimeUs, long endTimeUs, int chunkIndex, boolean isLastChunk,
      boolean isMediaFormatFinal) {
    super(dataSource, dataSpec, trigger, format, startTimeUs, endTimeUs, chunkIndex, isLastChunk);
    this.isMediaFormatFinal = isMediaFormatFinal;
  }

  public void init(TreeTrackOutput output) {
    this.output = output;
  }

  protected final TreeTrackOutput getOutput() {
    return output;
  }

  public abstract MediaFormat getMediaFormat();

  public abstract DrmInitData getDrmInitData();
}
