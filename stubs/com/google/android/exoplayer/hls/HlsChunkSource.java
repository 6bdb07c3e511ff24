package com.google.android.exoplayer.hls;

import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.chunk.Format;
import com.google.android.exoplayer.upstream.BandwidthMeter;
import com.google.android.exoplayer.upstream.DataSource;

/**
 * Stand-in for ExoPlayer v1's HlsChunkSource (ExoPlayer r1.x is not served): the stream of a
 * playlist, limited to the given variants of a master playlist. It loads no media playlist or
 * segment.
 */
public class HlsChunkSource {

  private final HlsPlaylist playlist;
  private final int[] variantIndices;

  public HlsChunkSource(DataSource dataSource, HlsPlaylist playlist, int[] variantIndices,
      BandwidthMeter bandwidthMeter) {
    this.playlist = playlist;
    this.variantIndices = variantIndices;
  }

  /** The first variant allowed, or null for a media playlist or none allowed. */
  public Format getFormat() {
    return playlist instanceof HlsMasterPlaylist && variantIndices.length > 0
        ? ((HlsMasterPlaylist) playlist).variants.get(variantIndices[0]).format : null;
  }

  /** The media playlist's length; unknown for a live or a master playlist. */
  public long getDurationUs() {
    return playlist instanceof HlsMediaPlaylist && ((HlsMediaPlaylist) playlist).durationUs >= 0
        ? ((HlsMediaPlaylist) playlist).durationUs : TrackRenderer.UNKNOWN_TIME_US;
  }
}
