package com.google.android.exoplayer.dash.mpd;

import java.util.List;

/** Stand-in for ExoPlayer v1's AdaptationSet (ExoPlayer r1.x is not served). */
public class AdaptationSet {

  public static final int TYPE_UNKNOWN = -1;
  public static final int TYPE_VIDEO = 0;
  public static final int TYPE_AUDIO = 1;
  public static final int TYPE_TEXT = 2;

  public final int id;
  public final int type;
  public final List<Representation> representations;
  /**
   * A flag only; ExoPlayer's AdaptationSet keeps the list of ContentProtection elements instead.
   */
  private final boolean hasContentProtection;

  public AdaptationSet(int id, int type, List<Representation> representations,
      boolean hasContentProtection) {
    this.id = id;
    this.type = type;
    this.representations = representations;
    this.hasContentProtection = hasContentProtection;
  }

  public boolean hasContentProtection() {
    return hasContentProtection;
  }
}
