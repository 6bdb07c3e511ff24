package com.google.android.exoplayer.extractor;

import java.io.IOException;

/** Stand-in for ExoPlayer v1's ExtractorInput (ExoPlayer r1.x is not served). */
public interface ExtractorInput {

  /** Returns the bytes read, or -1 at the end of the input. */
  int read(byte[] target, int offset, int length) throws IOException, InterruptedException;

  void skipFully(int length) throws IOException, InterruptedException;

  long getPosition();
}
