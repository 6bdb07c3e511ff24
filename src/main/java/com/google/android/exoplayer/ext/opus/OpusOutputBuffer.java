package com.google.android.exoplayer.ext.opus;

import com.google.android.exoplayer.util.extensions.OutputBuffer;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Output buffer containing decoded Opus data.
 */
public final class OpusOutputBuffer extends OutputBuffer {

  /**
   * Resulting decoded data. The buffer's limit is set to the length of the decoded data.
   */
  public ByteBuffer data;

  private final OpusDecoder owner;

  /* package */ OpusOutputBuffer(OpusDecoder owner) {
    this.owner = owner;
  }

  /* package */ void init(int size) {
    // Reallocates only when the buffer is too small, so a reused buffer's capacity can exceed
    // size.
    if (data == null || data.capacity() < size) {
      data = ByteBuffer.allocateDirect(size);
    }
    ((Buffer) data).position(0);
    ((Buffer) data).limit(size);
  }

  @Override
  public void reset() {
    super.reset();
    if (data != null) {
      ((Buffer) data).clear();
    }
  }

  @Override
  public void release() {
    // Hands the buffer back to its owning decoder instead of freeing anything here.
    owner.releaseOutputBuffer(this);
  }

}
