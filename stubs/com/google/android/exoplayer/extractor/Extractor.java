package com.google.android.exoplayer.extractor;

import java.io.IOException;

/** Stand-in for ExoPlayer v1's Extractor (ExoPlayer r1.x is not served). */
public interface Extractor {

  void init(ExtractorOutput output);

  boolean sniff(ExtractorInput input) throws IOException, InterruptedException;

  int read(ExtractorInput input, PositionHolder seekPosition)
      throws IOException, InterruptedException;

  void seek();
}
