package com.google.android.exoplayer.dash;

import android.os.Handler;
import android.os.SystemClock;

import com.google.android.exoplayer.MediaFormat;
import com.google.android.exoplayer.TimeRange;
import com.google.android.exoplayer.TrackInfo;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.chunk.Chunk;
import com.google.android.exoplayer.chunk.ChunkExtractorWrapper;
import com.google.android.exoplayer.chunk.ChunkOperationHolder;
import com.google.android.exoplayer.chunk.ChunkSource;
import com.google.android.exoplayer.chunk.ContainerMediaChunk;
import com.google.android.exoplayer.chunk.Format;
import com.google.android.exoplayer.chunk.FormatEvaluator;
import com.google.android.exoplayer.chunk.InitializationChunk;
import com.google.android.exoplayer.chunk.MediaChunk;
import com.google.android.exoplayer.dash.mpd.AdaptationSet;
import com.google.android.exoplayer.dash.mpd.MediaPresentationDescription;
import com.google.android.exoplayer.dash.mpd.RangedUri;
import com.google.android.exoplayer.dash.mpd.Representation;
import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DataSpec;
import com.google.android.exoplayer.util.ManifestFetcher;
import com.google.android.exoplayer.util.MimeTypes;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Stand-in for the fork's DashChunkSource of ExoPlayer v1 (not served): the chunks of one
 * adaptation set of the first period. Each operation asks the evaluator for a format, except that
 * the one after an initialization chunk keeps that chunk's format unless forceFormatEvaluation
 * says otherwise; a representation whose media format is not known yet gets its initialization
 * chunk first, then media chunks of the segment getSegmentNumberToLoad picks; a chunk already
 * held for the same format and segment is kept. Queued chunks are never discarded. Formats are in
 * decreasing bandwidth order. A live stream loads the segments that are whole by now, starting
 * its live edge latency behind them.
 */
public class DashChunkSource implements ChunkSource {

  public interface EventListener {
  }

  /** What the source knows of one representation. */
  public static class RepresentationHolder {

    public final Representation representation;
    public final ChunkExtractorWrapper extractorWrapper = new ChunkExtractorWrapper();
    public DashSegmentIndex segmentIndex;
    /** Known once the representation's initialization data is loaded. */
    public MediaFormat format;
    public int segmentNumShift;

    public RepresentationHolder(Representation representation) {
      this.representation = representation;
      this.segmentIndex = representation.getIndex();
    }
  }

  protected final HashMap<String, RepresentationHolder> representationHolders = new HashMap<>();
  protected final Format[] formats;
  protected MediaPresentationDescription currentManifest;
  protected TimeRange seekRange;
  protected long[] seekRangeValues;
  protected boolean startAtLiveEdge;
  protected int lastAvailableSegmentNum;
  protected DataSource dataSource;
  protected boolean isParallellingMediaChunkEnabled;
  private final FormatEvaluator formatEvaluator;
  private long liveEdgeLatencyUs;
  private long elapsedRealtimeOffsetMs;
  private final FormatEvaluator.Evaluation evaluation = new FormatEvaluator.Evaluation();
  private final TrackInfo trackInfo;
  private boolean lastChunkWasInitialization;

  public DashChunkSource(MediaPresentationDescription manifest, int adaptationSetIndex,
      int[] representationIndices, DataSource dataSource, FormatEvaluator formatEvaluator) {
    this.currentManifest = manifest;
    this.dataSource = dataSource;
    this.formatEvaluator = formatEvaluator;
    AdaptationSet adaptationSet = manifest.periods.get(0).adaptationSets.get(adaptationSetIndex);
    int count = representationIndices == null
        ? adaptationSet.representations.size() : representationIndices.length;
    formats = new Format[count];
    for (int i = 0; i < count; i++) {
      Representation representation = adaptationSet.representations.get(
          representationIndices == null ? i : representationIndices[i]);
      formats[i] = representation.format;
      representationHolders.put(representation.format.id,
          new RepresentationHolder(representation));
    }
    Arrays.sort(formats, (a, b) -> b.bitrate - a.bitrate);
    long durationUs = manifest.duration < 0 ? TrackRenderer.UNKNOWN_TIME_US
        : manifest.duration * 1000;
    trackInfo = new TrackInfo(formats[0].mimeType, durationUs);
    seekRange = new TimeRange(0, Math.max(0, durationUs));
    lastAvailableSegmentNum = Integer.MAX_VALUE;
  }

  public DashChunkSource(ManifestFetcher<MediaPresentationDescription> manifestFetcher,
      int adaptationSetIndex, int[] representationIndices, DataSource dataSource,
      FormatEvaluator formatEvaluator, long liveEdgeLatencyMs, long elapsedRealtimeOffsetMs,
      Handler eventHandler, EventListener eventListener) {
    this(manifestFetcher.getManifest(), adaptationSetIndex, representationIndices, dataSource,
        formatEvaluator);
    startAtLiveEdge = true;
    this.liveEdgeLatencyUs = liveEdgeLatencyMs * 1000;
    this.elapsedRealtimeOffsetMs = elapsedRealtimeOffsetMs;
  }

  /** The holder of the representation whose format has this id, or null (a fork method). */
  public RepresentationHolder getRepresentationHolderByFormatId(String formatId) {
    return representationHolders.get(formatId);
  }

  public void setParallellingMediaChunk(boolean enabled) {
    isParallellingMediaChunkEnabled = enabled;
  }

  /** Whether to evaluate on every operation, not only when the queue has changed. */
  protected boolean forceFormatEvaluation() {
    return false;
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

  @Override
  public void getChunkOperation(List<? extends MediaChunk> queue, long seekPositionUs,
      long playbackPositionUs, ChunkOperationHolder out) {
    evaluation.queueSize = queue.size();
    if (evaluation.format == null || forceFormatEvaluation() || !lastChunkWasInitialization) {
      formatEvaluator.evaluate(queue, playbackPositionUs, formats, evaluation);
    }
    lastChunkWasInitialization = false;
    Format selectedFormat = evaluation.format;
    out.queueSize = evaluation.queueSize;
    Chunk previous = out.chunk;
    out.chunk = null;
    if (selectedFormat == null) {
      return;
    }
    RepresentationHolder holder = representationHolders.get(selectedFormat.id);
    Representation representation = holder.representation;
    if (holder.format == null || holder.segmentIndex == null) {
      RangedUri initUri = representation.getInitializationUri();
      RangedUri indexUri = holder.segmentIndex == null ? representation.getIndexUri() : null;
      if (initUri != null || indexUri != null) {
        out.chunk = newInitializationChunk(initUri, indexUri, representation,
            holder.extractorWrapper, dataSource, evaluation.trigger);
        lastChunkWasInitialization = true;
        return;
      }
      holder.format = mediaFormat(representation.format);
    }
    DashSegmentIndex index = holder.segmentIndex;
    boolean indexUnbounded = index.getLastSegmentNum() == Integer.MAX_VALUE;
    if (currentManifest.dynamic) {
      updateLiveWindow(index);
    }
    int segmentNum = getSegmentNumberToLoad(queue, playbackPositionUs, seekPositionUs, out, holder,
        index, indexUnbounded);
    if (segmentNum < 0 || segmentNum > index.getLastSegmentNum()
        || indexUnbounded && segmentNum > lastAvailableSegmentNum) {
      return;
    }
    if (previous instanceof MediaChunk && previous.format.equals(selectedFormat)
        && ((MediaChunk) previous).chunkIndex == segmentNum + holder.segmentNumShift) {
      out.chunk = previous;
      return;
    }
    RangedUri segmentUri = index.getSegmentUrl(segmentNum);
    long startTimeUs = index.getTimeUs(segmentNum);
    out.chunk = new ContainerMediaChunk(dataSource,
        new DataSpec(segmentUri.getUri(), segmentUri.start, segmentUri.length, null),
        evaluation.trigger, representation.format, startTimeUs,
        startTimeUs + index.getDurationUs(segmentNum), segmentNum + holder.segmentNumShift,
        segmentNum == index.getLastSegmentNum(), holder.format);
  }

  /**
   * The segment to load next, or -1 for none; a seek position of -1 means no seek. A live stream
   * starts at the end of its seek range, and a seek into it is kept within that range.
   */
  protected int getSegmentNumberToLoad(List<? extends MediaChunk> queue, long playbackPositionUs,
      long seekPositionUs, ChunkOperationHolder out, RepresentationHolder representationHolder,
      DashSegmentIndex segmentIndex, boolean indexUnbounded) {
    if (out.queueSize < queue.size()) {
      return queue.get(out.queueSize).chunkIndex - representationHolder.segmentNumShift;
    } else if (!queue.isEmpty()) {
      MediaChunk last = queue.get(queue.size() - 1);
      return last.isLastChunk ? -1 : last.chunkIndex + 1 - representationHolder.segmentNumShift;
    }
    long positionUs = seekPositionUs != -1 ? seekPositionUs : playbackPositionUs;
    if (currentManifest.dynamic) {
      seekRangeValues = seekRange.getCurrentBoundsUs(seekRangeValues);
      positionUs = startAtLiveEdge ? seekRangeValues[1]
          : Math.max(seekRangeValues[0], Math.min(positionUs, seekRangeValues[1]));
      startAtLiveEdge = false;
    }
    int segmentNum = segmentIndex.getSegmentNum(positionUs);
    return indexUnbounded ? Math.min(segmentNum, lastAvailableSegmentNum) : segmentNum;
  }

  /**
   * The segments of a live stream that are whole by now, on the server's clock where the offset
   * to it is known, and the seek range, which ends the live edge latency before them.
   */
  private void updateLiveWindow(DashSegmentIndex index) {
    long nowMs = elapsedRealtimeOffsetMs != 0
        ? SystemClock.elapsedRealtime() + elapsedRealtimeOffsetMs : System.currentTimeMillis();
    long liveEdgeUs = (nowMs - currentManifest.availabilityStartTime
        - currentManifest.periods.get(0).startMs) * 1000;
    lastAvailableSegmentNum = index.getSegmentNum(liveEdgeUs) - 1;
    long startUs = index.getTimeUs(index.getFirstSegmentNum());
    seekRange = new TimeRange(startUs, Math.max(startUs, liveEdgeUs - liveEdgeLatencyUs));
  }

  protected Chunk newInitializationChunk(RangedUri initializationUri, RangedUri indexUri,
      Representation representation, ChunkExtractorWrapper extractor, DataSource dataSource,
      int trigger) {
    RangedUri uri = initializationUri != null ? initializationUri : indexUri;
    if (initializationUri != null && indexUri != null) {
      RangedUri merged = initializationUri.attemptMerge(indexUri);
      uri = merged != null ? merged : initializationUri;
    }
    return new InitializationChunk(dataSource,
        new DataSpec(uri.getUri(), uri.start, uri.length, null), trigger, representation.format);
  }

  @Override
  public void maybeThrowError() throws IOException {}

  /** A loaded initialization chunk makes its representation's media format known. */
  @Override
  public void onChunkLoadCompleted(Chunk chunk) {
    if (chunk instanceof InitializationChunk) {
      RepresentationHolder holder = representationHolders.get(chunk.format.id);
      if (holder != null) {
        holder.format = mediaFormat(chunk.format);
      }
    }
  }

  @Override
  public void onChunkLoadError(Chunk chunk, Exception e) {}

  private MediaFormat mediaFormat(Format format) {
    long durationUs = trackInfo.durationUs;
    return MimeTypes.isVideo(format.mimeType)
        ? MediaFormat.createVideoFormat(format.mimeType, durationUs, format.width, format.height,
            format.frameRate)
        : MediaFormat.createAudioFormat(format.mimeType, durationUs, format.numChannels,
            format.audioSamplingRate, null);
  }
}
