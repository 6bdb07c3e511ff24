/*
 * Wraps a byte array and a Content-Type value as an HttpRequest body.
 */
package com.facebook.akira.http;

import com.facebook.akira.http.protocol.Header;
import com.facebook.akira.http.protocol.RequestBody;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public class TigonRequestBody implements RequestBody {
  private static final String CONTENT_TYPE_HEADER_NAME = "Content-Type";
  private byte[] bytes;
  private Header contentType;

  public TigonRequestBody(byte[] bytes, String contentType) {
    this.bytes = bytes;
    this.contentType = new Header(CONTENT_TYPE_HEADER_NAME, contentType);
  }

  @Override
  public InputStream openInputStream() throws IOException {
    // Each call opens a fresh stream over the same array, so the body can be read again, as when a
    // redirect resends it.
    return new ByteArrayInputStream(bytes);
  }

  @Override
  public Header getContentType() {
    return contentType;
  }

  @Override
  public long getContentLength() {
    return bytes.length;
  }
}
