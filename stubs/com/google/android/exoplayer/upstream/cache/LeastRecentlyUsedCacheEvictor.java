package com.google.android.exoplayer.upstream.cache;

/** Stand-in for ExoPlayer v1's LeastRecentlyUsedCacheEvictor (ExoPlayer r1.x is not served). */
public final class LeastRecentlyUsedCacheEvictor implements CacheEvictor {

  public final long maxBytes;

  public LeastRecentlyUsedCacheEvictor(long maxBytes) {
    this.maxBytes = maxBytes;
  }
}
