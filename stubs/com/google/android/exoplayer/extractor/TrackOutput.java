package com.google.android.exoplayer.extractor;

import com.google.android.exoplayer.MediaFormat;
import com.google.android.exoplayer.util.ParsableByteArray;

import java.io.IOException;

/** Stand-in for ExoPlayer v1's TrackOutput (ExoPlayer r1.x is not served). */
public interface TrackOutput {

  void format(MediaFormat format);

  int sampleData(ExtractorInput input, int length, boolean allowEndOfInput)
      throws IOException, InterruptedException;

  void sampleData(ParsableByteArray data, int length);

  /** offset: the sample's end lies that many bytes before the end of the data written. */
  void sampleMetadata(long timeUs, int flags, int size, int offset, byte[] encryptionKey);
}
