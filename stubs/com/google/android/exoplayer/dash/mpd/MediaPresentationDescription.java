package com.google.android.exoplayer.dash.mpd;

import java.util.List;

/** Stand-in for ExoPlayer v1's MediaPresentationDescription (ExoPlayer r1.x is not served). */
public class MediaPresentationDescription {

  /**
   * Holds no minBufferTime, minUpdatePeriod or timeShiftBufferDepth, which ExoPlayer's class
   * carries.
   */
  public final long availabilityStartTime;
  public final long duration;
  public final boolean dynamic;
  public final UtcTimingElement utcTiming;
  public final List<Period> periods;

  public MediaPresentationDescription(long availabilityStartTime, long durationMs, boolean dynamic,
      UtcTimingElement utcTiming, List<Period> periods) {
    this.availabilityStartTime = availabilityStartTime;
    this.duration = durationMs;
    this.dynamic = dynamic;
    this.utcTiming = utcTiming;
    this.periods = periods;
  }
}
