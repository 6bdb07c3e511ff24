/*
 * Keeps the samples added in the last windowSizeMs and reports their mean and population standard
 * deviation from running sums of values and of squares, so neither stat walks the list. Old
 * samples are dropped only when a new one arrives, so a query sees the window as it stood at the
 * latest addSample call.
 */
package com.google.android.exoplayer.util;

import android.os.SystemClock;

import java.util.LinkedList;

public final class SlidingWindow {
  /**
   * Value returned from calls to {@link #getStdev()} and {@link #getAvg()}
   * when not enough samples are available to compute the requested stat.
   */
  public static final double NO_ESTIMATE = -1;

  private static class Sample {
    public final double value;
    public final long timestampMs;

    public Sample(double value, long timestampMs) {
      this.value = value;
      this.timestampMs = timestampMs;
    }
  }

  private int windowSizeMs;
  private int minSampleSize;
  private LinkedList<Sample> samples;

  private double sampleSum;
  private double sampleSqSum;

  public SlidingWindow(int windowSizeMs, int minSampleSize) {
    this.windowSizeMs = windowSizeMs;
    this.minSampleSize = minSampleSize;

    this.samples = new LinkedList<Sample>();
    this.sampleSum = 0;
    this.sampleSqSum = 0;
  }

  public void addSample(double sample) {
    final long nowMs = SystemClock.elapsedRealtime();

    // Pop samples outside the window
    while (!samples.isEmpty() && nowMs - samples.peek().timestampMs > this.windowSizeMs) {
      // Each evicted value is taken back out of both sums, so the sums always match the list.
      final double tmp = samples.poll().value;
      this.sampleSum -= tmp;
      this.sampleSqSum -= tmp * tmp;
    }

    // Add sample
    samples.add(new Sample(sample, nowMs));
    this.sampleSum += sample;
    this.sampleSqSum += sample * sample;
  }

  public void addSample(boolean sample) {
    // A true sample counts as 1, so getAvg gives the share of true samples in the window.
    this.addSample(sample ? 1.0 : 0.0);
  }



  public double getStdev() {
    if (this.samples.size() < this.minSampleSize) {
      return NO_ESTIMATE;
    }
    // Uses variance = (sum of squares - sum squared / n) / n; samples 1 and 3 give (10 - 16/2) / 2
    // = 1, so the deviation is 1.
    return Math.sqrt(
        (sampleSqSum - sampleSum * sampleSum / samples.size()) / samples.size());
  }

  public double getAvg() {
    if (this.samples.size() < this.minSampleSize) {
      return NO_ESTIMATE;
    }
    return sampleSum / samples.size();
  }
}
