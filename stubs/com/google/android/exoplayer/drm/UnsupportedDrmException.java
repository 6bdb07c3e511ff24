package com.google.android.exoplayer.drm;

/** Stand-in for ExoPlayer v1's UnsupportedDrmException (ExoPlayer r1.x is not served). */
public final class UnsupportedDrmException extends Exception {

  public UnsupportedDrmException(String message) {
    super(message);
  }
}
