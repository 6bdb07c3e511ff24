package com.google.android.exoplayer.upstream.cache;

/** Stand-in for ExoPlayer v1's CacheEvictor (ExoPlayer r1.x is not served): a type only. */
public interface CacheEvictor {
}
