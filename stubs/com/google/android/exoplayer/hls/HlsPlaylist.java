package com.google.android.exoplayer.hls;

/** Stand-in for ExoPlayer v1's HlsPlaylist (ExoPlayer r1.x is not served): a parsed playlist. */
public abstract class HlsPlaylist {

  public final String baseUri;

  protected HlsPlaylist(String baseUri) {
    this.baseUri = baseUri;
  }
}
