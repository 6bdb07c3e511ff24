package com.google.android.exoplayer.chunk;

import com.google.android.exoplayer.upstream.BandwidthMeter;

import java.util.List;

/**
 * Stand-in for ExoPlayer v1's FormatEvaluator (ExoPlayer r1.x is not served): picks the format of
 * the next chunk, with the fixed and the bandwidth-adaptive evaluators.
 */
public interface FormatEvaluator {

  void enable();

  void disable();

  /** formats are in decreasing bandwidth order. */
  void evaluate(List<? extends MediaChunk> queue, long playbackPositionUs, Format[] formats,
      Evaluation evaluation);

  final class Evaluation {

    public int queueSize;
    public int trigger = Chunk.TRIGGER_INITIAL;
    public Format format;
  }

  /** Always the first format. */
  final class FixedEvaluator implements FormatEvaluator {

    @Override
    public void enable() {}

    @Override
    public void disable() {}

    @Override
    public void evaluate(List<? extends MediaChunk> queue, long playbackPositionUs,
        Format[] formats, Evaluation evaluation) {
      evaluation.format = formats[0];
    }
  }

  /**
   * The highest bitrate within the share of the estimated bandwidth, else the lowest; it switches
   * up only with at least minDurationForQualityIncreaseMs buffered and down only with less than
   * maxDurationForQualityDecreaseMs. Queued chunks are kept, so nothing is discarded for a switch
   * up and minDurationToRetainAfterDiscardMs has no use.
   */
  final class AdaptiveEvaluator implements FormatEvaluator {

    private final BandwidthMeter bandwidthMeter;
    private final int maxInitialBitrate;
    private final long minDurationForQualityIncreaseUs;
    private final long maxDurationForQualityDecreaseUs;
    private final float bandwidthFraction;

    public AdaptiveEvaluator(BandwidthMeter bandwidthMeter) {
      this(bandwidthMeter, 800000, 10000, 25000, 25000, 0.75f);
    }

    public AdaptiveEvaluator(BandwidthMeter bandwidthMeter, int maxInitialBitrate,
        int minDurationForQualityIncreaseMs, int maxDurationForQualityDecreaseMs,
        int minDurationToRetainAfterDiscardMs, float bandwidthFraction) {
      this.bandwidthMeter = bandwidthMeter;
      this.maxInitialBitrate = maxInitialBitrate;
      this.minDurationForQualityIncreaseUs = minDurationForQualityIncreaseMs * 1000L;
      this.maxDurationForQualityDecreaseUs = maxDurationForQualityDecreaseMs * 1000L;
      this.bandwidthFraction = bandwidthFraction;
    }

    @Override
    public void enable() {}

    @Override
    public void disable() {}

    @Override
    public void evaluate(List<? extends MediaChunk> queue, long playbackPositionUs,
        Format[] formats, Evaluation evaluation) {
      long bufferedDurationUs = queue.isEmpty() ? 0
          : queue.get(queue.size() - 1).endTimeUs - playbackPositionUs;
      long estimate = bandwidthMeter.getBitrateEstimate();
      long effectiveBitrate = estimate == BandwidthMeter.NO_ESTIMATE
          ? maxInitialBitrate : (long) (estimate * bandwidthFraction);
      Format current = evaluation.format;
      Format selected = formats[formats.length - 1];
      for (Format format : formats) {
        if (format.bitrate <= effectiveBitrate) {
          selected = format;
          break;
        }
      }
      if (current != null && (selected.bitrate > current.bitrate
          && bufferedDurationUs < minDurationForQualityIncreaseUs
          || selected.bitrate < current.bitrate
          && bufferedDurationUs >= maxDurationForQualityDecreaseUs)) {
        selected = current;
      }
      if (selected != evaluation.format) {
        evaluation.trigger = Chunk.TRIGGER_ADAPTIVE;
      }
      evaluation.format = selected;
    }
  }
}
