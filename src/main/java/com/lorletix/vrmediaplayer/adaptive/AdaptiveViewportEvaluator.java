package com.lorletix.vrmediaplayer.adaptive;

import android.os.SystemClock;

import com.google.android.exoplayer.chunk.Format;
import com.google.android.exoplayer.chunk.FormatEvaluator;
import com.google.android.exoplayer.chunk.MediaChunk;
import com.google.android.exoplayer.dash.DashChunkSource.RepresentationHolder;
import com.google.android.exoplayer.dash.mpd.RangedUri;
import com.google.android.exoplayer.upstream.BandwidthMeter;
import com.lorletix.vrmediaplayer.VrLog;
import com.lorletix.vrmediaplayer.VrMediaPlayer;

import java.util.HashMap;
import java.util.List;

/**
 * Customized ViewportEvaluator. It uses getHeadOrientationPrediction method to get headOrientation prediction
 * vector in radians from VrMediaPlayer at require time in seconds.
 */
public abstract class AdaptiveViewportEvaluator implements FormatEvaluator {
    private static final String TAG = "AdaptiveViewportEvaluator";

    // Default minimum buffered duration
    protected static final long DEFAULT_MIN_BUFFERING_LENGTH_US = 1000_000;
    // Default maximum buffered duration
    protected static final long DEFAULT_MAX_BUFFERING_LENGTH_US = 5000_000;

    // Prediction horizon beyond which content-based prediction falls back to origin/global orientation
    private static final long GLOBAL_HEAD_PREDICTION_THRESHOLD_MS = 3000;

    private static final float[] ORIGIN_YAW_PITCH = new float[] { 0.f, 0.f };

    /**
     * Bitrate estimation age to start degrading the actual measured bitrate.
     */
    private static final long BITRATE_ESTIMATION_AGE_LIMIT_MS = 200;

    private static final double BITRATE_ESTIMATION_BUFFER_DEGRADE = 0.5;

    private static final long BITRATE_ESTIMATION_AGE_GAP_MS = 200;

    /**
     * Factor applied to the bitrate estimate for each age limit interval that has elapsed.
     */
    private static final double BITRATE_ESTIMATION_AGE_DEGRADE = 0.5;

    protected final VrMediaPlayer vrMediaPlayer;
    private final BandwidthMeter bandwidthMeter;
    private final long maxInitialBitrate;
    private final double bandwidthFraction;
    private final double chunkFractionToPlay;
    private final long initialResponseTimeUs;
    private HashMap<String, RepresentationHolder> representationHolders;
    private HashMap<Integer, RepresentationHolder> fastRepresentationHolders;

    protected long minBufferingLengthUs;
    protected long maxBufferingLengthUs;

    // Fades the predicted head orientation towards the origin over the prediction horizon
    protected boolean contentBasedHeadPredictionEnabled = false;
    // Predicts the viewport orientation from view prediction landscapes
    // (only together with content-based prediction)
    protected boolean landscapeViewPredictionEnabled = false;

    // Safety ratio applied to estimated load times, clamped to [0, 1]
    protected double loadTimeSafeGuard = 1.0;

    // Period between format evaluations
    protected long evaluationTimePeriodMs = 250;


    /**
     * @param bandwidthMeter             Provides an estimate of the currently available bandwidth.
     * @param maxInitialBitrate          The maximum bitrate in bits per second that should be assumed
     *                                   when bandwidthMeter cannot provide an estimate due to playback
     *                                   having only just started.
     * @param bandwidthFraction          The fraction of the available bandwidth that the evaluator
     *                                   should consider available for use. Setting to a value less than 1 is
     *                                   recommended to account for inaccuracies in the bandwidth estimator.
     * @param chunkFractionToPlay        The fraction of the actual chunk size that has to be fetched
     *                                   before playback of the chunk can proceed.
     * @param initialResponseTimeUs      The initial responseTimeUs to assume when doing time
     *                                   estimation in single execution.
     * @param minBufferingLengthUs       Minimum buffered duration.
     * @param maxBufferingLengthUs       Maximum buffered duration.
     */
    protected AdaptiveViewportEvaluator(VrMediaPlayer vrMediaPlayer,
                                        BandwidthMeter bandwidthMeter,
                                        long maxInitialBitrate,
                                        double bandwidthFraction,
                                        double chunkFractionToPlay,
                                        long initialResponseTimeUs,
                                        long minBufferingLengthUs,
                                        long maxBufferingLengthUs) {
        this.vrMediaPlayer = vrMediaPlayer;
        this.bandwidthMeter = bandwidthMeter;
        this.maxInitialBitrate = maxInitialBitrate;
        this.bandwidthFraction = bandwidthFraction;
        this.chunkFractionToPlay = chunkFractionToPlay;
        this.initialResponseTimeUs = initialResponseTimeUs;
        this.minBufferingLengthUs = minBufferingLengthUs;
        this.maxBufferingLengthUs = maxBufferingLengthUs;
    }

    /**
     * @param bandwidthMeter             Provides an estimate of the currently available bandwidth.
     * @param maxInitialBitrate          The maximum bitrate in bits per second that should be assumed
     *                                   when bandwidthMeter cannot provide an estimate due to playback
     *                                   having only just started.
     * @param bandwidthFraction          The fraction of the available bandwidth that the evaluator
     *                                   should consider available for use. Setting to a value less than 1 is
     *                                   recommended to account for inaccuracies in the bandwidth estimator.
     * @param chunkFractionToPlay        The fraction of the actual chunk size that has to be fetched
     *                                   before playback of the chunk can proceed.
     * @param initialResponseTimeUs      The initial responseTimeUs to assume when doing time
     *                                   estimation in single execution.
     */
    protected AdaptiveViewportEvaluator(VrMediaPlayer vrMediaPlayer,
                                        BandwidthMeter bandwidthMeter,
                                        long maxInitialBitrate,
                                        double bandwidthFraction,
                                        double chunkFractionToPlay,
                                        long initialResponseTimeUs) {
        this(vrMediaPlayer, bandwidthMeter, maxInitialBitrate, bandwidthFraction, chunkFractionToPlay,
                initialResponseTimeUs, DEFAULT_MIN_BUFFERING_LENGTH_US, DEFAULT_MAX_BUFFERING_LENGTH_US);
    }


    /**
     * Enable or disable content-based head orientation prediction
     */
    public AdaptiveViewportEvaluator setContentBasedHeadPrediction(boolean enable) {
        this.contentBasedHeadPredictionEnabled = enable;
        return this;
    }

    /**
     * Enable or disable landscape-based view prediction
     */
    public AdaptiveViewportEvaluator setLandscapeViewPrediction(boolean enable) {
        this.landscapeViewPredictionEnabled = enable;
        return this;
    }
    /**
     * Set load time safe ratio coefficient, clamped to [0, 1].
     */
    public AdaptiveViewportEvaluator setLoadTimeSafeGuard(double loadTimeSafeGuard) {
        this.loadTimeSafeGuard = Math.max(Math.min(loadTimeSafeGuard, 1.0), 0.0);
        return this;
    }

    /**
     * Provides holders used to look up segment sizes when estimating load times.
     *
     * @param representationHolders Mapping of format ids to representation holders.
     */
    public void setRepresentationHolders(HashMap<String, RepresentationHolder> representationHolders) {
        this.representationHolders = representationHolders;
        this.fastRepresentationHolders = new HashMap<>();
        for (RepresentationHolder representationHolder : representationHolders.values()) {
            this.fastRepresentationHolders.put(representationHolder.representation.format.uniqueId, representationHolder);
        }
    }

    @Override
    public void enable() {
    }

    @Override
    public void disable() {
    }

    protected boolean isVrMediaPlayerReady() {
        return this.vrMediaPlayer.getPlaybackState() == VrMediaPlayer.STATE_READY;
    }

    /**
     * Check if decoder queue is stuck behind the playback position and, if so, seek to it.
     *
     * @param queue               queue of the fetched chunks
     * @param playbackPositionUs  current playback position in microseconds
     * @return true if the queue was stuck and a seek was issued
     */
    protected boolean isDecoderQueueStuck(List<? extends MediaChunk> queue, long playbackPositionUs) {
        // 800_000 us is a 0.8 s grace past the first queued chunk's end before the queue counts as
        // stuck.
        boolean stuck = false;
        if (!queue.isEmpty()
            && queue.get(0).endTimeUs + 800_000 < playbackPositionUs
        ) {
            VrLog.w(TAG, "Seems decoder queue has stuck. Rewinding...");
            // seekTo takes milliseconds, hence the division of the microsecond position.
            this.vrMediaPlayer.seekTo(playbackPositionUs / 1000);
            stuck = true;
        }
        return stuck;
    }

    protected float[] getCurrentHeadOrientation() {
        float[] result = this.vrMediaPlayer.getHeadOrientationPrediction(0.0);
        // Yaw is negated here, the same as in the timed prediction, so both return the same sign
        // convention.
        result[0] *= -1;
        return result;
    }

    protected float[] getHeadOrientationPrediction(long timeMs) {
        // Could not return orientation in the past
        timeMs = Math.max(timeMs, 0);
        float[] result = this.vrMediaPlayer.getHeadOrientationPrediction(timeMs / 1000.0);
        // Invert yaw
        result[0] *= -1;
        if (contentBasedHeadPredictionEnabled) {
            // The fade is linear and reaches the origin at the threshold. Example: 1500 ms keeps
            // half of yaw and pitch, and 3000 ms or more gives the origin.
            if (timeMs >= GLOBAL_HEAD_PREDICTION_THRESHOLD_MS) {
                result = ORIGIN_YAW_PITCH.clone(); // Origin orientation
            } else {
                // Fade linearly towards the origin
                result[0] *= 1 - (float) timeMs/ GLOBAL_HEAD_PREDICTION_THRESHOLD_MS;
                result[1] *= 1 - (float) timeMs/ GLOBAL_HEAD_PREDICTION_THRESHOLD_MS;
            }
        }
        return result;
    }

    /**
     * Predict headOrientation from a known position and headOrientation
     * by stepping through the view prediction landscapes.
     *
     * @param positionMs          position of the known head orientation
     * @param headOrientationRad  known orientation
     * @param deltaMs             predicting time
     * @return Vector (in yaw, pitch) predicted from landscapes near inputs
     */
    protected float[] getHeadOrientationPrediction(
        long positionMs, float[] headOrientationRad, long deltaMs)
    {
        // Zero or negative delta returns the caller's own array unchanged.
        if (deltaMs <= 0) {
           // If predicting time 0, use exact given input
            return headOrientationRad;
        }

        // Could not return orientation in the past
        positionMs = Math.max(positionMs, 0);

        float[] result;
        // Without landscape prediction, use the global prediction
        if (!contentBasedHeadPredictionEnabled || !this.landscapeViewPredictionEnabled) {
            result = getHeadOrientationPrediction(deltaMs);
        } else if (deltaMs >= GLOBAL_HEAD_PREDICTION_THRESHOLD_MS) {
            ViewPredictionDataHandler.Landscape landscape = this.vrMediaPlayer.viewPredictionRenderer.getLandscapeByPositionMs(positionMs + deltaMs);
            if (landscape == null) {
                result = ORIGIN_YAW_PITCH.clone();
            } else {
                // Use the landscape's global maximum for long prediction horizons
                result = landscape.predict();
            }
        } else {
            // A copy, as the steps below fade and rotate it in place.
            result = headOrientationRad.clone();

            VrLog.d(TAG, "LANDSCAPE predicting " + deltaMs + " ms from orientation {"
                    + Math.toDegrees(headOrientationRad[0])
                    + "," + Math.toDegrees(headOrientationRad[1]) + "}");

            // The loop runs out of time budget (deltaLeftMs) rather than out of landscapes, so
            // each branch must subtract the time it covers.
            long deltaLeftMs = deltaMs;
            ViewPredictionDataHandler.Landscape currentLandscape =
                    this.vrMediaPlayer.viewPredictionRenderer.getLandscapeByPositionMs(positionMs);
            ViewPredictionDataHandler.Landscape nextLandscape = currentLandscape == null?
                    this.vrMediaPlayer.viewPredictionRenderer.getLandscapeAfterPositionMs(positionMs) :
                    this.vrMediaPlayer.viewPredictionRenderer.getNextNonOverlapLandscape(currentLandscape);
            while (deltaLeftMs > 0) {
                long timePassedMs;
                if (currentLandscape != null) {
                    // endPositionMs counts as inside the landscape, hence the +1. Example: end
                    // 1999 at position 1500 leaves 500 ms.
                    long timeLeftInLandscape = currentLandscape.endPositionMs - positionMs + 1 ;
                    timePassedMs = Math.min(deltaLeftMs, timeLeftInLandscape);
                    result = currentLandscape.predict(result, timePassedMs);
                    deltaLeftMs -= timePassedMs;
                    positionMs += timePassedMs;
                } else if (nextLandscape == null) {
                    // No more landscapes: fade towards the origin for the remaining time
                    result[0] *= 1.0 - deltaLeftMs / (float) GLOBAL_HEAD_PREDICTION_THRESHOLD_MS;
                    result[1] *= 1.0 - deltaLeftMs / (float) GLOBAL_HEAD_PREDICTION_THRESHOLD_MS;
                    break;
                } else {
                    // Gap before the next landscape: fade towards the origin
                    timePassedMs = Math.min(deltaLeftMs, nextLandscape.startPositionMs - positionMs);
                    result[0] *= 1.0 - timePassedMs / (float) GLOBAL_HEAD_PREDICTION_THRESHOLD_MS;
                    result[1] *= 1.0 - timePassedMs / (float) GLOBAL_HEAD_PREDICTION_THRESHOLD_MS;
                    deltaLeftMs -= timePassedMs;
                    positionMs += timePassedMs;
                }

                // Stops when the budget is used up, or when a step covered no time, which would
                // otherwise repeat forever at the same position.
                if (deltaLeftMs <= 0 || timePassedMs <= 0) {
                    break;
                }

                // Step ahead
                if (nextLandscape == null) {
                    currentLandscape = null;
                } else if (nextLandscape.contains(positionMs)){
                    currentLandscape = nextLandscape;
                    nextLandscape = this.vrMediaPlayer.viewPredictionRenderer.getNextNonOverlapLandscape(nextLandscape);
                } else if (nextLandscape.compare(positionMs) < 0){
                    currentLandscape =  null;
                } else {
                    // Look up landscapes again at the new position
                    currentLandscape = this.vrMediaPlayer.viewPredictionRenderer.getLandscapeByPositionMs(positionMs);
                    nextLandscape = currentLandscape == null?
                            this.vrMediaPlayer.viewPredictionRenderer.getLandscapeAfterPositionMs(positionMs) :
                            this.vrMediaPlayer.viewPredictionRenderer.getNextNonOverlapLandscape(currentLandscape);
                }
            } // while (deltaLeftMs > 0)

            VrLog.d(TAG, "LANDSCAPE predicts orientation will be {"
                    + Math.toDegrees(result[0])
                    + "," + Math.toDegrees(result[1]) + "}");
        }

        return result;
    }

    protected long getEffectiveBitrate() {
        // Using derated bandwidth estimate for safety.
        long effectiveBitrate = this.bandwidthMeter.getBitrateEstimate();
        // With no measurement yet, maxInitialBitrate is used as is. Only a measured value is
        // scaled by bandwidthFraction.
        if (effectiveBitrate == BandwidthMeter.NO_ESTIMATE) {
            effectiveBitrate = this.maxInitialBitrate;
        } else {
            effectiveBitrate = (long) (effectiveBitrate * this.bandwidthFraction);
        }

        // Degrade the estimate when it is outdated while a transfer is in process.
        long sampledTimeMs = bandwidthMeter.getSampledTimeMs();
        long sampledAgeMs = SystemClock.elapsedRealtime() - sampledTimeMs;
        if (sampledTimeMs != -1) {
            VrLog.d(TAG, "Estimated available bandwidth = " + effectiveBitrate / 1024. / 1024. + "Mbps, estimated " + sampledAgeMs + "ms ago at system time " + sampledTimeMs);
            if (bandwidthMeter.isTransferInProcess()) {
                if (sampledAgeMs > BITRATE_ESTIMATION_AGE_LIMIT_MS) {
                    // Halve the estimate for each age limit interval elapsed since the last sample
                    double degradeRatio = Math.pow(
                            BITRATE_ESTIMATION_AGE_DEGRADE,
                            ((double) sampledAgeMs / BITRATE_ESTIMATION_AGE_LIMIT_MS)
                    );
                    effectiveBitrate = (long) (effectiveBitrate * degradeRatio);

                    VrLog.d(TAG, "Bandwidth estimation is outdated. Degrade estimate to "
                            + effectiveBitrate / 1024. / 1024. + "Mbps");
                }
            }
        }

        return effectiveBitrate;
    }

    protected long getEffectiveResponseTimeUs() {
        // Response time estimate in ms
        long effectiveResponseTimeu = this.bandwidthMeter.getResponseTimeMsEstimate();
        // The meter reports milliseconds while initialResponseTimeUs is already in microseconds,
        // so only the measured value is multiplied by 1000.
        if (effectiveResponseTimeu == BandwidthMeter.NO_ESTIMATE) {
            effectiveResponseTimeu = this.initialResponseTimeUs;
        } else {
            effectiveResponseTimeu = effectiveResponseTimeu * 1000;
        }
        VrLog.d(TAG, "Estimated CDN response time = " + effectiveResponseTimeu / 1000 + "ms");
        return effectiveResponseTimeu;
    }

    /**
     * Only data still missing from the holder is counted: the init segment when format is null,
     * the index when segmentIndex is null. With neither missing the result is 0.
     */
    protected static long estimateTimeToFetchInitChunksUs(RepresentationHolder representationHolder, long effectiveBitrate, long effectiveResponseTimeUs) {
        RangedUri initUri = null;
        RangedUri indexUri = null;

        if (representationHolder.format == null) {
            initUri = representationHolder.representation.getInitializationUri();
        }
        if (representationHolder.segmentIndex == null) {
            indexUri = representationHolder.representation.getIndexUri();
        }

        long result;
        if (initUri == null && indexUri == null) {
            result = 0;
        } else {
            // 8000000 = bits per byte * microseconds per second
            long fetchTimeUs = 0;
            int fetches = 0;
            if (indexUri != null) {
                // Math.max(1, ...) avoids dividing by zero, and a negative length counts as zero
                // bytes. Example: 4000 bytes at 8,000,000 bps takes 4000 us.
                fetchTimeUs += Math.max(indexUri.length, 0) * 8000000L / Math.max(1, effectiveBitrate);
                fetches += 1;
            }
            if (initUri != null) {
                fetchTimeUs += Math.max(initUri.length, 0) * 8000000L / Math.max(1, effectiveBitrate);
                fetches += 1;
                // A successful merge means init and index come in one request, so only one
                // response time is added for both.
                if (initUri.attemptMerge(indexUri) != null) {
                    fetches -= 1;
                }
            }

            result = fetchTimeUs
                + effectiveResponseTimeUs * fetches;
        }
        return result;
    }
    /**
     * Estimate time to fetch & start playing a chunk, including response time,
     * any pending init data and a fixed overhead.
     *
     * @param format                   format of the chunk; its bitrate gives the chunk size when
     *                                 the segment index does not provide one
     * @param segmentIndex             chunk index, negative if unknown
     * @param chunkSizeUs              duration of the chunk in microseconds
     * @param effectiveBitrate         available bandwidth in bits per second
     * @param effectiveResponseTimeUs  expected response time in microseconds
     */
    protected long estimateTimeToPlayUs(Format format, int segmentIndex, long chunkSizeUs, long effectiveBitrate, long effectiveResponseTimeUs) {
        // Chunk byte length derived from the format bitrate (8000000 = bits per byte * us per second)
        long chunkFetchingBytesLength = format.bitrate * chunkSizeUs
                / 8000000L;

        // Determine chunk length for this format & segmentIndex if available.
        RepresentationHolder representationHolder = fastRepresentationHolders.get(format.uniqueId);
        if (representationHolder == null) {
            representationHolder = representationHolders.get(format.id);
            fastRepresentationHolders.put(format.uniqueId, representationHolder);
        }
        if (representationHolder.segmentIndex != null && segmentIndex >= 0) {
            // segmentIndex arrives shifted by segmentNumShift. Numbers outside 0..lastSegNum keep
            // the bitrate-based size.
            int segNum = segmentIndex - representationHolder.segmentNumShift;
            int lastSegNum = representationHolder.segmentIndex.getLastSegmentNum();
            if (segNum >= 0 && segNum <= lastSegNum) {
                RangedUri url = representationHolder.segmentIndex.getSegmentUrl(segNum);
                if (url.length > 0) {
                    chunkFetchingBytesLength = url.length;
                }
            }
        }

        // Response time, plus pending init data, plus the fraction of the chunk needed to play
        long result = (long) (effectiveResponseTimeUs
            + estimateTimeToFetchInitChunksUs(representationHolder, effectiveBitrate, effectiveResponseTimeUs)
            + 8000000L * chunkFetchingBytesLength * this.chunkFractionToPlay
            / Math.max(1, effectiveBitrate));
        result += 400000L; // Fixed extra overhead
        return result;
    }

    /**
     * Get time till next chunk starts
     *
     * @param queue              queue of the fetched chunks from which next will be taken
     * @param playbackPositionUs current playback position in microseconds
     * @return estimated time in micro-sec till next chunk will start
     */
    protected static long getTimeTillNextChunkUs(List<? extends MediaChunk> queue, long playbackPositionUs) {
        // Takes the first chunk still playing at the position. An empty queue, or one already
        // behind playback, gives 0.
        long currentChunkEndTimeUs = 0;
        for (MediaChunk chunk : queue) {
            if (chunk.endTimeUs > playbackPositionUs) {
                currentChunkEndTimeUs = chunk.endTimeUs;
                break;
            }
        }
        return Math.max(0, currentChunkEndTimeUs - playbackPositionUs);
    }

    public long getMaxBufferingLengthUs() {
        return maxBufferingLengthUs;
    }
    public long getEvaluationTimePeriodMs() { return evaluationTimePeriodMs; }

    protected static class FormatAndEstimatedTime {
        public final Format format;
        public final long estimatedTimeUs;

        public FormatAndEstimatedTime(Format format, long estimatedTimeUs) {
            this.format = format;
            this.estimatedTimeUs = estimatedTimeUs;
        }
    }
}
