package com.google.android.exoplayer.chunk;

import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DataSpec;

import java.io.IOException;

/** Stand-in for ExoPlayer v1's InitializationChunk (ExoPlayer r1.x is not served): reads, parses nothing. */
public final class InitializationChunk extends Chunk {

  private volatile long bytesLoaded;

  public InitializationChunk(DataSource dataSource, DataSpec dataSpec, int trigger,
      Format format) {
    super(dataSource, dataSpec, TYPE_MEDIA_INITIALIZATION, trigger, format);
  }

  @Override
  public long bytesLoaded() {
    return bytesLoaded;
  }

  @Override
  public void load() throws IOException, InterruptedException {
    dataSource.open(dataSpec);
    try {
      byte[] buffer = new byte[4096];
      int read;
      // Bytes are only counted and dropped; ExoPlayer's InitializationChunk extracts a format and
      // seek map from them.
      while (!isLoadCanceled() && (read = dataSource.read(buffer, 0, buffer.length)) != -1) {
        bytesLoaded += read;
      }
    } finally {
      dataSource.close();
    }
  }
}
