package com.google.android.exoplayer.util.extensions;

/** Stand-in for ExoPlayer v1's extension output buffer (ExoPlayer r1.x is not served). */
public abstract class OutputBuffer extends Buffer {

  /** Hands the buffer back to the decoder that owns it. */
  public abstract void release();
}
