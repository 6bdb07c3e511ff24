package com.google.android.exoplayer.text;

import com.google.android.exoplayer.MediaFormat;

import java.util.List;

/** Stand-in for the fork's TextRenderer of ExoPlayer v1 (not served). */
public interface TextRenderer {

  void onCues(List<Cue> cues);

  /** The format of the text track (a fork method). */
  void onFormat(MediaFormat format);
}
