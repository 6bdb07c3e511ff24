package com.google.android.exoplayer.hls;

/**
 * Stand-in for ExoPlayer v1's HlsMediaPlaylist (ExoPlayer r1.x is not served): the length of its
 * segments, unknown (-1) while the playlist is live.
 */
public final class HlsMediaPlaylist extends HlsPlaylist {

  public final long durationUs;

  public HlsMediaPlaylist(String baseUri, long durationUs) {
    super(baseUri);
    this.durationUs = durationUs;
  }
}
