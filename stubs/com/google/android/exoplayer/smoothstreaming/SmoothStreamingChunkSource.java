package com.google.android.exoplayer.smoothstreaming;

import com.google.android.exoplayer.MediaFormat;
import com.google.android.exoplayer.TrackInfo;
import com.google.android.exoplayer.chunk.Chunk;
import com.google.android.exoplayer.chunk.ChunkOperationHolder;
import com.google.android.exoplayer.chunk.ChunkSource;
import com.google.android.exoplayer.chunk.FormatEvaluator;
import com.google.android.exoplayer.chunk.MediaChunk;
import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.util.ManifestFetcher;

import java.util.List;

/**
 * Stand-in for ExoPlayer v1's SmoothStreamingChunkSource (ExoPlayer r1.x is not served): the
 * track of one stream element of the fetched manifest; it makes no chunks.
 */
public class SmoothStreamingChunkSource implements ChunkSource {

  private final TrackInfo trackInfo;

  public SmoothStreamingChunkSource(ManifestFetcher<SmoothStreamingManifest> manifestFetcher,
      int streamElementIndex, int[] trackIndices, DataSource dataSource,
      FormatEvaluator formatEvaluator, long liveEdgeLatencyMs) {
    SmoothStreamingManifest manifest = manifestFetcher.getManifest();
    SmoothStreamingManifest.StreamElement element = streamElementIndex < 0 ? null
        : manifest.streamElements[streamElementIndex];
    trackInfo = new TrackInfo(element == null || element.tracks.length == 0 ? null
        : element.tracks[0].format.mimeType, manifest.durationUs);
  }

  @Override
  public TrackInfo getTrackInfo() {
    return trackInfo;
  }

  @Override
  public void getMaxVideoDimensions(MediaFormat out) {}

  @Override
  public void enable() {}

  @Override
  public void disable(List<? extends MediaChunk> queue) {}

  @Override
  public void continueBuffering(long playbackPositionUs) {}

  @Override
  public void getChunkOperation(List<? extends MediaChunk> queue, long seekPositionUs,
      long playbackPositionUs, ChunkOperationHolder out) {
    out.chunk = null;
  }

  @Override
  public void maybeThrowError() {}

  @Override
  public void onChunkLoadCompleted(Chunk chunk) {}

  @Override
  public void onChunkLoadError(Chunk chunk, Exception e) {}
}
