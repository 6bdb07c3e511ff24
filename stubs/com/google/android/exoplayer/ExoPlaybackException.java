package com.google.android.exoplayer;

/** Stand-in for ExoPlayer v1's ExoPlaybackException (ExoPlayer r1.x is not served). */
public class ExoPlaybackException extends Exception {

  public ExoPlaybackException(String message) {
    super(message);
  }

  public ExoPlaybackException(Throwable cause) {
    super(cause);
  }
}
