package com.google.android.exoplayer.smoothstreaming;

import com.google.android.exoplayer.chunk.Format;
import com.google.android.exoplayer.chunk.FormatWrapper;

/** Stand-in for ExoPlayer v1's SmoothStreamingManifest (ExoPlayer r1.x is not served). */
public class SmoothStreamingManifest {

  public final long durationUs;
  public final StreamElement[] streamElements;

  public SmoothStreamingManifest(long durationUs, StreamElement[] streamElements) {
    this.durationUs = durationUs;
    this.streamElements = streamElements;
  }

  public static class StreamElement {

    public static final int TYPE_UNKNOWN = -1;
    public static final int TYPE_AUDIO = 0;
    public static final int TYPE_VIDEO = 1;
    public static final int TYPE_TEXT = 2;

    public final int type;
    /** The chunks' URL template, relative to baseUri. */
    public final String url;
    public final String baseUri;
    public final TrackElement[] tracks;
    /** Ticks a second. */
    public final long timescale;
    /** Each chunk's start, then the last chunk's end, in ticks. */
    public final long[] chunkTimes;

    public StreamElement(int type, String url, String baseUri, TrackElement[] tracks,
        long timescale, long[] chunkTimes) {
      this.type = type;
      this.url = url;
      this.baseUri = baseUri;
      this.tracks = tracks;
      this.timescale = timescale;
      this.chunkTimes = chunkTimes;
    }

    /**
     * Plain long multiply-then-divide with no guard against overflow for large tick counts,
     * whereas ExoPlayer scales chunk times with Util.scaleLargeTimestamps.
     */
    public long getTimeUs(int index) {
      return chunkTimes[index] * 1000000 / timescale;
    }
  }

  public static class TrackElement implements FormatWrapper {

    public final Format format;

    public TrackElement(Format format) {
      this.format = format;
    }

    @Override
    public Format getFormat() {
      return format;
    }
  }
}
