/*
 * Adds to TrackOutput a method that takes sample data directly from a DataSource, with an
 * end-of-input flag.
 */
package com.google.android.exoplayer.extractor;

import com.google.android.exoplayer.upstream.DataSource;

import java.io.IOException;

public interface DataTrackOutput extends TrackOutput {
  public int sampleData(DataSource source, int length, boolean allowEndOfInput)
      throws IOException;
}
