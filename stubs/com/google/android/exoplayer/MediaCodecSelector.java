package com.google.android.exoplayer;

/** Stand-in for ExoPlayer v1's MediaCodecSelector (ExoPlayer r1.x is not served): a type only. */
public interface MediaCodecSelector {

  MediaCodecSelector DEFAULT = new MediaCodecSelector() {};
}
