package com.google.android.exoplayer.upstream;

/**
 * Stand-in for the fork's BandwidthMeter of ExoPlayer v1 (not served): the bitrate estimate plus
 * the fork's request and response timing.
 */
public interface BandwidthMeter extends TransferListener {

  long NO_ESTIMATE = -1;

  interface EventListener {

    /** serverTimeMs is the fork's response time estimate, NO_ESTIMATE when there is none. */
    void onBandwidthSample(int elapsedMs, long bytes, long bitrate, long serverTimeMs);
  }

  /** Returns an id for the request sent, for the two calls below. */
  int onRequestSent();

  void onRequestFailed(int requestId);

  void onResponseReceived(int requestId);

  /** Bits per second, or NO_ESTIMATE. */
  long getBitrateEstimate();

  long getResponseTimeMsEstimate();

  /** When the last sample was taken, on the elapsedRealtime clock, or -1. */
  long getSampledTimeMs();

  boolean isTransferInProcess();
}
