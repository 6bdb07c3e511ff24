package com.google.android.exoplayer.util.extensions;

import com.google.android.exoplayer.SampleHolder;

/** Stand-in for ExoPlayer v1's extension input buffer (ExoPlayer r1.x is not served). */
public class InputBuffer extends Buffer {

  public final SampleHolder sampleHolder =
      new SampleHolder(SampleHolder.BUFFER_REPLACEMENT_MODE_DIRECT);

  @Override
  public void reset() {
    super.reset();
    sampleHolder.clearData();
  }
}
