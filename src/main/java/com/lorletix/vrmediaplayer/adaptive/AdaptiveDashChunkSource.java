/*
 * Extends DashChunkSource to run format evaluation on every call, to pick the next segment no
 * earlier than the kept queue or the last pick allows, to build initialization chunks for every
 * representation at once, and to issue short preheating loads. When parallel loading is on, each
 * getChunkOperationParallel call first rotates a queue of two data sources into the inherited
 * dataSource field, so successive chunks alternate between sources. getSegmentNumberToLoad reads
 * and writes lastSelectedSegment on every call. setParallellingMediaChunkEnabled(true) must run
 * before parallel chunk operations, because only it creates the rotation queue.
 */
package com.lorletix.vrmediaplayer.adaptive;

import android.content.Context;

import com.google.android.exoplayer.chunk.Chunk;
import com.google.android.exoplayer.chunk.ChunkOperationHolder;
import com.google.android.exoplayer.chunk.InitializationChunk;
import com.google.android.exoplayer.chunk.MediaChunk;
import com.google.android.exoplayer.dash.DashChunkSource;
import com.google.android.exoplayer.dash.DashSegmentIndex;
import com.google.android.exoplayer.dash.mpd.MediaPresentationDescription;
import com.google.android.exoplayer.dash.mpd.RangedUri;
import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DataSpec;
import com.google.android.exoplayer.upstream.DefaultUriDataSource;
import com.google.android.exoplayer.upstream.cache.Cache;
import com.google.android.exoplayer.upstream.cache.CacheDataSource;
import com.lorletix.vrmediaplayer.DataSourceProvider;
import com.lorletix.vrmediaplayer.VrLog;
import com.lorletix.vrmediaplayer.mpd.VrFormat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * Customized DashChunkSource that always re-evaluates formats, continues from the last selected
 * segment, provides init chunks and preheating loadables, and can alternate data sources to load
 * media chunks in parallel.
 */
public class AdaptiveDashChunkSource extends DashChunkSource {
    private static final String TAG = "AdaptiveDashChunkSource";

    private final Context context;
    private final String userAgent;
    private final DataSourceProvider dataSourceProvider;
    private final Cache cache;
    /**
     * Rotation queue of data sources, null until parallel loading is enabled through this class's
     * setter.
     */
    private Queue<DataSource> dataSourceList;
    /**
     * Segment returned by the previous getSegmentNumberToLoad call; with an empty queue, loading
     * resumes after it.
     */
    private int lastSelectedSegment;

    /**
     * 128 * 128 = 16384 bytes, the cap on a preheating request's length.
     */
    private static final int MAX_PREHEATING_CHUNK_LENGTH = 128 * 128;

    public AdaptiveDashChunkSource(MediaPresentationDescription manifest, int adaptationSetIndex,
                                   int[] representationIndices, DataSource dataSource,
                                   AdaptiveViewportEvaluator formatEvaluator,
                                   Context context, String userAgent, DataSourceProvider dataSourceProvider, Cache cache) {
        super(manifest, adaptationSetIndex, representationIndices, dataSource, formatEvaluator);
        // Hands the superclass's holder map to the evaluator so it can look up segment sizes per
        // format.
        formatEvaluator.setRepresentationHolders(representationHolders);

        this.context = context;
        this.userAgent = userAgent;
        this.dataSourceProvider = dataSourceProvider;
        this.cache = cache;
        this.lastSelectedSegment = 0;
        // Reorders the inherited formats array in place with VrFormat's comparator.
        Arrays.sort(formats, VrFormat.DECREASING_METADATA_QUALITY_COMPARATOR);
    }

    @Override
    protected boolean forceFormatEvaluation() {
        return true;
    }

    @Override
    protected int getSegmentNumberToLoad(List<? extends MediaChunk> queue, long playbackPositionUs,
                                         long seekPositionUs, ChunkOperationHolder out,
                                         RepresentationHolder representationHolder, DashSegmentIndex segmentIndex,
                                         boolean indexUnbounded) {
        int segNum;
        // A seek position of -1 means no seek is pending, so the segment is chosen from the
        // playback position instead.
        if (seekPositionUs != -1) {
            if (currentManifest.dynamic) {
                seekRangeValues = seekRange.getCurrentBoundsUs(seekRangeValues);
                if (startAtLiveEdge) {
                    startAtLiveEdge = false;
                    seekPositionUs = seekRangeValues[1];
                } else {
                    // Clamps the seek into the live seek range, e.g. range [10 s, 40 s] and seek 5
                    // s gives 10 s.
                    seekPositionUs = Math.max(seekPositionUs, seekRangeValues[0]);
                    seekPositionUs = Math.min(seekPositionUs, seekRangeValues[1]);
                }
            }
            segNum = segmentIndex.getSegmentNum(seekPositionUs);
            // Note: getSegmentNum may return segments that aren't currently available if the
            // segmentIndex is unbounded. So check whether the selected segment is available and, if
            // it isn't, return the lastAvailableSegmentNum.
            if (indexUnbounded) {
                segNum = Math.min(segNum, lastAvailableSegmentNum);
            }
        } else {
            segNum = segmentIndex.getSegmentNum(playbackPositionUs);
            VrLog.d(TAG, "Segment number for playback position #" + segNum);
            int minSegNum;
            if (!queue.isEmpty()) {
                // We continue fetching data from the queue
                if (out.queueSize < queue.size()) {
                    MediaChunk chunk = queue.get(out.queueSize);
                    minSegNum = chunk.chunkIndex - representationHolder.segmentNumShift;
                    VrLog.d(TAG, "Cut the queue #" + minSegNum +
                            " with segShift:" + representationHolder.segmentNumShift);
                } else {
                    // Reached only when queueSize is at least the queue size, which is at least 1
                    // here.
                    MediaChunk lastMediaChunk = queue.get(out.queueSize - 1);
                    if (lastMediaChunk.isLastChunk) {
                        // Do not load more
                        return -1;
                    }
                    // chunkIndex holds shifted numbers, so the shift is removed to get a segment
                    // number for this index.
                    minSegNum = lastMediaChunk.chunkIndex + 1 - representationHolder.segmentNumShift;
                    VrLog.d(TAG, "Continue the queue at #" + minSegNum);
                }
            } else {
                // Starts at 0, so the first call with an empty queue loads at least segment 1.
                minSegNum = lastSelectedSegment + 1;
                VrLog.d(TAG, "Queue is empty continue from #" + minSegNum);
            }
            // Never goes back before minSegNum, but jumps ahead if playback has passed it; e.g.
            // playback at segment 3 and minimum 8 gives 8, playback at 12 gives 12.
            segNum = Math.max(segNum, minSegNum);
        }

        // Updated on the seek path too, so a seek moves the continuation point.
        lastSelectedSegment = segNum;
        return segNum;
    }

    /**
     * Returns one initialization chunk for each representation whose format or segment index is
     * still unknown, and an empty list once all are loaded.
     */
    public List<Chunk> getAllInitChunks() {
        List<Chunk> results = new ArrayList<>();
        for (RepresentationHolder representationHolder : representationHolders.values()) {
            RangedUri initUri = null;
            RangedUri indexUri = null;

            if (representationHolder.format == null) {
                initUri = representationHolder.representation.getInitializationUri();
            }
            if (representationHolder.segmentIndex == null) {
                indexUri = representationHolder.representation.getIndexUri();
            }
            if (initUri != null || indexUri != null) {
                DataSource dataSource = createNewDataSource(true);
                results.add(newInitializationChunk(initUri, indexUri, representationHolder.representation, representationHolder.extractorWrapper, dataSource, 10002));
            }
        }
        return results;
    }

    /**
     * Each call builds a fresh source; it is wrapped in the cache only when cachable is true and a
     * cache exists.
     */
    private DataSource createNewDataSource(boolean cachable) {
        // Setup new data source for the chunk chunkSource
        DataSource dataSource = new DefaultUriDataSource(context, /*listener=*/ null,
                dataSourceProvider.createDataSource(userAgent, null));
        if (cachable && cache != null) {
            dataSource = new CacheDataSource(cache, dataSource,
                    /*enableEof=*/true, /*blockOnCache=*/ false);
        }
        return dataSource;
    }

    public IgnoringLoadable getPreheatingLoadable(Chunk chunk) {
        // Wrap chunk's dataSpec with smaller length preserving other features
        DataSpec smallerDataSpec = new DataSpec(chunk.dataSpec.uri, chunk.dataSpec.postBody,
                chunk.dataSpec.absoluteStreamPosition, chunk.dataSpec.position,
                Math.min(chunk.dataSpec.length, MAX_PREHEATING_CHUNK_LENGTH),
                chunk.dataSpec.key, chunk.dataSpec.flags);

        // Not cache-wrapped, so preheating bytes bypass the cache.
        DataSource dataSource = createNewDataSource(false);

        return new IgnoringLoadable(dataSource, smallerDataSpec);
    }

    /**
     * Synchronized because it swaps the shared dataSource field before delegating. With queue [A,
     * B], calls use A, then B, then A again.
     */
    public synchronized void getChunkOperationParallel(List<? extends MediaChunk> queue, long seekPositionUs,
                                                       long playbackPositionUs, ChunkOperationHolder out) {
        if (isParallellingMediaChunkEnabled) {
            // Rotate to the next data source so consecutive chunks use different sources
            DataSource nextDataSource = dataSourceList.poll();
            dataSource = nextDataSource;
            dataSourceList.add(dataSource);
        }
        super.getChunkOperation(queue, seekPositionUs, playbackPositionUs, out);
    }

    public AdaptiveDashChunkSource setParallellingMediaChunkEnabled(boolean isParallellingMediaChunkEnabled) {
        super.setParallellingMediaChunk(isParallellingMediaChunkEnabled);
        if (isParallellingMediaChunkEnabled) {
            // Seeded with the current source first, so rotation starts with it, followed by a new
            // cached source.
            dataSourceList = new LinkedList<>();
            dataSourceList.add(dataSource);
            dataSourceList.add(createNewDataSource(true));
        }
        return this;
    }

    @Override
    public void onChunkLoadCompleted(Chunk chunk) {
        // Superclass handling runs first for every chunk; initialization chunks are only logged in
        // addition.
        super.onChunkLoadCompleted(chunk);
        if (chunk instanceof InitializationChunk) {
            VrLog.d(TAG, "Loaded init chunk for " + chunk.format.id);
        }
    }
}
