package com.google.android.exoplayer.dash.mpd;

import java.util.List;

/** Stand-in for ExoPlayer v1's Period (ExoPlayer r1.x is not served). */
public class Period {

  public final String id;
  public final long startMs;
  public final List<AdaptationSet> adaptationSets;

  public Period(String id, long startMs, List<AdaptationSet> adaptationSets) {
    this.id = id;
    this.startMs = startMs;
    this.adaptationSets = adaptationSets;
  }

  /** The index of the first adaptation set of the type, or -1. */
  public int getAdaptationSetIndex(int type) {
    for (int i = 0; i < adaptationSets.size(); i++) {
      if (adaptationSets.get(i).type == type) {
        return i;
      }
    }
    return -1;
  }
}
