package com.google.android.exoplayer.chunk;

/** Stand-in for ExoPlayer v1's FormatWrapper (ExoPlayer r1.x is not served). */
public interface FormatWrapper {

  Format getFormat();
}
