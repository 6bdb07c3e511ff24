package com.google.android.exoplayer.chunk;

import android.os.Handler;
import android.os.SystemClock;

import com.google.android.exoplayer.LoadControl;
import com.google.android.exoplayer.MediaFormat;
import com.google.android.exoplayer.MediaFormatHolder;
import com.google.android.exoplayer.SampleHolder;
import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.TrackInfo;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.adaptive.TreeTrackOutput;
import com.google.android.exoplayer.upstream.Loader;

import java.io.IOException;
import java.util.LinkedList;

/**
 * Stand-in for ExoPlayer v1's ChunkSampleSource (ExoPlayer r1.x is not served): loads, one at a
 * time, the chunks its chunk source picks for the playback position and the queue, through the
 * chunk's data source, while the load control lets it, and retries a failed load after a growing
 * delay before it throws the error. Chunks write their samples into a TreeTrackOutput. As no
 * decoder holds samples back, a chunk after the first one read is handed on once playback is
 * near its start, and the end of the stream once playback reaches the end of the last chunk.
 * Load events and format changes go to the listener on its handler; the fork's
 * disableVideoChunkCallbackListenerMs is kept by nothing.
 */
public class ChunkSampleSource implements SampleSource, SampleSource.SampleSourceReader,
    Loader.Callback {

  public interface EventListener extends BaseChunkSampleSourceEventListener {
  }

  private static final int DEFAULT_MIN_LOADABLE_RETRY_COUNT = 3;
  private static final long NO_RESET_PENDING = -1;
  private static final long NOTHING_READ_YET = Long.MIN_VALUE;
  private static final long READ_AHEAD_US = 400000;

  private final ChunkSource chunkSource;
  private final LoadControl loadControl;
  private final int bufferSizeContribution;
  private final Handler eventHandler;
  private final EventListener eventListener;
  private final int eventSourceId;
  private final int minLoadableRetryCount;
  private final TreeTrackOutput sampleQueue;
  private final ChunkOperationHolder currentLoadableHolder = new ChunkOperationHolder();
  /** The chunks loaded and not yet played past: the queue the chunk source sees. */
  private final LinkedList<BaseMediaChunk> mediaChunks = new LinkedList<>();
  private Loader loader;
  private boolean enabled;
  private long downstreamPositionUs;
  private long pendingResetPositionUs = NO_RESET_PENDING;
  private long readEndUs = NOTHING_READ_YET;
  private boolean loadingFinished;
  private boolean pendingDiscontinuity;
  private Format downstreamFormat;
  private MediaFormat downstreamMediaFormat;
  private IOException currentLoadableException;
  private int currentLoadableExceptionCount;
  private long currentLoadableExceptionTimestamp;
  private long currentLoadStartTimeMs;

  public ChunkSampleSource(ChunkSource chunkSource, LoadControl loadControl,
      int bufferSizeContribution) {
    this(chunkSource, loadControl, bufferSizeContribution, null, null, 0,
        DEFAULT_MIN_LOADABLE_RETRY_COUNT, 0);
  }

  public ChunkSampleSource(ChunkSource chunkSource, LoadControl loadControl,
      int bufferSizeContribution, Handler eventHandler, EventListener eventListener,
      int eventSourceId, int minLoadableRetryCount, int disableVideoChunkCallbackListenerMs) {
    this.chunkSource = chunkSource;
    this.loadControl = loadControl;
    this.bufferSizeContribution = bufferSizeContribution;
    this.eventHandler = eventHandler;
    this.eventListener = eventListener;
    this.eventSourceId = eventSourceId;
    this.minLoadableRetryCount = minLoadableRetryCount;
    sampleQueue = new TreeTrackOutput(loadControl.getAllocator());
  }

  @Override
  public SampleSourceReader register() {
    return this;
  }

  @Override
  public boolean prepare(long positionUs) {
    if (loader == null) {
      loader = new Loader("Loader:" + chunkSource.getTrackInfo().mimeType);
    }
    return true;
  }

  @Override
  public int getTrackCount() {
    return 1;
  }

  @Override
  public TrackInfo getTrackInfo(int track) {
    return chunkSource.getTrackInfo();
  }

  @Override
  public void enable(int track, long positionUs) {
    enabled = true;
    chunkSource.enable();
    loadControl.register(this, bufferSizeContribution);
    downstreamFormat = null;
    downstreamMediaFormat = null;
    downstreamPositionUs = positionUs;
    readEndUs = NOTHING_READ_YET;
    pendingDiscontinuity = false;
    restartFrom(positionUs);
  }

  @Override
  public void disable(int track) {
    enabled = false;
    try {
      chunkSource.disable(mediaChunks);
    } finally {
      loadControl.unregister(this);
      if (loader.isLoading()) {
        loader.cancelLoading();
      } else {
        clearQueue();
        clearCurrentLoadable();
        loadControl.trimAllocator();
      }
    }
  }

  @Override
  public boolean continueBuffering(int track, long positionUs) {
    downstreamPositionUs = positionUs;
    chunkSource.continueBuffering(positionUs);
    updateLoadControl();
    // The last clause keeps buffering true while playback is short of the end of the last chunk
    // read, even when the queue is empty: position 3,900,000 against readEndUs 4,000,000 gives
    // true; ExoPlayer's ChunkSampleSource reports only loadingFinished or a non-empty queue.
    return loadingFinished || !sampleQueue.isEmpty() || positionUs < readEndUs;
  }

  @Override
  public int readData(int track, long positionUs, MediaFormatHolder formatHolder,
      SampleHolder sampleHolder, boolean onlyReadDiscontinuity) {
    downstreamPositionUs = positionUs;
    if (pendingDiscontinuity) {
      pendingDiscontinuity = false;
      return DISCONTINUITY_READ;
    } else if (onlyReadDiscontinuity || pendingResetPositionUs != NO_RESET_PENDING) {
      return NOTHING_READ;
    } else if (sampleQueue.isEmpty()) {
      return loadingFinished && positionUs >= readEndUs ? END_OF_STREAM : NOTHING_READ;
    }
    BaseMediaChunk chunk = sampleQueue.getMediaChunks().get(0);
    if (readEndUs != NOTHING_READ_YET && chunk.startTimeUs > positionUs + READ_AHEAD_US) {
      return NOTHING_READ;
    }
    if (!chunk.format.equals(downstreamFormat)) {
      notifyDownstreamFormatChanged(chunk.format, chunk.trigger, chunk.startTimeUs);
      downstreamFormat = chunk.format;
    }
    MediaFormat mediaFormat = chunk.getMediaFormat();
    if (!mediaFormat.equals(downstreamMediaFormat, true)) {
      chunkSource.getMaxVideoDimensions(mediaFormat);
      formatHolder.format = mediaFormat;
      formatHolder.drmInitData = chunk.getDrmInitData();
      downstreamMediaFormat = mediaFormat;
      return FORMAT_READ;
    }
    if (!sampleQueue.getSample(sampleHolder)) {
      return NOTHING_READ;
    }
    readEndUs = chunk.endTimeUs;
    while (mediaChunks.size() > 1 && mediaChunks.getFirst().chunkIndex < chunk.chunkIndex) {
      mediaChunks.removeFirst();
    }
    return SAMPLE_READ;
  }

  @Override
  public void maybeThrowError() throws IOException {
    if (currentLoadableException != null
        && currentLoadableExceptionCount > minLoadableRetryCount) {
      throw currentLoadableException;
    } else if (currentLoadableHolder.chunk == null) {
      chunkSource.maybeThrowError();
    }
  }

  @Override
  public void seekToUs(long positionUs) {
    long currentPositionUs = pendingResetPositionUs != NO_RESET_PENDING
        ? pendingResetPositionUs : downstreamPositionUs;
    downstreamPositionUs = positionUs;
    if (currentPositionUs == positionUs) {
      return;
    }
    readEndUs = NOTHING_READ_YET;
    pendingDiscontinuity = true;
    restartFrom(positionUs);
  }

  @Override
  public long getBufferedPositionUs() {
    if (pendingResetPositionUs != NO_RESET_PENDING) {
      return pendingResetPositionUs;
    } else if (loadingFinished) {
      return TrackRenderer.END_OF_TRACK_US;
    }
    // Gives the end time of the last committed chunk, or the playback position when no chunk is
    // queued; ExoPlayer's ChunkSampleSource gives the largest sample timestamp parsed so far,
    // which can fall inside the chunk still loading.
    return mediaChunks.isEmpty() ? downstreamPositionUs : mediaChunks.getLast().endTimeUs;
  }

  @Override
  public void release() {
    if (loader != null) {
      loader.release();
      loader = null;
    }
  }

  @Override
  public void onLoadCompleted(Loader.Loadable loadable) {
    long now = SystemClock.elapsedRealtime();
    Chunk chunk = (Chunk) loadable;
    chunkSource.onChunkLoadCompleted(chunk);
    if (chunk instanceof BaseMediaChunk) {
      BaseMediaChunk mediaChunk = (BaseMediaChunk) chunk;
      // A chunk joins mediaChunks only here, once it has loaded and been committed; ExoPlayer's
      // ChunkSampleSource adds it when its load starts, so in this stub getNextLoadPositionUs,
      // getBufferedPositionUs and the queue passed to the chunk source all leave out the chunk
      // still loading.
      if (sampleQueue.maybeCommitChunk()) {
        mediaChunks.add(mediaChunk);
      }
      loadingFinished = mediaChunk.isLastChunk;
      notifyLoadCompleted(chunk, mediaChunk.startTimeUs, mediaChunk.endTimeUs, now);
    } else {
      notifyLoadCompleted(chunk, -1, -1, now);
    }
    clearCurrentLoadable();
    updateLoadControl();
  }

  @Override
  public void onLoadCanceled(Loader.Loadable loadable) {
    Chunk chunk = (Chunk) loadable;
    if (eventHandler != null && eventListener != null) {
      eventHandler.post(() -> eventListener.onLoadCanceled(eventSourceId, chunk.bytesLoaded()));
    }
    clearQueue();
    clearCurrentLoadable();
    if (enabled) {
      updateLoadControl();
    } else {
      loadControl.trimAllocator();
    }
  }

  @Override
  public void onLoadError(Loader.Loadable loadable, IOException e) {
    currentLoadableException = e;
    currentLoadableExceptionCount++;
    currentLoadableExceptionTimestamp = SystemClock.elapsedRealtime();
    if (eventHandler != null && eventListener != null) {
      eventHandler.post(() -> eventListener.onLoadError(eventSourceId, e));
    }
    chunkSource.onChunkLoadError((Chunk) loadable, e);
    updateLoadControl();
  }

  /** Drops what is queued and loads from the position, once a running load is canceled. */
  private void restartFrom(long positionUs) {
    pendingResetPositionUs = positionUs;
    loadingFinished = false;
    if (loader.isLoading()) {
      loader.cancelLoading();
    } else {
      clearQueue();
      clearCurrentLoadable();
      updateLoadControl();
    }
  }

  /** Retries a failed chunk once its delay has passed, else starts the next chunk, if any. */
  private void updateLoadControl() {
    if (!enabled || loadingFinished) {
      return;
    }
    boolean backedOff = currentLoadableException != null;
    boolean loadMore = loadControl.update(this, downstreamPositionUs, getNextLoadPositionUs(),
        loader.isLoading() || backedOff);
    if (backedOff) {
      long delayMs = Math.min((currentLoadableExceptionCount - 1) * 1000L, 5000);
      if (SystemClock.elapsedRealtime() - currentLoadableExceptionTimestamp >= delayMs) {
        currentLoadableException = null;
        loader.startLoading(currentLoadableHolder.chunk, this);
      }
    } else if (!loader.isLoading() && loadMore) {
      currentLoadableHolder.queueSize = mediaChunks.size();
      chunkSource.getChunkOperation(mediaChunks,
          pendingResetPositionUs, downstreamPositionUs, currentLoadableHolder);
      maybeStartLoading();
    }
  }

  private long getNextLoadPositionUs() {
    if (pendingResetPositionUs != NO_RESET_PENDING) {
      return pendingResetPositionUs;
    } else if (mediaChunks.isEmpty()) {
      return downstreamPositionUs;
    }
    return mediaChunks.getLast().isLastChunk ? -1 : mediaChunks.getLast().endTimeUs;
  }

  private void maybeStartLoading() {
    Chunk chunk = currentLoadableHolder.chunk;
    if (chunk == null) {
      return;
    }
    currentLoadStartTimeMs = SystemClock.elapsedRealtime();
    long startTimeUs = -1;
    long endTimeUs = -1;
    if (chunk instanceof BaseMediaChunk) {
      BaseMediaChunk mediaChunk = (BaseMediaChunk) chunk;
      mediaChunk.init(sampleQueue);
      pendingResetPositionUs = NO_RESET_PENDING;
      startTimeUs = mediaChunk.startTimeUs;
      endTimeUs = mediaChunk.endTimeUs;
    }
    if (eventHandler != null && eventListener != null) {
      int startMs = (int) (startTimeUs / 1000);
      int endMs = (int) (endTimeUs / 1000);
      eventHandler.post(() -> eventListener.onLoadStarted(eventSourceId, chunk.dataSpec.length,
          chunk.type, chunk.trigger, chunk.format, startMs, endMs));
    }
    loader.startLoading(chunk, this);
  }

  private void clearQueue() {
    sampleQueue.clear();
    mediaChunks.clear();
  }

  private void clearCurrentLoadable() {
    currentLoadableHolder.chunk = null;
    currentLoadableException = null;
    currentLoadableExceptionCount = 0;
  }

  private void notifyLoadCompleted(Chunk chunk, long startTimeUs, long endTimeUs, long nowMs) {
    if (eventHandler != null && eventListener != null) {
      long bytesLoaded = chunk.bytesLoaded();
      long loadDurationMs = nowMs - currentLoadStartTimeMs;
      eventHandler.post(() -> eventListener.onLoadCompleted(eventSourceId, bytesLoaded,
          chunk.type, chunk.trigger, chunk.format, (int) (startTimeUs / 1000),
          (int) (endTimeUs / 1000), nowMs, loadDurationMs));
    }
  }

  private void notifyDownstreamFormatChanged(Format format, int trigger, long positionUs) {
    if (eventHandler != null && eventListener != null) {
      eventHandler.post(() -> eventListener.onDownstreamFormatChanged(eventSourceId, format,
          trigger, (int) (positionUs / 1000)));
    }
  }
}
