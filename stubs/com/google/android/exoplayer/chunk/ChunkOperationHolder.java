package com.google.android.exoplayer.chunk;

/** Stand-in for ExoPlayer v1's ChunkOperationHolder (ExoPlayer r1.x is not served). */
public final class ChunkOperationHolder {

  /** How many queued chunks to keep. */
  public int queueSize;
  /** The chunk to load next, or null. */
  public Chunk chunk;
}
