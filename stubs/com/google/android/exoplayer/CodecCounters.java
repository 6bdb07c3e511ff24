package com.google.android.exoplayer;

/** Stand-in for ExoPlayer v1's CodecCounters (ExoPlayer r1.x is not served): decoder statistics. */
public final class CodecCounters {

  public int codecInitCount;
  public int codecReleaseCount;
  public int skippedOutputBufferCount;
  public int renderedOutputBufferCount;
  public int droppedOutputBufferCount;

  /** Makes the counters written on the playback thread visible to other threads. */
  public synchronized void ensureUpdated() {}
}
