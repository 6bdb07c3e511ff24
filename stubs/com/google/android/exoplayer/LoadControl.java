package com.google.android.exoplayer;

import com.google.android.exoplayer.upstream.Allocator;

/** Stand-in for ExoPlayer v1's LoadControl (ExoPlayer r1.x is not served). */
public interface LoadControl {

  void register(Object loader, int bufferSizeContribution);

  void unregister(Object loader);

  Allocator getAllocator();

  void trimAllocator();

  /** Returns whether the loader may load more. */
  boolean update(Object loader, long playbackPositionUs, long nextLoadPositionUs,
      boolean loading);
}
