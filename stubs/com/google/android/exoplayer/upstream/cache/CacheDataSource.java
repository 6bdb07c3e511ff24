/*
 * This stub ignores the cache and both flags and passes every call straight to upstream, unlike
 * ExoPlayer's CacheDataSource, which reads cached spans and writes upstream data into the cache.
 */
package com.google.android.exoplayer.upstream.cache;

import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DataSpec;

import java.io.IOException;

/** Stand-in for ExoPlayer v1's CacheDataSource (ExoPlayer r1.x is not served): reads upstream. */
public final class CacheDataSource implements DataSource {

  private final Cache cache;
  private final DataSource upstream;

  public CacheDataSource(Cache cache, DataSource upstream, boolean blockOnCache,
      boolean ignoreCacheOnError) {
    this.cache = cache;
    this.upstream = upstream;
  }

  @Override
  public long open(DataSpec dataSpec) throws IOException {
    return upstream.open(dataSpec);
  }

  @Override
  public int read(byte[] buffer, int offset, int readLength) throws IOException {
    return upstream.read(buffer, offset, readLength);
  }

  @Override
  public void close() throws IOException {
    upstream.close();
  }
}
