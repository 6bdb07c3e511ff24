package com.google.android.exoplayer.extractor;

/** Stand-in for ExoPlayer v1's PositionHolder (ExoPlayer r1.x is not served). */
public final class PositionHolder {

  public long position;
}
