package com.google.android.exoplayer.upstream;

/** Stand-in for ExoPlayer v1's Allocator (ExoPlayer r1.x is not served). */
public interface Allocator {

  Allocation allocate();

  void release(Allocation allocation);

  void trim(int targetSize);

  int getIndividualAllocationLength();
}
