package com.google.android.exoplayer;

/** Stand-in for ExoPlayer v1's MediaClock (ExoPlayer r1.x is not served). */
public interface MediaClock {

  long getPositionUs();
}
