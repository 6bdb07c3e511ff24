package com.google.android.exoplayer;

/** Stand-in for ExoPlayer v1's TrackInfo (ExoPlayer r1.x is not served). */
public final class TrackInfo {

  public final String mimeType;
  public final long durationUs;

  public TrackInfo(String mimeType, long durationUs) {
    this.mimeType = mimeType;
    this.durationUs = durationUs;
  }
}
