package com.google.android.exoplayer.upstream;

import android.os.Handler;
import android.os.SystemClock;
import android.util.SparseLongArray;

import com.google.android.exoplayer.util.SlidingWindow;

/**
 * Stand-in for the fork's DefaultBandwidthMeter of ExoPlayer v1 (not served): estimates the
 * bitrate from the transfers it is told of and the response time from the requests, averaged over
 * a sliding window, and posts each sample to its listener.
 */
public class DefaultBandwidthMeter implements BandwidthMeter {

  private static final int WINDOW_MS = 10000;

  private final Handler eventHandler;
  private final EventListener eventListener;
  private final SlidingWindow bitrates = new SlidingWindow(WINDOW_MS, 1);
  private final SlidingWindow responseTimes = new SlidingWindow(WINDOW_MS, 1);
  private final SparseLongArray requestTimesMs = new SparseLongArray();
  private int nextRequestId;
  private int transfers;
  private long transferStartMs;
  private long bytes;
  private long sampledTimeMs = -1;

  public DefaultBandwidthMeter(Handler eventHandler, EventListener eventListener) {
    this.eventHandler = eventHandler;
    this.eventListener = eventListener;
  }

  @Override
  public synchronized int onRequestSent() {
    requestTimesMs.put(nextRequestId, SystemClock.elapsedRealtime());
    return nextRequestId++;
  }

  @Override
  public synchronized void onRequestFailed(int requestId) {
    requestTimesMs.delete(requestId);
  }

  @Override
  public synchronized void onResponseReceived(int requestId) {
    long sentMs = requestTimesMs.get(requestId, -1);
    if (sentMs != -1) {
      requestTimesMs.delete(requestId);
      responseTimes.addSample(SystemClock.elapsedRealtime() - sentMs);
    }
  }

  @Override
  public synchronized void onTransferStart() {
    if (transfers++ == 0) {
      transferStartMs = SystemClock.elapsedRealtime();
    }
  }

  @Override
  public synchronized void onBytesTransferred(int bytesTransferred) {
    bytes += bytesTransferred;
  }

  /**
   * Each transfer's end is a sample of the bytes since the last sample, over the time since the
   * transfer started or, while others were open, since the last end.
   */
  @Override
  public synchronized void onTransferEnd() {
    if (transfers == 0) {
      return;
    }
    long nowMs = SystemClock.elapsedRealtime();
    int elapsedMs = (int) (nowMs - transferStartMs);
    if (elapsedMs > 0) {
      bitrates.addSample(bytes * 8000d / elapsedMs);
      sampledTimeMs = nowMs;
      final long sampleBytes = bytes;
      final long bitrate = getBitrateEstimate();
      final long serverTimeMs = getResponseTimeMsEstimate();
      if (eventHandler != null && eventListener != null) {
        eventHandler.post(
            () -> eventListener.onBandwidthSample(elapsedMs, sampleBytes, bitrate, serverTimeMs));
      }
    }
    if (--transfers > 0) {
      transferStartMs = nowMs;
    }
    bytes = 0;
  }

  @Override
  public synchronized long getBitrateEstimate() {
    double average = bitrates.getAvg();
    return average == SlidingWindow.NO_ESTIMATE ? NO_ESTIMATE : (long) average;
  }

  @Override
  public synchronized long getResponseTimeMsEstimate() {
    double average = responseTimes.getAvg();
    return average == SlidingWindow.NO_ESTIMATE ? NO_ESTIMATE : (long) average;
  }

  @Override
  public synchronized long getSampledTimeMs() {
    return sampledTimeMs;
  }

  @Override
  public synchronized boolean isTransferInProcess() {
    return transfers > 0;
  }
}
