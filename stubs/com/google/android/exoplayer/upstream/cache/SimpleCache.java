package com.google.android.exoplayer.upstream.cache;

import java.io.File;

/**
 * Stand-in for the fork's SimpleCache of ExoPlayer v1 (not served): a cache folder, emptied on
 * opening when asked (the fork's clear-on-open flag); it caches nothing itself.
 */
public final class SimpleCache implements Cache {

  public final File cacheDir;
  public final CacheEvictor evictor;

  public SimpleCache(File cacheDir, CacheEvictor evictor, boolean clearOnOpen) {
    this.cacheDir = cacheDir;
    this.evictor = evictor;
    File[] files = cacheDir.listFiles();
    if (clearOnOpen && files != null) {
      for (File file : files) {
        file.delete();
      }
    }
  }
}
