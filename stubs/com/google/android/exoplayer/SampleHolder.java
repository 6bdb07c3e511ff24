package com.google.android.exoplayer;

import android.media.MediaExtractor;

import java.nio.ByteBuffer;

/** Stand-in for ExoPlayer v1's SampleHolder (ExoPlayer r1.x is not served): one sample's data. */
public final class SampleHolder {

  public static final int BUFFER_REPLACEMENT_MODE_DISABLED = 0;
  /** replaceBuffer allocates a heap buffer of exactly the requested size. */
  public static final int BUFFER_REPLACEMENT_MODE_NORMAL = 1;
  public static final int BUFFER_REPLACEMENT_MODE_DIRECT = 2;

  public final CryptoInfo cryptoInfo = new CryptoInfo();
  public ByteBuffer data;
  public int size;
  public int flags;
  public long timeUs;
  /** The id of the format the sample belongs to (a fork field). */
  public String formatId;

  private final int bufferReplacementMode;

  public SampleHolder(int bufferReplacementMode) {
    this.bufferReplacementMode = bufferReplacementMode;
  }

  /** Returns whether a buffer of {@code capacity} bytes replaced the data. */
  public boolean replaceBuffer(int capacity) {
    switch (bufferReplacementMode) {
      case BUFFER_REPLACEMENT_MODE_NORMAL:
        data = ByteBuffer.allocate(capacity);
        return true;
      case BUFFER_REPLACEMENT_MODE_DIRECT:
        data = ByteBuffer.allocateDirect(capacity);
        return true;
      default:
        return false;
    }
  }

  public boolean isEncrypted() {
    return (flags & MediaExtractor.SAMPLE_FLAG_ENCRYPTED) != 0;
  }

  public void clearData() {
    if (data != null) {
      data.clear();
    }
  }
}
