package com.google.android.exoplayer.dash;

import com.google.android.exoplayer.dash.mpd.RangedUri;

/** Stand-in for ExoPlayer v1's DashSegmentIndex (ExoPlayer r1.x is not served). */
public interface DashSegmentIndex {

  int getFirstSegmentNum();

  int getLastSegmentNum();

  /** The segment that holds timeUs, counted from the period's start. */
  int getSegmentNum(long timeUs);

  long getTimeUs(int segmentNum);

  long getDurationUs(int segmentNum);

  RangedUri getSegmentUrl(int segmentNum);
}
