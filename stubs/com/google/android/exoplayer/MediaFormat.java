package com.google.android.exoplayer;

import com.google.android.exoplayer.util.Util;

import java.util.Collections;
import java.util.List;

/** Stand-in for ExoPlayer v1's MediaFormat (ExoPlayer r1.x is not served): a track's format. */
public final class MediaFormat {

  public static final int NO_VALUE = -1;

  public final String mimeType;
  public final long durationUs;
  public final int width;
  public final int height;
  /** Frames per second, NO_VALUE when unknown (a fork field). */
  public final float frameRate;
  public final int channelCount;
  public final int sampleRate;
  public final String language;
  public final List<byte[]> initializationData;

  private MediaFormat(String mimeType, long durationUs, int width, int height, float frameRate,
      int channelCount, int sampleRate, String language, List<byte[]> initializationData) {
    this.mimeType = mimeType;
    this.durationUs = durationUs;
    this.width = width;
    this.height = height;
    this.frameRate = frameRate;
    this.channelCount = channelCount;
    this.sampleRate = sampleRate;
    this.language = language;
    this.initializationData = initializationData == null
        ? Collections.<byte[]>emptyList() : initializationData;
  }

  public static MediaFormat createVideoFormat(String mimeType, long durationUs, int width,
      int height, float frameRate) {
    return new MediaFormat(mimeType, durationUs, width, height, frameRate, NO_VALUE, NO_VALUE,
        null, null);
  }

  public static MediaFormat createAudioFormat(String mimeType, long durationUs, int channelCount,
      int sampleRate, List<byte[]> initializationData) {
    return new MediaFormat(mimeType, durationUs, NO_VALUE, NO_VALUE, NO_VALUE, channelCount,
        sampleRate, null, initializationData);
  }

  public static MediaFormat createTextFormat(String mimeType, long durationUs, String language) {
    return new MediaFormat(mimeType, durationUs, NO_VALUE, NO_VALUE, NO_VALUE, NO_VALUE, NO_VALUE,
        language, null);
  }

  public static MediaFormat createFormatForMimeType(String mimeType, long durationUs) {
    return new MediaFormat(mimeType, durationUs, NO_VALUE, NO_VALUE, NO_VALUE, NO_VALUE, NO_VALUE,
        null, null);
  }

  /** The same format as an Android framework MediaFormat, for MediaCodec and AudioTrack. */
  public android.media.MediaFormat getFrameworkMediaFormatV16() {
    // Unlike ExoPlayer v1, which caches the framework format it builds and also sets keys such as
    // the maximum input size, this stub builds a new one on each call from the fields it keeps.
    android.media.MediaFormat format = new android.media.MediaFormat();
    format.setString(android.media.MediaFormat.KEY_MIME, mimeType);
    setIfKnown(format, android.media.MediaFormat.KEY_WIDTH, width);
    setIfKnown(format, android.media.MediaFormat.KEY_HEIGHT, height);
    setIfKnown(format, android.media.MediaFormat.KEY_CHANNEL_COUNT, channelCount);
    setIfKnown(format, android.media.MediaFormat.KEY_SAMPLE_RATE, sampleRate);
    if (language != null) {
      format.setString(android.media.MediaFormat.KEY_LANGUAGE, language);
    }
    if (durationUs >= 0) {
      format.setLong(android.media.MediaFormat.KEY_DURATION, durationUs);
    }
    for (int i = 0; i < initializationData.size(); i++) {
      format.setByteBuffer("csd-" + i, java.nio.ByteBuffer.wrap(initializationData.get(i)));
    }
    return format;
  }

  private static void setIfKnown(android.media.MediaFormat format, String key, int value) {
    if (value != NO_VALUE) {
      format.setInteger(key, value);
    }
  }

  /** Compares every field; this stand-in keeps no maximum dimensions to ignore. */
  public boolean equals(MediaFormat other, boolean ignoreMaxDimensions) {
    if (this == other) {
      return true;
    }
    if (other == null || durationUs != other.durationUs || width != other.width
        || height != other.height || frameRate != other.frameRate
        || channelCount != other.channelCount || sampleRate != other.sampleRate
        || !Util.areEqual(mimeType, other.mimeType) || !Util.areEqual(language, other.language)
        || initializationData.size() != other.initializationData.size()) {
      return false;
    }
    for (int i = 0; i < initializationData.size(); i++) {
      if (!java.util.Arrays.equals(initializationData.get(i), other.initializationData.get(i))) {
        return false;
      }
    }
    return true;
  }

  @Override
  public boolean equals(Object obj) {
    return obj instanceof MediaFormat && equals((MediaFormat) obj, false);
  }

  @Override
  public int hashCode() {
    return java.util.Objects.hash(mimeType, durationUs, width, height, channelCount, sampleRate);
  }
}
