package com.google.android.exoplayer;

/** Stand-in for ExoPlayer v1's constants (ExoPlayer r1.x is not served). */
public final class C {

  /** A read reached the end of its input. */
  public static final int RESULT_END_OF_INPUT = -1;
  /** A length or position that is not known. */
  public static final long LENGTH_UNBOUNDED = -1;
  /** A sample to decode but not to render. */
  public static final int SAMPLE_FLAG_DECODE_ONLY = 0x8000000;

  private C() {}
}
