package com.facebook.proxygen.utils;

/** Stand-in for proxygen's LigerInitializationException (Liger, not served). */
public class LigerInitializationException extends Exception {
  public LigerInitializationException(String message) {
    super(message);
  }

  public LigerInitializationException(Throwable cause) {
    super(cause);
  }
}
