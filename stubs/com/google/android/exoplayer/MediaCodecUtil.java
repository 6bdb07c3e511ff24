package com.google.android.exoplayer;

/** Stand-in for ExoPlayer v1's MediaCodecUtil (ExoPlayer r1.x is not served): its exception. */
public final class MediaCodecUtil {

  private MediaCodecUtil() {}

  public static class DecoderQueryException extends Exception {

    public DecoderQueryException(Throwable cause) {
      super(cause);
    }
  }
}
