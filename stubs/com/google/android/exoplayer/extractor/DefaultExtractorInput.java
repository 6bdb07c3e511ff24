package com.google.android.exoplayer.extractor;

import com.google.android.exoplayer.upstream.DataSource;

import java.io.EOFException;
import java.io.IOException;

/** Stand-in for ExoPlayer v1's DefaultExtractorInput (ExoPlayer r1.x is not served). */
public final class DefaultExtractorInput implements ExtractorInput {

  private final DataSource dataSource;
  private long position;

  /**
   * length is ignored here, unlike ExoPlayer, which keeps it as the stream's length.
   */
  public DefaultExtractorInput(DataSource dataSource, long position, long length) {
    this.dataSource = dataSource;
    this.position = position;
  }

  @Override
  public int read(byte[] target, int offset, int length) throws IOException, InterruptedException {
    if (Thread.interrupted()) {
      throw new InterruptedException();
    }
    int read = dataSource.read(target, offset, length);
    if (read > 0) {
      position += read;
    }
    return read;
  }

  @Override
  public void skipFully(int length) throws IOException, InterruptedException {
    byte[] scratch = new byte[Math.min(length, 4096)];
    while (length > 0) {
      int read = read(scratch, 0, Math.min(length, scratch.length));
      if (read == -1) {
        throw new EOFException();
      }
      length -= read;
    }
  }

  @Override
  public long getPosition() {
    return position;
  }
}
