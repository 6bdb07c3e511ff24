package com.google.android.exoplayer;

/** Stand-in for ExoPlayer v1's TimeRange (ExoPlayer r1.x is not served): a fixed window. */
public final class TimeRange {

  private final long startUs;
  private final long endUs;

  public TimeRange(long startUs, long endUs) {
    this.startUs = startUs;
    this.endUs = endUs;
  }

  /** Writes the window's start and end into out, or a new array when out is null. */
  public long[] getCurrentBoundsUs(long[] out) {
    if (out == null || out.length < 2) {
      out = new long[2];
    }
    out[0] = startUs;
    out[1] = endUs;
    return out;
  }
}
