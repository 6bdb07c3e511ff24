package com.google.android.exoplayer.chunk;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for ExoPlayer v1's chunk Format (ExoPlayer r1.x is not served), with the fork's
 * uniqueId: a number no other format object has. Formats are equal when their ids are.
 */
public class Format {

  private static final AtomicInteger NEXT_UNIQUE_ID = new AtomicInteger();

  public final String id;
  public final String mimeType;
  public final int width;
  public final int height;
  public final float frameRate;
  public final int numChannels;
  public final int audioSamplingRate;
  /** Bits per second. */
  public final int bitrate;
  public final String language;
  public final String codecs;
  public final int uniqueId = NEXT_UNIQUE_ID.getAndIncrement();

  public Format(String id, String mimeType, int width, int height, float frameRate,
      int numChannels, int audioSamplingRate, int bitrate, String language, String codecs) {
    this.id = id;
    this.mimeType = mimeType;
    this.width = width;
    this.height = height;
    this.frameRate = frameRate;
    this.numChannels = numChannels;
    this.audioSamplingRate = audioSamplingRate;
    this.bitrate = bitrate;
    this.language = language;
    this.codecs = codecs;
  }

  @Override
  public int hashCode() {
    return id.hashCode();
  }

  @Override
  public boolean equals(Object obj) {
    return obj instanceof Format && ((Format) obj).id.equals(id);
  }
}
