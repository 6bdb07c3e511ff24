package com.google.android.exoplayer.upstream;

import java.io.IOException;
import java.io.InputStream;

/** Stand-in for ExoPlayer v1's UriLoadable (ExoPlayer r1.x is not served): its parser type. */
public final class UriLoadable {

  private UriLoadable() {}

  public interface Parser<T> {

    /** Parses a whole resource; a malformed one throws a ParserException. */
    T parse(String connectionUrl, InputStream inputStream) throws IOException;
  }
}
