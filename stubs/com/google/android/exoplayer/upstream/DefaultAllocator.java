package com.google.android.exoplayer.upstream;

import java.util.ArrayDeque;

/** Stand-in for ExoPlayer v1's DefaultAllocator (ExoPlayer r1.x is not served): pooled arrays. */
public final class DefaultAllocator implements Allocator {

  private final int individualAllocationSize;
  private final ArrayDeque<Allocation> available = new ArrayDeque<>();
  private int allocatedCount;

  public DefaultAllocator(int individualAllocationSize) {
    this.individualAllocationSize = individualAllocationSize;
  }

  @Override
  public synchronized Allocation allocate() {
    allocatedCount++;
    Allocation allocation = available.poll();
    return allocation != null ? allocation : new Allocation(new byte[individualAllocationSize], 0);
  }

  @Override
  public synchronized void release(Allocation allocation) {
    allocatedCount--;
    available.push(allocation);
  }

  /** Drops pooled arrays beyond what targetSize bytes need besides those in use. */
  @Override
  public synchronized void trim(int targetSize) {
    int keep = Math.max(0, (targetSize + individualAllocationSize - 1) / individualAllocationSize
        - allocatedCount);
    while (available.size() > keep) {
      available.pop();
    }
  }

  @Override
  public int getIndividualAllocationLength() {
    return individualAllocationSize;
  }
}
