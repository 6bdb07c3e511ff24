package com.facebook.akira.http.protocol;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

/**
 * A response body, read once as a stream; closing it frees the connection.
 */
public class ResponseBody implements Closeable {
  private final InputStream byteStream;

  public ResponseBody(InputStream byteStream) {
    this.byteStream = byteStream;
  }

  public InputStream getByteStream() {
    return byteStream;
  }

  @Override
  public void close() throws IOException {
    byteStream.close();
  }
}
