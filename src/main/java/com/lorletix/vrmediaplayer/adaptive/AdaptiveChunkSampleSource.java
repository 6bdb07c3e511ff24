/*
 * Loads a single adaptive track chunk by chunk and hands its samples to a renderer. A chunk source
 * picks each chunk, and the samples are written into a shared TreeTrackOutput, from whose head
 * readData reads. Calls must follow register, prepare, enable, then
 * continueBuffering/readData/seekToUs, then disable and release, and each method asserts the state
 * it needs. updateLoadControl runs from continueBuffering, restarts and the loader callbacks: it
 * asks the chunk source for the next chunk, starts the Loader and retries after errors with a
 * back-off. When enabled, it also loads a second chunk in parallel, preheats the CDN for the
 * coming chunk and prefetches init chunks. The two operation holders, the reset position and the
 * lock flags are the state that these paths share.
 */
package com.lorletix.vrmediaplayer.adaptive;

import android.os.Handler;
import android.os.SystemClock;

import com.google.android.exoplayer.C;
import com.google.android.exoplayer.LoadControl;
import com.google.android.exoplayer.MediaFormat;
import com.google.android.exoplayer.MediaFormatHolder;
import com.google.android.exoplayer.SampleHolder;
import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.TrackInfo;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.adaptive.TreeTrackOutput;
import com.google.android.exoplayer.chunk.BaseChunkSampleSourceEventListener;
import com.google.android.exoplayer.chunk.BaseMediaChunk;
import com.google.android.exoplayer.chunk.Chunk;
import com.google.android.exoplayer.chunk.ChunkOperationHolder;
import com.google.android.exoplayer.chunk.ContainerMediaChunk;
import com.google.android.exoplayer.chunk.Format;
import com.google.android.exoplayer.chunk.InitializationChunk;
import com.google.android.exoplayer.chunk.MediaChunk;
import com.google.android.exoplayer.upstream.Loader;
import com.google.android.exoplayer.util.Assertions;
import com.lorletix.vrmediaplayer.VrLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A {@link SampleSource} that loads media in {@link Chunk}s, which are themselves obtained from an
 * {@link AdaptiveDashChunkSource}.
 */
public class AdaptiveChunkSampleSource implements SampleSource, SampleSource.SampleSourceReader, Loader.Callback {

    /**
     * Interface definition for a callback to be notified of {@link AdaptiveChunkSampleSource}
     * events.
     */
    public interface EventListener extends BaseChunkSampleSourceEventListener {
    }

    private static final String TAG = "AdaptiveChunkSampleSource";
    private static final String PREHEAT_TAG = "ChunkPreheating";
    private static final String PARALLELCHUNKS_TAG = "ParallelChunksFetching";
    public static final int DEFAULT_MIN_LOADABLE_RETRY_COUNT = 3;
    // A chunk other than the first one is not read until playback is within this duration of
    // its start time.
    public static final int MIN_TIME_BEFORE_READING_NEXT_CHUNK_US = 400 * 1000;

    // The interval we deem appropriate to wait before initiating another CDN preheating request.
    public static final int PREHEATING_INTERVAL_MS = 199;
    /**
     * Sentinel for pendingResetPositionUs meaning no restart is pending; isPendingReset compares
     * against it.
     */
    private static final int NO_RESET_PENDING = -1;
    /**
     * register moves IDLE to INITIALIZED, prepare moves it to PREPARED, enable to ENABLED, disable
     * back to PREPARED and release back to IDLE.
     */
    private static final int STATE_IDLE = 0;
    private static final int STATE_INITIALIZED = 1;
    private static final int STATE_PREPARED = 2;
    private static final int STATE_ENABLED = 3;
    /**
     * Position that loading must restart from after enable or a seek outside the buffer. It is
     * cleared once a media chunk starts loading. While it is set, readData returns nothing and
     * getBufferedPositionUs reports this position.
     */
    private long pendingResetPositionUs;
    private final Handler eventHandler;
    private final EventListener eventListener;
    private final int eventSourceId;
    private final LoadControl loadControl;
    private final int bufferSizeContribution;
    private final AdaptiveViewportEvaluator adaptiveViewportEvaluator;
    private final ChunkOperationHolder currentLoadableHolder;  // holds the chunk currently being loaded
    /**
     * Holds a second chunk that is fetched alongside the current one when parallel fetching is on.
     * updateLoadControl may promote it into currentLoadableHolder once the current load ends.
     */
    private final ChunkOperationHolder nextLoadableHolder;
    private Loader loader;
    /**
     * Receives the samples of every loaded media chunk and keeps the list of those chunks, which
     * getMediaChunks returns for chunk selection and readData.
     */
    private final TreeTrackOutput sampleQueue;
    /**
     * Set by onLoadError, together with a count and a timestamp. While the exception is set,
     * updateLoadControl treats loading as backed off. maybeThrowError rethrows it once the count
     * exceeds minLoadableRetryCount. clearCurrentLoadableException resets the exception and the
     * count.
     */
    private IOException currentLoadableException;
    private int currentLoadableExceptionCount;
    private long currentLoadableExceptionTimestamp;
    /**
     * Used to compute the load duration in onLoadCompleted. It is copied from
     * parallelLoadStartTimeMs when the next chunk is promoted to current.
     */
    private long currentLoadStartTimeMs;
    private final int minLoadableRetryCount;
    private long lastPerformedPreheating;
    /**
     * Last format and media format reported downstream. enable resets both so that the first
     * readData after enabling reports them again.
     */
    private Format downstreamFormat;
    private MediaFormat downstreamMediaFormat;
    /**
     * Time of the last chunk-selection pass. While a chunk is held, a new selection waits for the
     * evaluator's evaluation period to pass.
     */
    private long lastPerformedBufferOperation;
    private long downstreamPositionUs;
    private long parallelLoadStartTimeMs;
    /**
     * Samples with timestamps before this position are flagged decode-only in readData.
     */
    private long lastSeekPositionUs;
    private boolean lastChunkAdded = false;
    /**
     * Set when readData reaches the last chunk. It makes updateLoadControl return at once and
     * getBufferedPositionUs report end of track. restartFrom clears it.
     */
    private boolean loadingFinished;
    /**
     * Set when readData cancels a stale load, so that onLoadCanceled only drops that load instead
     * of restarting from the reset position. maybeStartLoading clears it.
     */
    private boolean loadingInterrupted = false;
    private boolean pendingDiscontinuity;
    /**
     * Set when updateLoadControl fills nextLoadableHolder; maybeStartNextLoading clears it once
     * that chunk's load starts.
     */
    private boolean nextParallelLoader; // There is a chunk to parallel loading

    /**
     * With parallel fetching on, updateLoadControl selects no new chunk while either lock is set.
     * clearCurrentLoadable and clearNextLoadable release them as the cancelled loads are reported.
     */
    private boolean lockNextLoader; // Lock the next loader to pause its parallel loading thread
    private boolean lockLoader; // Lock to pause a thread

    private final AdaptiveDashChunkSource chunkSource;

    private int state;

    /**
     * Must be set before any media chunk load completes, is cancelled or fails, because those
     * callbacks call it.
     */
    private LoadTimeAccuracyMeter loadTimeAccuracyMeter;

    private boolean initChunkPrefetching = false;
    private boolean preheatingCdnEnabled = false;
    /**
     * Maps getChunkKey of an init chunk to true when maybePrefetchInitChunks fetches it alongside
     * other loads, and to false when it is loaded as the current chunk.
     */
    private Map<String, Boolean> initChunksFetched =
            new ConcurrentHashMap<String, Boolean>();
    /**
     * Filled from chunkSource.getAllInitChunks on the first prefetch pass, then polled as free
     * loader threads appear.
     */
    private Queue<Chunk> initChunksToFetch;
    /**
     * Keys of the form "chunkIndex#formatId", so that each chunk in each format is preheated at
     * most once.
     */
    private Set<String> preheatedChunks = new HashSet<String>();

    private boolean parallellingMediaChunkEnabled = false;

    /**
     * Creates both operation holders and the sample queue on the load control's allocator; the
     * source starts idle with no reset pending.
     */
    public AdaptiveChunkSampleSource(AdaptiveDashChunkSource chunkSource,
            LoadControl loadControl, int bufferSizeContribution,
            Handler eventHandler, EventListener eventListener, int eventSourceId,
            int minLoadableRetryCount,
            AdaptiveViewportEvaluator adaptiveViewportEvaluator) {
        this.chunkSource = chunkSource;
        this.loadControl = loadControl;
        this.bufferSizeContribution = bufferSizeContribution;
        this.eventHandler = eventHandler;
        this.eventListener = eventListener;
        this.eventSourceId = eventSourceId;
        this.minLoadableRetryCount = minLoadableRetryCount;
        this.adaptiveViewportEvaluator = adaptiveViewportEvaluator;
        currentLoadableHolder = new ChunkOperationHolder();
        sampleQueue = new TreeTrackOutput(loadControl.getAllocator());
        pendingResetPositionUs = NO_RESET_PENDING;
        state = STATE_IDLE;
        lastPerformedPreheating = 0;
        nextLoadableHolder = new ChunkOperationHolder();
        nextParallelLoader = false;
        lockLoader = false;
        lockNextLoader = false;
    }

    /**
     * This setter and those below return this so they can be chained; they only store options that
     * later loading passes read.
     */
    public AdaptiveChunkSampleSource setLoadTimeAccuracyMeter(
            LoadTimeAccuracyMeter loadTimeAccuracyMeter) {
        this.loadTimeAccuracyMeter = loadTimeAccuracyMeter;
        return this;
    }

    public AdaptiveChunkSampleSource setEnableInitChunkPrefetching(boolean enable) {
        initChunkPrefetching = enable;
        return this;
    }

    public AdaptiveChunkSampleSource setCdnPreheatingEnabled(boolean enabled) {
        preheatingCdnEnabled = enabled;
        return this;
    }

    /**
     * Passed straight to the sample queue, which decides whether reads may enter the sample group
     * that is still being written.
     */
    public AdaptiveChunkSampleSource setCanReadWritingGroup(boolean enable) {
        sampleQueue.setCanReadWritingGroup(enable);
        return this;
    }

    public AdaptiveChunkSampleSource setParallellingMediaChunkEnabled(boolean enabled) {
        parallellingMediaChunkEnabled = enabled;
        return this;
    }

    // SampleSource implementation.

    @Override
    public SampleSourceReader register() {
        Assertions.checkState(state == STATE_IDLE);
        state = STATE_INITIALIZED;
        return this;
    }

    @Override
    public boolean prepare(long positionUs) {
        // May be called again once prepared. The loader is created only the first time and is
        // named after the track's MIME type. The method always returns true, since no preparation
        // work is needed.
        Assertions.checkState(state == STATE_INITIALIZED || state == STATE_PREPARED);
        if (state != STATE_PREPARED) {
            loader = new Loader("Loader:" + chunkSource.getTrackInfo().mimeType);
            state = STATE_PREPARED;
        }
        return true;
    }

    @Override
    public int getTrackCount() {
        Assertions.checkState(state == STATE_PREPARED || state == STATE_ENABLED);
        // Exactly one track, index 0, which every track-taking method asserts.
        return 1;
    }

    @Override
    public TrackInfo getTrackInfo(int track) {
        Assertions.checkState(state == STATE_PREPARED || state == STATE_ENABLED);
        Assertions.checkState(track == 0);
        return chunkSource.getTrackInfo();
    }

    /**
     * Clears the reported formats so the first read reports them again, and registers with the
     * load control. It then restarts loading from positionUs through restartFrom.
     */
    @Override
    public void enable(int track, long positionUs) {
        Assertions.checkState(state == STATE_PREPARED);
        Assertions.checkState(track == 0);
        state = STATE_ENABLED;
        chunkSource.enable();
        loadControl.register(this, bufferSizeContribution);
        downstreamFormat = null;
        downstreamMediaFormat = null;
        downstreamPositionUs = positionUs;
        lastSeekPositionUs = positionUs;
        lastPerformedPreheating = 0;
        pendingDiscontinuity = false;
        restartFrom(positionUs);
    }

    /**
     * The chunk source is disabled inside try so that the load control is still unregistered if
     * that call throws. Because state is already PREPARED, any cancelled load takes the cleanup
     * branch of onLoadCanceled.
     */
    @Override
    public void disable(int track) {
        Assertions.checkState(state == STATE_ENABLED);
        Assertions.checkState(track == 0);
        state = STATE_PREPARED;
        try {
            this.chunkSource.disable(getMediaChunks());
        } finally {
            loadControl.unregister(this);
            if (parallellingMediaChunkEnabled) {
                // The locks stop updateLoadControl from queuing new chunks until both cancelled
                // loads have been reported and their holders cleared.
                lockLoader = true; // Block further chunks from being loaded in parallel
                lockNextLoader = true;
                if (loader.isLoading() || loader.isNextLoading()) {
                    cancelOrClearCurrentLoadable();
                    cancelOrClearNextLoadable(ContainerMediaChunk.LoadState.CANCEL);
                } else {
                    // Various cleanup
                    sampleQueue.clear();
                    clearCurrentLoadable();
                    clearNextLoadable();
                    loadControl.trimAllocator();
                }

            } else {
                if (loader.isLoading()) {
                    // Select a new currentLoadableHolder.chunk on the next call to continueBuffering.
                    loader.cancelLoading();
                } else {
                    sampleQueue.clear();
                    clearCurrentLoadable();
                    loadControl.trimAllocator();
                }
            }
        }
    }

    // SampleSourceReader implementation.

    @Override
    public boolean continueBuffering(int track, long positionUs) {
        Assertions.checkState(state == STATE_ENABLED);
        Assertions.checkState(track == 0);
        // Returns true once loading has finished or at least one sample is buffered.
        downstreamPositionUs = positionUs;
        chunkSource.continueBuffering(positionUs);
        updateLoadControl();
        return loadingFinished || !sampleQueue.isEmpty();
    }

    @Override
    public int readData(int track, long positionUs, MediaFormatHolder formatHolder,
            SampleHolder sampleHolder, boolean onlyReadDiscontinuity) {
        Assertions.checkState(state == STATE_ENABLED);
        Assertions.checkState(track == 0);
        downstreamPositionUs = positionUs;

        // The discontinuity set by seekToUs is reported before anything else, even when only
        // discontinuities are requested.
        if (pendingDiscontinuity) {
            pendingDiscontinuity = false;
            return SampleSource.DISCONTINUITY_READ;
        }

        if (onlyReadDiscontinuity) {
            return SampleSource.NOTHING_READ;
        }
        // Samples held during a pending reset belong to the old position, so nothing is read until
        // loading restarts.
        if (isPendingReset()) {
            return NOTHING_READ;
        }

        if (sampleQueue.isEmpty()) {
            return loadingFinished ? SampleSource.END_OF_STREAM : SampleSource.NOTHING_READ;
        }

        // The chunk at the head of the queue, which owns the samples that are read next.
        BaseMediaChunk currentChunk = getMediaChunks().get(0);

        // Holds back chunks after the first until playback nears them. With positionUs at 10 s and
        // a chunk starting at 10.5 s, 10.5 > 10.4 returns NOTHING_READ; at 10.1 s the read
        // proceeds. Chunk index 0 is never held back.
        if (currentChunk.chunkIndex > 0 && currentChunk.startTimeUs > (positionUs + MIN_TIME_BEFORE_READING_NEXT_CHUNK_US)) {
            return SampleSource.NOTHING_READ;
        }
        // If the sample queue refuses to lock the group being read, nothing is read on this call.
        if (!sampleQueue.lockReadingGroup()) {
            VrLog.d(TAG, "Failed to lock reading group");
            return SampleSource.NOTHING_READ;
        }

        // Interrupt current chunk loading if start loading new one
        if (currentLoadableHolder.chunk != null
                && currentLoadableHolder.chunk instanceof MediaChunk && loader.isLoading()) {
            MediaChunk currentLoadableChunk = (MediaChunk) currentLoadableHolder.chunk;
            if (currentLoadableChunk != currentChunk
                    && currentLoadableChunk.chunkIndex <= currentChunk.chunkIndex) {
                // Current loadable has "lower" chunkIndex. Need to interrupt it
                VrLog.d(TAG, "Interrupting current loadable chunk #" + currentLoadableChunk.chunkIndex);
                loadingInterrupted = true;
                loader.cancelLoading();

                currentLoadableHolder.chunk = null;
            }
        }
        // Announces a format change once per change, timed at the start of the chunk being read.
        if (downstreamFormat == null || !downstreamFormat.equals(currentChunk.format)) {
            notifyDownstreamFormatChanged(currentChunk.format, currentChunk.trigger,
                    currentChunk.startTimeUs);
            downstreamFormat = currentChunk.format;
        }

        // A new final media format is returned as FORMAT_READ in place of a sample; the same
        // chunk's samples are read on the next call.
        if (currentChunk.isMediaFormatFinal) {
            MediaFormat mediaFormat = currentChunk.getMediaFormat();
            if (!mediaFormat.equals(downstreamMediaFormat, true)) {
                chunkSource.getMaxVideoDimensions(mediaFormat);
                formatHolder.format = mediaFormat;
                formatHolder.drmInitData = currentChunk.getDrmInitData();
                downstreamMediaFormat = mediaFormat;
                return SampleSource.FORMAT_READ;
            }
        }

        // Reaching the last chunk marks loading finished while its samples are still being read,
        // which stops further loading passes.
        if (currentChunk.isLastChunk) {
            loadingFinished = true;
        }

        // Samples before the seek target are decoded but flagged not to be shown. For example,
        // after a seek to 12 s whose keyframe is at 10 s, samples from 10 s to 12 s get
        // C.SAMPLE_FLAG_DECODE_ONLY.
        if (sampleQueue.getSample(sampleHolder)) {
            boolean decodeOnly = sampleHolder.timeUs < lastSeekPositionUs;
            sampleHolder.flags |= decodeOnly ? C.SAMPLE_FLAG_DECODE_ONLY : 0;
            onSampleRead(currentChunk, sampleHolder);
            return SampleSource.SAMPLE_READ;
        } else {
            return SampleSource.NOTHING_READ;
        }
    }

    @Override
    public void maybeThrowError() throws IOException {
        // Rethrows only after more than minLoadableRetryCount consecutive errors; with a limit of
        // 3, the fourth error is thrown. When no chunk is held, the chunk source's own error is
        // checked.
        if (currentLoadableException != null
                && currentLoadableExceptionCount > minLoadableRetryCount) {
            throw currentLoadableException;
        } else if (currentLoadableHolder.chunk == null) {
            chunkSource.maybeThrowError();
        }
    }

    @Override
    public void seekToUs(long positionUs) {
        Assertions.checkState(state == STATE_ENABLED);

        // Compares against the pending reset target, if there is one, so that seeking twice to the
        // same target does nothing the second time.
        long currentPositionUs = isPendingReset() ? pendingResetPositionUs : downstreamPositionUs;
        downstreamPositionUs = positionUs;
        lastSeekPositionUs = positionUs;
        if (currentPositionUs == positionUs) {
            // Nothing to do.
            return;
        }

        // Try and seek within the sample queue.
        boolean seekInsideBuffer = !isPendingReset() && sampleQueue.skipToKeyframeBefore(positionUs);

        // If we failed to seek within the sample queue, we need to restart.
        if (!seekInsideBuffer) {
            // Blocks new chunk selection until the cancelled parallel loads have reported back.
            if (parallellingMediaChunkEnabled) {
                lockLoader = true;
                lockNextLoader = true;
            }
            restartFrom(positionUs);
        }
        // Every seek that changes position, whether inside the buffer or by restart, makes the
        // next readData return a discontinuity.
        pendingDiscontinuity = true;
    }

    @Override
    public long getBufferedPositionUs() {
        Assertions.checkState(state == STATE_ENABLED);
        if (isPendingReset()) {
            return pendingResetPositionUs;
        } else if (loadingFinished) {
            return TrackRenderer.END_OF_TRACK_US;
        } else {
            // Long.MIN_VALUE means nothing has been parsed yet, so the playback position is
            // reported.
            long largestParsedTimestampUs = sampleQueue.getLargestParsedTimestampUs();
            return largestParsedTimestampUs == Long.MIN_VALUE ? downstreamPositionUs
                    : largestParsedTimestampUs;
        }
    }

    @Override
    public void release() {
        // Requires the track to be disabled. With parallel fetching on, the next chunk is marked
        // CANCEL before the loader is released.
        Assertions.checkState(state != STATE_ENABLED);
        if (loader != null) {
            if (parallellingMediaChunkEnabled) {
                setNextChunkLoadState(ContainerMediaChunk.LoadState.CANCEL);
            }
            loader.release();
            loader = null;
        }
        state = STATE_IDLE;
    }

    // Loader.Callback implementation.

    @Override
    public void onLoadCompleted(Loader.Loadable loadable) {
        // The load duration is measured from the start time recorded when this chunk became the
        // current load.
        long now = SystemClock.elapsedRealtime();
        long loadDurationMs = now - currentLoadStartTimeMs;
        Chunk currentLoadable = (Chunk) loadable;
        chunkSource.onChunkLoadCompleted(currentLoadable);

        // Init chunks prefetched in parallel are not tracked by the current loadable holder.
        if (initChunkPrefetching && currentLoadable instanceof InitializationChunk) {
            Boolean parallelChunkFetching =
                    initChunksFetched.get(getChunkKey(currentLoadable));
            if (parallelChunkFetching != null && parallelChunkFetching) {
                return;
            }
        }
        // Only checked when Java assertions are enabled.
        assert ifLoadableMatchesHolder(loadable, currentLoadableHolder);
        if (isMediaChunk(currentLoadable)) {
            MediaChunk mediaChunk = (MediaChunk) currentLoadable;
            loadTimeAccuracyMeter.onMediaChunkLoadComplete(mediaChunk.chunkIndex, mediaChunk.format.id);
            // The log shows how far ahead of playback the chunk was committed. For example, a
            // chunk starting at 20 s committed while playback is at 18 s logs 2.0 seconds.
            if (sampleQueue.maybeCommitChunk()) {
                VrLog.d(TAG, "Chunk #" + mediaChunk.chunkIndex + " committed into buffer " +
                        ((mediaChunk.startTimeUs - downstreamPositionUs) / 1E6) +
                        " seconds before its scheduled playout time in format: " + mediaChunk.format.id);
            }
            notifyLoadCompleted(currentLoadable.bytesLoaded(), mediaChunk.type, mediaChunk.trigger,
                    mediaChunk.format, mediaChunk.startTimeUs, mediaChunk.endTimeUs, now, loadDurationMs);
        } else {
            notifyLoadCompleted(currentLoadable.bytesLoaded(), currentLoadable.type,
                    currentLoadable.trigger, currentLoadable.format, -1, -1, now, loadDurationMs);
        }
        // Freeing the holder lets updateLoadControl select and start the next chunk right away.
        clearCurrentLoadable();
        updateLoadControl();
    }

    @Override
    public void onLoadCanceled(Loader.Loadable loadable) {
        Chunk currentLoadable = (Chunk) loadable;
        VrLog.e(TAG, "onLoadCanceled " + currentLoadable.format.id);
        // A prefetched init chunk's key is removed here, unlike on completion, so it can be
        // requested again; its cancellation affects nothing else.
        if (initChunkPrefetching && currentLoadable instanceof InitializationChunk) {
            Boolean parallelChunkFetching =
                    initChunksFetched.remove(getChunkKey(currentLoadable));
            if (parallelChunkFetching != null && parallelChunkFetching) {
                return;
            }
        }
        // A next chunk cancelled with CANCELSILENTLY, because updateLoadControl or
        // resumeFromBackOff replaced it, is simply dropped. Any other cancellation goes through
        // the full path below.
        if (parallellingMediaChunkEnabled && ifLoadableMatchesHolder(loadable, nextLoadableHolder) &&
                ((ContainerMediaChunk) loadable).getLoadState() == ContainerMediaChunk.LoadState.CANCELSILENTLY) {
            clearNextLoadable();
        } else {

            if (isMediaChunk(currentLoadable)) {
                MediaChunk mediaChunk = (MediaChunk) currentLoadable;
                loadTimeAccuracyMeter.onMediaChunkLoadCanceled(
                        mediaChunk.chunkIndex,
                        mediaChunk.format.id);
            }
            notifyLoadCanceled(currentLoadable.bytesLoaded());
            // While enabled, a load that readData interrupted only loses its partly written sample
            // before a new selection. Any other cancellation while enabled comes from a restart
            // and resumes from the reset position. After disable, everything buffered is cleared
            // and memory trimmed.
            if (state == STATE_ENABLED) {
                if (loadingInterrupted) {
                    clearCurrentLoadable();
                    sampleQueue.cancelCurrentWritingSample();
                    updateLoadControl();
                } else if (parallellingMediaChunkEnabled) {
                    // The parallel variant clears only the holder of this loadable and waits for
                    // both locks to be released before clearing the queue.
                    restartFrom(pendingResetPositionUs, loadable);
                } else {
                    restartFrom(pendingResetPositionUs);
                }
            } else {
                sampleQueue.clear();
                clearCurrentLoadable();
                loadControl.trimAllocator();
                if (parallellingMediaChunkEnabled) {
                    clearNextLoadable();
                }
            }
        }
    }

    @Override
    public void onLoadError(Loader.Loadable loadable, IOException e) {
        Chunk currentLoadable = (Chunk) loadable;
        VrLog.e(TAG, e, "onLoadError " + currentLoadable.format.id);
        if (initChunkPrefetching && currentLoadable instanceof InitializationChunk) {
            Boolean parallelChunkFetching =
                    initChunksFetched.remove(getChunkKey(currentLoadable));
            if (parallelChunkFetching != null && parallelChunkFetching) {
                return;
            }
        }
        // A failed next chunk is dropped without back-off; only failures of the current chunk
        // count toward retries.
        if (parallellingMediaChunkEnabled && ifLoadableMatchesHolder(loadable, nextLoadableHolder)) {
            clearNextLoadable();
        } else {

            if (isMediaChunk(currentLoadable)) {
                MediaChunk mediaChunk = (MediaChunk) currentLoadable;
                loadTimeAccuracyMeter.onMediaChunkLoadError(
                        mediaChunk.chunkIndex,
                        mediaChunk.format.id);
            }
            // Recording the exception puts updateLoadControl into back-off until
            // getRetryDelayMillis has passed since this timestamp.
            currentLoadableException = e;
            currentLoadableExceptionCount++;
            currentLoadableExceptionTimestamp = SystemClock.elapsedRealtime();
            notifyLoadError(e);
            chunkSource.onChunkLoadError(currentLoadable, e);
            updateLoadControl();
        }
    }

    public AdaptiveDashChunkSource getChunkSource() {
        return chunkSource;
    }

    /**
     * Hook for subclasses, called after every sample that readData returns.
     */
    protected void onSampleRead(MediaChunk mediaChunk, SampleHolder sampleHolder) {
        // Do nothing.
    }

    /**
     * If a load is running, it is cancelled and onLoadCanceled finishes the restart; otherwise the
     * queue and holders are cleared now and loading from positionUs is requested at once.
     */
    private void restartFrom(long positionUs) {
        pendingResetPositionUs = positionUs;
        loadingFinished = false;
        if (parallellingMediaChunkEnabled) {
            if (loader.isLoading() || loader.isNextLoading()) {
                cancelOrClearCurrentLoadable();
                cancelOrClearNextLoadable(ContainerMediaChunk.LoadState.CANCEL);
            } else {
                sampleQueue.clear();
                clearCurrentLoadable();
                clearNextLoadable();
                updateLoadControl();
            }
        } else {
            if (loader.isLoading()) {
                loader.cancelLoading();
            } else {
                sampleQueue.clear();
                clearCurrentLoadable();
                updateLoadControl();
            }
        }
    }

    /**
     * Runs from onLoadCanceled during a restart. Clearing the matching holder also releases that
     * holder's lock. The queue is cleared and loading requested only when both locks are released,
     * that is, after the last cancelled load has reported.
     */
    private synchronized void restartFrom(long positionUs, Loader.Loadable loadable) {
        pendingResetPositionUs = positionUs;
        loadingFinished = false;
        if (ifLoadableMatchesHolder(loadable, currentLoadableHolder)) {
            clearCurrentLoadable();
        } else if (ifLoadableMatchesHolder(loadable, nextLoadableHolder)) {
            clearNextLoadable();
        }
        if (!lockLoader && !lockNextLoader) {
            sampleQueue.clear();
            updateLoadControl();
        }
    }

    /**
     * Matches by object identity, so a different chunk object for the same media never matches.
     */
    private boolean ifLoadableMatchesHolder(Loader.Loadable loadable,
            ChunkOperationHolder chunkOperationHolder) {
        return loadable != null && chunkOperationHolder != null && chunkOperationHolder.chunk != null &&
                loadable == chunkOperationHolder.chunk;
    }

    /**
     * Also clears any recorded exception, which ends back-off and resets the retry count.
     */
    private void clearCurrentLoadable() {
        currentLoadableHolder.chunk = null;
        clearCurrentLoadableException();
        if (parallellingMediaChunkEnabled) {
            // Release the lock on the current loader once its loadable is cleared.
            if (lockLoader) VrLog.d(PARALLELCHUNKS_TAG, "Current loadable is locked and its lock start to be cleared");
            lockLoader = false;
        }
    }

    private void clearCurrentLoadableException() {
        currentLoadableException = null;
        currentLoadableExceptionCount = 0;
    }

    private void clearNextLoadable() {
        nextLoadableHolder.chunk = null;
        if (lockNextLoader) VrLog.d(PARALLELCHUNKS_TAG, "Next loadable is locked and its lock start to be cleared");
        lockNextLoader = false;
    }


    // This list includes not only completed chunks but also the "current" chunk,
    // ordered by chunk index.
    private List<BaseMediaChunk> getMediaChunksWithCurrent() {
        // Expects the current holder to hold a media chunk. For example, with #3, #4 and #6
        // buffered, a current #5 is inserted before #6, a current #4 replaces #4, and a current #7
        // is appended.
        BaseMediaChunk currentChunk = (BaseMediaChunk) currentLoadableHolder.chunk;
        List<BaseMediaChunk> mediaChunksWithCurrent = new ArrayList<BaseMediaChunk>(getMediaChunks());
        for (int i = 0; i < mediaChunksWithCurrent.size(); i++) {
            if (mediaChunksWithCurrent.get(i).chunkIndex > currentChunk.chunkIndex) {
                mediaChunksWithCurrent.add(i, currentChunk);
                return mediaChunksWithCurrent;
            } else if (mediaChunksWithCurrent.get(i).chunkIndex == currentChunk.chunkIndex) {
                mediaChunksWithCurrent.set(i, currentChunk);
                return mediaChunksWithCurrent;
            }
        }
        mediaChunksWithCurrent.add(currentChunk);
        return mediaChunksWithCurrent;
    }

    /**
     * The key is recorded only once a free thread is found, so a preheat skipped for lack of
     * threads can be tried again after the next interval.
     */
    private void maybePreheatCdnForChunk(BaseMediaChunk baseMediaChunk) {
        final String chunkKey = baseMediaChunk.chunkIndex + "#" + baseMediaChunk.format.id;
        if (preheatedChunks.contains(chunkKey)) {
            VrLog.d(PREHEAT_TAG, "Chunk " + chunkKey + " is already preheated.");
            return;
        }
        VrLog.d(PREHEAT_TAG, "Going to preheat chunk " + chunkKey);

        if (!loader.hasFreeThreads(parallellingMediaChunkEnabled)) {
            VrLog.d(PREHEAT_TAG, "No empty parallel threads");
            return;
        }
        preheatedChunks.add(chunkKey);
        final Loader.Loadable preheatingLoadable = chunkSource.getPreheatingLoadable(baseMediaChunk);
        loader.startBackgroundLoading(preheatingLoadable);
    }

    private void updateLoadControl() {
        if (loadingFinished) {
            // Nothing more to load.
            return;
        }

        long now = SystemClock.elapsedRealtime();
        long nextLoadPositionUs = getNextLoadPositionUs();
        boolean isBackedOff = currentLoadableException != null;
        boolean loadingOrBackedOff = loader.isLoading() || isBackedOff;
        // False while parallel fetching waits on a lock, which blocks both new selection and
        // preparation of a next chunk.
        boolean unlockLoader = !(parallellingMediaChunkEnabled && (lockLoader || lockNextLoader));

        // A new selection runs when nothing is loading and there is no back-off, and either no
        // chunk is held or the evaluator's period has passed since the last pass.
        if (unlockLoader && !loadingOrBackedOff &&
                (currentLoadableHolder.chunk == null || now - lastPerformedBufferOperation >
                        adaptiveViewportEvaluator.getEvaluationTimePeriodMs())) {

            lastPerformedBufferOperation = now;
            // The chunk source receives the number of buffered media chunks along with the holder
            // it fills.
            currentLoadableHolder.queueSize = getMediaChunks().size();

            if (parallellingMediaChunkEnabled) {
                // If the current slot is empty and a next chunk exists, the loader may switch that
                // next load into the current slot; the chunk and its start time move over with it.
                if (currentLoadableHolder.chunk == null && nextLoadableHolder.chunk != null &&
                        loader.maybeSetNextLoaderAsCurrent()){

                    // Nothing is loading at the moment and one of the loaders is able to switch to
                    // being current.

                    currentLoadableHolder.chunk = nextLoadableHolder.chunk;
                    currentLoadStartTimeMs = parallelLoadStartTimeMs;
                } else {
                    // Nothing to load ahead at the moment, will move forward with the algo.
                    chunkSource.getChunkOperationParallel(getMediaChunks(), pendingResetPositionUs, downstreamPositionUs, currentLoadableHolder);
                }

                // A next chunk still loading is cancelled silently, so its callback only clears
                // the holder; an idle one is cleared at once, which also releases its lock.
                cancelOrClearNextLoadable(ContainerMediaChunk.LoadState.CANCELSILENTLY);

            } else {
                chunkSource.getChunkOperation(getMediaChunks(), pendingResetPositionUs, downstreamPositionUs, currentLoadableHolder);
            }
            // Update the next load position as appropriate.
            nextLoadPositionUs = getNextLoadPositionUs();
        } else if (parallellingMediaChunkEnabled && unlockLoader && loader.isLoading() && !loader.isNextLoading() &&
                currentLoadableHolder.chunk instanceof ContainerMediaChunk && nextLoadableHolder.chunk == null) {
            // Prepare the next chunk for parallel loading while the current one is loading.

            lastPerformedBufferOperation = now;
            // The list includes the chunk being loaded, so the chunk source chooses the chunk
            // after it; no reset position is passed because the restart is already being served.
            List<BaseMediaChunk> mediaChunksWithCurrent = getMediaChunksWithCurrent();
            nextLoadableHolder.queueSize = mediaChunksWithCurrent.size();
            // No pending reset position is passed for the next chunk.
            chunkSource.getChunkOperationParallel(mediaChunksWithCurrent, -1, downstreamPositionUs, nextLoadableHolder);

            if (nextLoadableHolder.chunk != null) {
                // We got a new chunk operation; it is started below by maybeStartNextLoading.
                nextParallelLoader = true;
            }
        } else if (preheatingCdnEnabled && now - lastPerformedPreheating > PREHEATING_INTERVAL_MS &&
                loader.isLoading() && currentLoadableHolder.chunk != null && isMediaChunk(currentLoadableHolder.chunk)) {
            // Periodically ask the chunk source which chunk comes after the current one and
            // preheat the CDN for it.
            lastPerformedPreheating = now;
            // A temporary holder asks which chunk would follow the current one without disturbing
            // either real holder; only media chunks are preheated.
            List<BaseMediaChunk> mediaChunksWithCurrent = getMediaChunksWithCurrent();
            ChunkOperationHolder tempChunkOperationHolder = new ChunkOperationHolder();
            tempChunkOperationHolder.queueSize = mediaChunksWithCurrent.size();
            // Activate normal, quality-adaptation routine.
            chunkSource.getChunkOperation(mediaChunksWithCurrent, pendingResetPositionUs, downstreamPositionUs, tempChunkOperationHolder);

            if (tempChunkOperationHolder.chunk != null && isMediaChunk(tempChunkOperationHolder.chunk)) {
                maybePreheatCdnForChunk((BaseMediaChunk) tempChunkOperationHolder.chunk);
            }
        }

        // For example, with playback at 30 s and a maximum buffering length of 60 s, the next load
        // must start before 90 s.
        boolean isBelowMaxBufferingLength =
                nextLoadPositionUs
                        < downstreamPositionUs + adaptiveViewportEvaluator.getMaxBufferingLengthUs();
        // loadControl.update is evaluated first, so the load control is updated on every pass even
        // when the buffer limit is reached.
        boolean nextLoader =
                loadControl.update(this, downstreamPositionUs, nextLoadPositionUs, loadingOrBackedOff)
                        && isBelowMaxBufferingLength;
        if (isBackedOff) {
            long elapsedMillis = now - currentLoadableExceptionTimestamp;
            // Loading resumes only after the delay for the current error count has passed since
            // the last error.
            if (elapsedMillis >= getRetryDelayMillis(currentLoadableExceptionCount)) {
                resumeFromBackOff();
            }
        } else {
            if (nextLoader) {
                // Starts the selected chunk if nothing is loading. If a parallel current chunk is
                // already open, it is switched to OPENANDREAD so that it reads its data.
                if (!loader.isLoading()) {
                    maybeStartLoading();
                } else if (parallellingMediaChunkEnabled && currentLoadableHolder.chunk != null &&
                        currentLoadableHolder.chunk instanceof ContainerMediaChunk) {

                    // Let the current chunk read its data as well, not only open.

                    ((ContainerMediaChunk)currentLoadableHolder.chunk).setLoadState(ContainerMediaChunk.LoadState.OPENANDREAD);
                }
            }
            // we don't check loadControl.update return value, because we're going to download chunks
            // if queue is not full
            if (parallellingMediaChunkEnabled && loader.isLoading() && !loader.isNextLoading() && nextParallelLoader) {
                // The next chunk is started only while the current load runs and the next slot is
                // idle.
                maybeStartNextLoading();
            }
            // Init chunk prefetching runs on every pass that is not backed off, limited by free
            // loader threads.
            maybePrefetchInitChunks();
        }
    }

    /**
     * During a reset, returns the reset position. While a media chunk is held, returns its start.
     * While an init chunk is held, returns the end of the first buffered chunk, or playback + 1 µs
     * if none. Otherwise returns the end of the last buffered chunk, for example 6 s when #0–#2
     * end at 6 s, or -1 after the last chunk.
     */
    private long getNextLoadPositionUs() {
        if (isPendingReset()) {
            return pendingResetPositionUs;
        } else if (currentLoadableHolder.chunk != null) {
            return isMediaChunk(currentLoadableHolder.chunk)
                    ? ((BaseMediaChunk) currentLoadableHolder.chunk).startTimeUs
                    : getMediaChunks().isEmpty()? downstreamPositionUs + 1: getMediaChunks().get(0).endTimeUs;
        } else {
            if (getMediaChunks().isEmpty()) {
                return downstreamPositionUs;
            }
            BaseMediaChunk lastMediaChunk = getMediaChunks().get(getMediaChunks().size() - 1);
            return lastMediaChunk.isLastChunk ? -1 : lastMediaChunk.endTimeUs;
        }
    }

    /**
     * Asks the chunk source again with the same holder. If it returns the same chunk object, that
     * load restarts. Otherwise the old load is reported cancelled, its partial sample dropped and
     * the new chunk started; with parallel fetching, the next chunk is first cancelled silently
     * under a lock.
     */
    private void resumeFromBackOff() {
        VrLog.d(TAG, "resumeFromBackOff");
        currentLoadableException = null;
        Chunk backedOffChunk = currentLoadableHolder.chunk;

        currentLoadableHolder.queueSize = getMediaChunks().size();
        chunkSource
                .getChunkOperation(getMediaChunks(), pendingResetPositionUs, downstreamPositionUs, currentLoadableHolder);
        if (currentLoadableHolder.chunk == backedOffChunk) {
            // Chunk was unchanged. Resume loading.
            loader.startLoading(backedOffChunk, this);
        } else {
            notifyLoadCanceled(backedOffChunk.bytesLoaded());
            sampleQueue.cancelCurrentWritingSample();
            clearCurrentLoadableException();

            if (parallellingMediaChunkEnabled) {
                lockNextLoader = true;
                cancelOrClearNextLoadable(ContainerMediaChunk.LoadState.CANCELSILENTLY);
            }

            maybeStartLoading();

        }
    }

    /**
     * Clearing loadingInterrupted here means only a cancellation issued after this start is
     * treated as an interruption.
     */
    private void maybeStartLoading() {
        loadingInterrupted = false;
        final Chunk currentLoadable = currentLoadableHolder.chunk;
        if (currentLoadable == null) {
            return;
        }
        // An init chunk already being fetched, by prefetch or as an earlier current load, is
        // dropped from the holder instead of being loaded twice.
        if (initChunkPrefetching && currentLoadable instanceof InitializationChunk) {
            if (initChunksFetched.containsKey(getChunkKey(currentLoadable))) {
                VrLog.d(
                        TAG, "Already fetching init chunk: " + currentLoadable.format.id +
                                " with key " + getChunkKey(currentLoadable));
                currentLoadableHolder.chunk = null;
                return;
            } else {
                initChunksFetched.put(getChunkKey(currentLoadable), false);
            }
        }
        currentLoadStartTimeMs = SystemClock.elapsedRealtime();
        if (isMediaChunk(currentLoadable)) {
            BaseMediaChunk mediaChunk = (BaseMediaChunk) currentLoadable;
            // The media chunk must be bound to the sample queue before loading, so that its
            // samples go into the shared buffer.
            mediaChunk.init(sampleQueue);
            // Loading from the reset position has now begun, so the reset is over.
            if (isPendingReset()) {
                pendingResetPositionUs = NO_RESET_PENDING;
            }
            notifyLoadStarted(mediaChunk.dataSpec.length, mediaChunk.type, mediaChunk.trigger,
                    mediaChunk.format, mediaChunk.startTimeUs, mediaChunk.endTimeUs);
        } else {
            notifyLoadStarted(currentLoadable.dataSpec.length, currentLoadable.type,
                    currentLoadable.trigger, currentLoadable.format, -1, -1);
        }
        loader.startLoading(currentLoadable, this);
    }

    /**
     * The next chunk starts in OPENONLY, so it only opens its source until updateLoadControl
     * promotes it or switches it to OPENANDREAD.
     */
    private void maybeStartNextLoading() {
        if (nextLoadableHolder != null && nextLoadableHolder.chunk != null &&
                nextLoadableHolder.chunk instanceof ContainerMediaChunk) {
            parallelLoadStartTimeMs = SystemClock.elapsedRealtime();

            ContainerMediaChunk mediaChunk = (ContainerMediaChunk)nextLoadableHolder.chunk;
            mediaChunk.init(sampleQueue);
            mediaChunk.setLoadState(ContainerMediaChunk.LoadState.OPENONLY);

            if (isPendingReset()) {
                pendingResetPositionUs = NO_RESET_PENDING;
            }

            notifyLoadStarted(mediaChunk.dataSpec.length, mediaChunk.type, mediaChunk.trigger,
                    mediaChunk.format, mediaChunk.startTimeUs, mediaChunk.endTimeUs);

            nextParallelLoader = false;
            loader.startNextLoading(mediaChunk, this);
        }
    }

    /**
     * Only ContainerMediaChunk carries a load state; other chunk types are left as they are.
     */
    private void setNextChunkLoadState(ContainerMediaChunk.LoadState loadStatus) {
        if (nextLoadableHolder != null && nextLoadableHolder.chunk != null &&
                nextLoadableHolder.chunk instanceof ContainerMediaChunk) {
            ((ContainerMediaChunk) nextLoadableHolder.chunk).setLoadState(loadStatus);
        }
    }

    /**
     * The queue is built once from the chunk source. Chunks are polled only while the loader has
     * free threads, and each one is marked true so that the callbacks recognise it as prefetched.
     */
    private void maybePrefetchInitChunks() {
        if (initChunkPrefetching) {
            if (initChunksToFetch == null) {
                initChunksToFetch = new LinkedList<Chunk>();
                initChunksToFetch.addAll(chunkSource.getAllInitChunks());
            }
            while(!initChunksToFetch.isEmpty() && loader.hasFreeThreads(parallellingMediaChunkEnabled))  {
                Chunk chunk = initChunksToFetch.poll();

                if (initChunksFetched.containsKey(getChunkKey(chunk))) {
                    VrLog.d(
                            TAG, "Already fetching init chunk: " + chunk.format.id +
                                    " with key " + getChunkKey(chunk));
                    continue;
                }
                initChunksFetched.put(getChunkKey(chunk), true);
                VrLog.d(TAG, "Starting parallel fetching for init chunk: " + chunk.format.id);
                loader.startParallelLoading(chunk, this);
            }

        }
    }

    /**
     * A running load is cleared later by onLoadCanceled; an idle holder is cleared at once.
     */
    private void cancelOrClearCurrentLoadable() {
        if (loader.isLoading()) {
            loader.cancelLoading();
        } else {
            clearCurrentLoadable();
        }
    }

    /**
     * The load state set on a cancelled next chunk tells onLoadCanceled how to treat it:
     * CANCELSILENTLY only drops the holder, while CANCEL takes the full cancellation path.
     */
    private void cancelOrClearNextLoadable(ContainerMediaChunk.LoadState loadState) {
        if (loader.isNextLoading()) {
            loader.cancelNextLoading();
            setNextChunkLoadState(loadState);
        } else {
            clearNextLoadable();
        }
    }


    private List<BaseMediaChunk> getMediaChunks() {
        return sampleQueue.getMediaChunks();
    }

    private boolean isMediaChunk(Chunk chunk) {
        return chunk instanceof BaseMediaChunk;
    }

    private boolean isPendingReset() {
        return pendingResetPositionUs != NO_RESET_PENDING;
    }

    /**
     * The delay grows by one second per repeated error up to five seconds: count 1 gives 0 ms, 2
     * gives 1000 ms, 3 gives 2000 ms, and 6 or more give 5000 ms.
     */
    private long getRetryDelayMillis(long errorCount) {
        return Math.min((errorCount - 1) * 1000, 5000);
    }

    /**
     * Integer division truncates: 1,999,999 µs gives 1999 ms, and the -1 passed for non-media
     * chunks gives 0.
     */
    protected final int usToMs(long timeUs) {
        return (int) (timeUs / 1000);
    }


    /**
     * Built from byte position, length and URI, so separate Chunk objects requesting the same init
     * data share one key.
     */
    private static String getChunkKey(Chunk chunk) {
        return chunk.dataSpec.position + ":" + chunk.dataSpec.length +
                ":" + chunk.dataSpec.uri.toString();
    }

    /**
     * Each notify method posts to the event handler, so the listener runs on the handler's thread;
     * nothing is sent unless both handler and listener are set.
     */
    private void notifyLoadStarted(final long length, final int type, final int trigger,
            final Format format,
            final long mediaStartTimeUs,
            final long mediaEndTimeUs) {
        if (eventHandler != null && eventListener != null) {
            eventHandler.post(new Runnable() {
                @Override
                public void run() {
                    eventListener.onLoadStarted(eventSourceId, length, type, trigger,
                            format, usToMs(mediaStartTimeUs), usToMs(mediaEndTimeUs));
                }
            });
        }
    }

    private void notifyLoadCompleted(final long bytesLoaded, final int type, final int trigger,
            final Format format,
            final long mediaStartTimeUs,
            final long mediaEndTimeUs,
            final long elapsedRealtimeMs,
            final long loadDurationMs) {
        if (eventHandler != null && eventListener != null) {
            eventHandler.post(new Runnable() {
                @Override
                public void run() {
                    eventListener.onLoadCompleted(eventSourceId, bytesLoaded, type, trigger, format,
                            usToMs(mediaStartTimeUs), usToMs(mediaEndTimeUs),
                            elapsedRealtimeMs, loadDurationMs);
                }
            });
        }
    }

    private void notifyLoadCanceled(final long bytesLoaded) {
        if (eventHandler != null && eventListener != null) {
            eventHandler.post(new Runnable() {
                @Override
                public void run() {
                    eventListener.onLoadCanceled(eventSourceId, bytesLoaded);
                }
            });
        }
    }

    private void notifyLoadError(final IOException e) {
        if (eventHandler != null && eventListener != null) {
            eventHandler.post(new Runnable() {
                @Override
                public void run() {
                    eventListener.onLoadError(eventSourceId, e);
                }
            });
        }
    }

    private void notifyUpstreamDiscarded(final long mediaStartTimeUs, final long mediaEndTimeUs) {
        if (eventHandler != null && eventListener != null) {
            eventHandler.post(new Runnable() {
                @Override
                public void run() {
                    eventListener.onUpstreamDiscarded(eventSourceId, usToMs(mediaStartTimeUs),
                            usToMs(mediaEndTimeUs));
                }
            });
        }
    }

    /**
     * The position is the start time of the chunk whose format became current, converted to
     * milliseconds.
     */
    private void notifyDownstreamFormatChanged(final Format format, final int trigger,
            final long positionUs) {
        if (eventHandler != null && eventListener != null) {
            eventHandler.post(new Runnable() {
                @Override
                public void run() {
                    eventListener.onDownstreamFormatChanged(eventSourceId, format, trigger,
                            usToMs(positionUs));
                }
            });
        }
    }

}
