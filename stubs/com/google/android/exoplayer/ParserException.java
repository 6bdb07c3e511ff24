package com.google.android.exoplayer;

import java.io.IOException;

/** Stand-in for ExoPlayer v1's ParserException (ExoPlayer r1.x is not served): malformed media data. */
public class ParserException extends IOException {

  public ParserException(String message) {
    super(message);
  }

  public ParserException(Throwable cause) {
    super(cause);
  }
}
