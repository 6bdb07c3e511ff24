package com.google.android.exoplayer.dash.mpd;

import android.net.Uri;

/** Stand-in for ExoPlayer v1's RangedUri (ExoPlayer r1.x is not served): a byte range of a URI. */
public final class RangedUri {

  public final String uri;
  public final long start;
  /** The range's length, or -1 when it runs to the end. */
  public final long length;

  public RangedUri(String uri, long start, long length) {
    this.uri = uri;
    this.start = start;
    this.length = length;
  }

  public Uri getUri() {
    return Uri.parse(uri);
  }

  /** The range covering both, when other follows or precedes this one in the same URI; else null. */
  public RangedUri attemptMerge(RangedUri other) {
    if (other == null || !uri.equals(other.uri)) {
      return null;
    } else if (length != -1 && start + length == other.start) {
      return new RangedUri(uri, start, other.length == -1 ? -1 : length + other.length);
    } else if (other.length != -1 && other.start + other.length == start) {
      return new RangedUri(uri, other.start, length == -1 ? -1 : other.length + length);
    }
    return null;
  }
}
