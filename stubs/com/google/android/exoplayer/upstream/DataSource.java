package com.google.android.exoplayer.upstream;

import java.io.IOException;

/** Stand-in for ExoPlayer v1's DataSource (ExoPlayer r1.x is not served). */
public interface DataSource {

  /** Opens the range and returns its length, or -1 when unknown. */
  long open(DataSpec dataSpec) throws IOException;

  /** Returns the number of bytes read, or -1 at the end of the range. */
  int read(byte[] buffer, int offset, int readLength) throws IOException;

  void close() throws IOException;
}
