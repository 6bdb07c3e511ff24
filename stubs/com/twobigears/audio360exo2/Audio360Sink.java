package com.twobigears.audio360exo2;

import com.twobigears.audio360.ChannelMap;
import com.twobigears.audio360.SpatDecoderQueue;

/**
 * Stand-in for audio360exo2's Audio360Sink (not served): where the Opus renderer's audio would go,
 * the engine's spatialiser queue, with the channel layout and the engine's output latency.
 */
public class Audio360Sink {
  private final SpatDecoderQueue spatDecoderQueue;
  private final double latencyMs;
  private ChannelMap channelMap;

  public Audio360Sink(SpatDecoderQueue spatDecoderQueue, ChannelMap channelMap, double latencyMs) {
    this.spatDecoderQueue = spatDecoderQueue;
    this.channelMap = channelMap;
    this.latencyMs = latencyMs;
  }

  public void setChannelMap(ChannelMap channelMap) {
    this.channelMap = channelMap;
  }
}
