package com.google.android.exoplayer;

import com.google.android.exoplayer.upstream.Allocator;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for ExoPlayer v1's DefaultLoadControl (ExoPlayer r1.x is not served): a loader may
 * load while it is less than a minute ahead of playback.
 */
public final class DefaultLoadControl implements LoadControl {

  private static final long MAX_BUFFER_US = 60_000_000;

  private final Allocator allocator;
  private final Map<Object, Integer> bufferSizes = new HashMap<>();

  public DefaultLoadControl(Allocator allocator) {
    this.allocator = allocator;
  }

  @Override
  public synchronized void register(Object loader, int bufferSizeContribution) {
    bufferSizes.put(loader, bufferSizeContribution);
  }

  @Override
  public synchronized void unregister(Object loader) {
    bufferSizes.remove(loader);
  }

  @Override
  public Allocator getAllocator() {
    return allocator;
  }

  @Override
  public synchronized void trimAllocator() {
    int total = 0;
    for (int size : bufferSizes.values()) {
      total += size;
    }
    allocator.trim(total);
  }

  @Override
  public boolean update(Object loader, long playbackPositionUs, long nextLoadPositionUs,
      boolean loading) {
    // Unlike ExoPlayer v1, which weighs all registered loaders against low and high buffer
    // watermarks, this stub looks only at how far this loader is ahead.
    return nextLoadPositionUs != -1 && nextLoadPositionUs - playbackPositionUs < MAX_BUFFER_US;
  }
}
