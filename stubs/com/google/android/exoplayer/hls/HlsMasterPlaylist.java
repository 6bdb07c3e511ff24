package com.google.android.exoplayer.hls;

import java.util.List;

/** Stand-in for ExoPlayer v1's HlsMasterPlaylist (ExoPlayer r1.x is not served): its variants. */
public final class HlsMasterPlaylist extends HlsPlaylist {

  public final List<Variant> variants;

  public HlsMasterPlaylist(String baseUri, List<Variant> variants) {
    super(baseUri);
    this.variants = variants;
  }
}
