package com.google.android.exoplayer.dash.mpd;

import com.google.android.exoplayer.chunk.Format;
import com.google.android.exoplayer.chunk.FormatWrapper;
import com.google.android.exoplayer.dash.DashSegmentIndex;

/** Stand-in for ExoPlayer v1's Representation (ExoPlayer r1.x is not served): a format and its segments. */
public class Representation implements FormatWrapper {

  public final Format format;
  private final RangedUri initializationUri;
  private final RangedUri indexUri;
  private final DashSegmentIndex index;

  public Representation(Format format, RangedUri initializationUri, RangedUri indexUri,
      DashSegmentIndex index) {
    this.format = format;
    this.initializationUri = initializationUri;
    this.indexUri = indexUri;
    this.index = index;
  }

  @Override
  public Format getFormat() {
    return format;
  }

  /** The initialization data's range, or null when there is none. */
  public RangedUri getInitializationUri() {
    return initializationUri;
  }

  /** The segment index's range in the media, or null when there is none. */
  public RangedUri getIndexUri() {
    return indexUri;
  }

  public DashSegmentIndex getIndex() {
    return index;
  }
}
