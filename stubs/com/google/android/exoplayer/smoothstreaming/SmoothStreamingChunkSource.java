package com.google.android.exoplayer.smoothstreaming;

import android.net.Uri;

import com.google.android.exoplayer.MediaFormat;
import com.google.android.exoplayer.TrackInfo;
import com.google.android.exoplayer.chunk.Chunk;
import com.google.android.exoplayer.chunk.ChunkOperationHolder;
import com.google.android.exoplayer.chunk.ChunkSource;
import com.google.android.exoplayer.chunk.ContainerMediaChunk;
import com.google.android.exoplayer.chunk.Format;
import com.google.android.exoplayer.chunk.FormatEvaluator;
import com.google.android.exoplayer.chunk.MediaChunk;
import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DataSpec;
import com.google.android.exoplayer.util.ManifestFetcher;
import com.google.android.exoplayer.util.MimeTypes;

import java.net.URI;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for ExoPlayer v1's SmoothStreamingChunkSource (ExoPlayer r1.x is not served): the
 * chunks of one stream element of the fetched manifest, each in the quality level the evaluator
 * picks among the given ones (in decreasing bitrate order), at the URL the element's template
 * makes of its bitrate and start time. The manifest is not refreshed, so a live stream's
 * latency is not used.
 */
public class SmoothStreamingChunkSource implements ChunkSource {

  private final SmoothStreamingManifest.StreamElement element;
  private final Format[] formats;
  private final DataSource dataSource;
  private final FormatEvaluator formatEvaluator;
  private final FormatEvaluator.Evaluation evaluation = new FormatEvaluator.Evaluation();
  private final TrackInfo trackInfo;

  public SmoothStreamingChunkSource(ManifestFetcher<SmoothStreamingManifest> manifestFetcher,
      int streamElementIndex, int[] trackIndices, DataSource dataSource,
      FormatEvaluator formatEvaluator, long liveEdgeLatencyMs) {
    SmoothStreamingManifest manifest = manifestFetcher.getManifest();
    element = streamElementIndex < 0 ? null : manifest.streamElements[streamElementIndex];
    int count = element == null ? 0
        : trackIndices == null ? element.tracks.length : trackIndices.length;
    formats = new Format[count];
    for (int i = 0; i < count; i++) {
      formats[i] = element.tracks[trackIndices == null ? i : trackIndices[i]].format;
    }
    Arrays.sort(formats, (a, b) -> b.bitrate - a.bitrate);
    this.dataSource = dataSource;
    this.formatEvaluator = formatEvaluator;
    trackInfo = new TrackInfo(count == 0 ? null : formats[0].mimeType, manifest.durationUs);
  }

  @Override
  public TrackInfo getTrackInfo() {
    return trackInfo;
  }

  @Override
  public void getMaxVideoDimensions(MediaFormat out) {}

  @Override
  public void enable() {
    formatEvaluator.enable();
  }

  @Override
  public void disable(List<? extends MediaChunk> queue) {
    formatEvaluator.disable();
  }

  @Override
  public void continueBuffering(long playbackPositionUs) {}

  /** The chunk after the last one queued, else the one at the seek or playback position. */
  @Override
  public void getChunkOperation(List<? extends MediaChunk> queue, long seekPositionUs,
      long playbackPositionUs, ChunkOperationHolder out) {
    out.chunk = null;
    int chunkCount = element == null ? 0 : element.chunkTimes.length - 1;
    if (formats.length == 0 || chunkCount == 0) {
      return;
    }
    evaluation.queueSize = queue.size();
    formatEvaluator.evaluate(queue, playbackPositionUs, formats, evaluation);
    out.queueSize = evaluation.queueSize;
    int index = 0;
    if (!queue.isEmpty()) {
      MediaChunk last = queue.get(queue.size() - 1);
      if (last.isLastChunk) {
        return;
      }
      index = last.chunkIndex + 1;
    } else {
      long positionUs = seekPositionUs != -1 ? seekPositionUs : playbackPositionUs;
      while (index + 1 < chunkCount && element.getTimeUs(index + 1) <= positionUs) {
        index++;
      }
    }
    Format format = evaluation.format;
    String path = element.url.replace("{bitrate}", Integer.toString(format.bitrate))
        .replace("{Bitrate}", Integer.toString(format.bitrate))
        .replace("{start time}", Long.toString(element.chunkTimes[index]))
        .replace("{start_time}", Long.toString(element.chunkTimes[index]));
    Uri uri = Uri.parse(URI.create(element.baseUri).resolve(path).toString());
    // Built with no codec initialization data, where ExoPlayer's source passes on the data taken
    // from the manifest's CodecPrivateData.
    MediaFormat mediaFormat = MimeTypes.isVideo(format.mimeType)
        ? MediaFormat.createVideoFormat(format.mimeType, trackInfo.durationUs, format.width,
            format.height, format.frameRate)
        : MediaFormat.createAudioFormat(format.mimeType, trackInfo.durationUs,
            format.numChannels, format.audioSamplingRate, null);
    out.chunk = new ContainerMediaChunk(dataSource, new DataSpec(uri, 0, -1, null),
        evaluation.trigger, format, element.getTimeUs(index), element.getTimeUs(index + 1), index,
        index == chunkCount - 1, mediaFormat);
  }

  @Override
  public void maybeThrowError() {}

  @Override
  public void onChunkLoadCompleted(Chunk chunk) {}

  @Override
  public void onChunkLoadError(Chunk chunk, Exception e) {}
}
