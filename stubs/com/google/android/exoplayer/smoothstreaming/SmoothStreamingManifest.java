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
    public final String url;
    public final TrackElement[] tracks;

    public StreamElement(int type, String url, TrackElement[] tracks) {
      this.type = type;
      this.url = url;
      this.tracks = tracks;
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
