/*
 * Wraps a sample source and records an IOException when prepare still returns false more than 20 s
 * after its first call. It also records one when no sample has been read more than 10 s after the
 * first readData call. The error surfaces only when the player calls maybeThrowError, and only
 * after the wrapped reader has had its own chance to throw. Both timers start on the first call
 * and are never reset, and a recorded exception stays set.
 */
package com.lorletix.vrmediaplayer.analytics;

import android.os.SystemClock;

import com.google.android.exoplayer.MediaFormatHolder;
import com.google.android.exoplayer.SampleHolder;
import com.google.android.exoplayer.SampleSource;

import java.io.IOException;

// If exoplayer gets stuck, throw an exception.
public class StuckDetectorSampleSource extends WrappingSampleSource {

  private static final long PREPARE_TIME_LIMIT_MS = 20000;
  private static final long READ_DATA_TIME_LIMIT_MS = 10000;

  private IOException exception_ = null;
  /**
   * -1 marks a timer that has not yet started.
   */
  private long prepareStartMs_ = -1;
  private long readDataStartMs_ = -1;
  private boolean sawFirstSample_ = false;

  public StuckDetectorSampleSource(SampleSource ss) {
    super(ss);
  }

  @Override
  public boolean prepare(long positionUs) {
    // Taken before the wrapped call, so a slow prepare counts toward the limit on the next call.
    long nowMs = SystemClock.elapsedRealtime();
    boolean prepared = wrappedSampleSourceReader_.prepare(positionUs);
    if (prepareStartMs_ == -1) {
      prepareStartMs_ = nowMs;
    }

    if (prepared) {
      return true;
    } else if (nowMs - prepareStartMs_ > PREPARE_TIME_LIMIT_MS) {
      exception_ = new IOException("Prepare took too long!");
    }
    return false;
  }

  @Override
  public int readData(
      int track,
      long positionUs,
      MediaFormatHolder formatHolder,
      SampleHolder sampleHolder,
      boolean onlyReadDiscontinuity) {
    long nowMs = SystemClock.elapsedRealtime();
    int ret =
        wrappedSampleSourceReader_.readData(
            track, positionUs, formatHolder, sampleHolder, onlyReadDiscontinuity);
    if (readDataStartMs_ == -1) {
      readDataStartMs_ = nowMs;
    }
    // Once any call returns SAMPLE_READ, the read timeout can no longer fire.
    sawFirstSample_ =
        sawFirstSample_ || (ret == SampleSource.SAMPLE_READ);
    if (!sawFirstSample_ && nowMs - readDataStartMs_ > READ_DATA_TIME_LIMIT_MS) {
      exception_ = new IOException("Reading data took too long!");
    }
    return ret;
  }

  @Override
  public void maybeThrowError() throws IOException {
    // An error from the wrapped reader takes precedence over the recorded timeout.
    wrappedSampleSourceReader_.maybeThrowError();
    if (exception_ != null) {
      throw exception_;
    }
  }
}
