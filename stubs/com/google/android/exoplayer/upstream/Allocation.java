package com.google.android.exoplayer.upstream;

/** Stand-in for ExoPlayer v1's Allocation (ExoPlayer r1.x is not served): a slice of an array. */
public final class Allocation {

  public final byte[] data;
  private final int offset;

  public Allocation(byte[] data, int offset) {
    this.data = data;
    this.offset = offset;
  }

  public int translateOffset(int offset) {
    return this.offset + offset;
  }
}
