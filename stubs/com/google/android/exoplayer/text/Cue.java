package com.google.android.exoplayer.text;

/** Stand-in for ExoPlayer v1's Cue (ExoPlayer r1.x is not served): a caption's text. */
public class Cue {

  public final CharSequence text;

  public Cue(CharSequence text) {
    this.text = text;
  }
}
