package com.google.android.exoplayer;

import java.io.IOException;

/** Stand-in for ExoPlayer v1's SampleSource (ExoPlayer r1.x is not served). */
public interface SampleSource {

  int END_OF_STREAM = -1;
  int NOTHING_READ = -2;
  int SAMPLE_READ = -3;
  int FORMAT_READ = -4;
  int DISCONTINUITY_READ = -5;

  /** Registers a reader; each renderer that reads the source registers once. */
  SampleSourceReader register();

  /** What a renderer reads through. */
  interface SampleSourceReader {

    boolean prepare(long positionUs);

    int getTrackCount();

    TrackInfo getTrackInfo(int track);

    void enable(int track, long positionUs);

    void disable(int track);

    void maybeThrowError() throws IOException;

    boolean continueBuffering(int track, long positionUs);

    int readData(int track, long positionUs, MediaFormatHolder formatHolder,
        SampleHolder sampleHolder, boolean onlyReadDiscontinuity);

    void seekToUs(long positionUs);

    long getBufferedPositionUs();

    void release();
  }
}
