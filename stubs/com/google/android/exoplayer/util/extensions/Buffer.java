package com.google.android.exoplayer.util.extensions;

/**
 * Stand-in for ExoPlayer v1's extension buffer base (ExoPlayer r1.x is not served): flags (1 end
 * of stream, 2 decode only or, on input, a discontinuity before it) and a timestamp.
 */
public abstract class Buffer {

  public long timestampUs;
  private int flags;

  public void reset() {
    flags = 0;
  }

  public final void setFlag(int flag) {
    flags |= flag;
  }

  public final boolean getFlag(int flag) {
    return (flags & flag) == flag;
  }
}
