package com.google.android.exoplayer.ext.opus;

/**
 * Thrown when an Opus decoding error occurs.
 */
public final class OpusDecoderException extends Exception {

  /**
   * Package-private, so only code in this package can create and throw it.
   */
  OpusDecoderException(String message) {
    super(message);
  }

}
