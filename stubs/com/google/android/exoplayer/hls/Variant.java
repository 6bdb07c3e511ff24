package com.google.android.exoplayer.hls;

import com.google.android.exoplayer.chunk.Format;
import com.google.android.exoplayer.chunk.FormatWrapper;

/** Stand-in for ExoPlayer v1's HLS Variant (ExoPlayer r1.x is not served): a stream's format. */
public final class Variant implements FormatWrapper {

  public final Format format;

  public Variant(Format format) {
    this.format = format;
  }

  @Override
  public Format getFormat() {
    return format;
  }
}
