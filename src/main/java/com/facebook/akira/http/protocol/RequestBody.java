package com.facebook.akira.http.protocol;

import java.io.IOException;
import java.io.InputStream;

/**
 * A request body. openInputStream() starts again at the first byte on every call, so a redirect
 * or a retry can send the body again.
 */
public interface RequestBody {
  InputStream openInputStream() throws IOException;

  Header getContentType();

  long getContentLength();
}
