package com.facebook.proxygen;

import java.io.InputStream;

/**
 * Stand-in for proxygen's NativeReadBuffer (Liger, not served): where one response's body is read
 * from; here it is the stream of OkHttp's response body.
 */
public class NativeReadBuffer {
  private volatile InputStream mInputStream;

  /** There is no native buffer to set up. */
  public void init() {
  }

  void setInputStream(InputStream inputStream) {
    mInputStream = inputStream;
  }

  public InputStream getInputStream() {
    return mInputStream;
  }
}
