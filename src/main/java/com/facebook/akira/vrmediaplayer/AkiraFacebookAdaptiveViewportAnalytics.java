/*
 * Collects quality and timing statistics for one video playback session and sends them as a single
 * analytics event when the session ends. The player reports format downloads, viewport switches,
 * state changes, rendered frames, bandwidth samples and frame drops through the listener methods,
 * and each one appends to or updates a shared PlaybackStats instance. onStartMovie resets
 * everything and starts recording. onStopMovieOrRelease runs when the movie ends, when the player
 * goes idle after starting, or when the player calls it directly; it closes any open pause or
 * buffering interval, summarizes the samples into counts, percentiles, sums and averages, logs the
 * event, and resets again.
 */
package com.facebook.akira.vrmediaplayer;

import android.os.Build;

import com.google.android.exoplayer.chunk.Format;
import com.lorletix.vrmediaplayer.VrLog;
import com.lorletix.vrmediaplayer.VrMediaPlayer;
import com.lorletix.vrmediaplayer.adaptive.AdaptiveViewportMath;
import com.lorletix.vrmediaplayer.analytics.FacebookAnalyticsHelper;
import com.lorletix.vrmediaplayer.analytics.QualityScoreHelper;
import com.lorletix.vrmediaplayer.mpd.VrFormat;
import com.lorletix.vrmediaplayer.mpd.VrMetadata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.facebook.akira.logging.AnalyticsEvent;

public class AkiraFacebookAdaptiveViewportAnalytics implements VrMediaPlayer.AdaptiveViewportAnalytics {
    private static final String TAG = "FacebookAdaptiveViewportAnalytics";

    private static final String EXTRA_PROJECTION = "projection";
    private static final String EXTRA_START_TIME = "start_time";
    private static final String EXTRA_PLAYBACK_TIME_MS = "playback_time_ms";
    private static final String EXTRA_PLAYBACK_PERCENTAGE = "playback_percentage";
    private static final String EXTRA_TOTAL_TIME_SPENT_MS = "total_time_spent_ms";
    /**
     * Prefix keys are joined with a threshold, for example "count_buffering_above_500" or
     * "count_dropped_frames_res_below_2000".
     */
    private static final String EXTRA_BUFFERING_COUNT_ABOVE_PREFIX = "count_buffering_above_";
    private static final String EXTRA_DROPPED_FRAMES_RES_COUNT_BELOW_PREFIX = "count_dropped_frames_res_below_";
    private static final String EXTRA_FORMAT_CHANGES = "format_changes";
    private static final String EXTRA_VIDEO_SIZE_CHANGES = "video_size_changes";
    private static final String EXTRA_FORMAT_DOWNLOAD_CHANGES = "format_download_changes";
    private static final String EXTRA_PREFIX_BUFFERING = "buffering_";
    private static final String EXTRA_PREFIX_BUFFERLENGTH = "buffer_length_";
    private static final String EXTRA_PREFIX_DISTANCE = "distance_";
    private static final String EXTRA_PREFIX_BANDWIDTH = "bandwidth_";
    private static final String EXTRA_DROPPED_FRAMES = "dropped_frames";
    private static final String EXTRA_FPS = "fps";
    private static final String EXTRA_PAUSED_TIME_MS = "paused_time_ms";
    private static final String EXTRA_PREFIX_BITRATE = "bitrate_";
    private static final String EXTRA_PREFIX_SCORE = "score_";
    private static final String EXTRA_IS_3D = "is_3d";
    private static final String EXTRA_SUFFIX_AVERAGE = "average";
    private static final String EXTRA_SUFFIX_MIN = "min";
    private static final String EXTRA_SUFFIX_MAX = "max";
    private static final String EXTRA_SUFFIX_COUNT = "count";
    private static final String EXTRA_SUFFIX_SUM = "sum";
    /**
     * A percentile key is the series prefix plus "p" plus the percentile, for example
     * "distance_p90".
     */
    private static final String EXTRA_SUFFIX_PERCENTILE_PREFIX = "p";
    private static final String EXTRA_DEVICE_NAME = "device_name";
    private static final String EXTRA_PREFIX_RESPONSE_TIME = "response_time_ms_";
    private static final String EXTRA_PROVIDER = "provider";
    private static final String EXTRA_CHANNEL = "channel";
    private static final String EXTRA_MIME_TYPE = "mime_type";
    private static final String EXTRA_DATA_SOURCE = "data_source";
    private static final String EXTRA_PREFIX_STALL_INTERVAL = "stall_interval_ms_";
    private static final String EXTRA_PREFIX_VIDEO_SIZE = "video_size_";
    private static final String EXTRA_EXPERIMENTS = "experiments";
    private static final String EXTRA_BOARD = "board";
    private static final String EXTRA_INITIAL_BUFFERING_TIME_MS = "initial_buffering_ms";
    private static final String EXTRA_TEST_NAME = "test_name";
    private static final String EXTRA_SAMPLE_SOURCE = "sample_source";
    private static final String EXTRA_AUDIO_RENDERERS = "audio_renderers";
    private static final String EXTRA_PREFIX_EFFECTIVE_RESOLUTION = "effective_resolution_";
    private static final String EXTRA_PREFIX_EFFECTIVE_RESOLUTION_DIFFS = "resolution_jump_";
    private static final String EXTRA_PREFIX_FRAME_RELEASE_ADVANTAGE = "frame_release_advantage_us_";
    private static final String EXTRA_PREFIX_FRAME_DECODING_DURATION = "frame_decoding_duration_us_";
    private static final String EXTRA_WATCH_TIME_MS = "watch_time_ms";

    private static final String EXTRA_MOVIE_URL = "movie_url";
    private static final String EXTRA_UNIQUE_ID = "unique_id";
    private static final String EXTRA_OVR_USER_ID = "userid";

    /**
     * These names are matched case-insensitively in parseProjection.
     */
    private static final String PROJECTION_CUBEMAP_32 = "CUBEMAP_32";
    private static final String PROJECTION_UNPADDED_CUBEMAP_32 = "UNPADDED_CUBEMAP_32";
    private static final String PROJECTION_OFFSET_CUBEMAP_23 = "OFFSET_CUBEMAP_23";
    private static final String PROJECTION_ROTATED_CUBEMAP_23 = "ROTATED_CUBEMAP_23";
    private static final String PROJECTION_STRETCHED_CUBEMAP_32 = "STRETCHED_OFFSET_CUBEMAP_32";

    private static final String EVENT_NAME = "adaptive_viewport_analytics";
    /**
     * The debug dump of the event is split into substrings of this many characters each.
     */
    private static final int MAX_LOG_LINE_LENGTH = 1000;

    // Gathers playback stats and logs them as an analytics event
    private static class PlaybackStats {
        /**
         * Every percentile list is ascending, which the single forward pass in logPercentileExtras
         * relies on, and every value is below 100, so each computed index falls inside the list.
         */
        private static final int[] BUFFERING_PERCENTILES = new int[]{25, 50, 75};
        private static final int[] DISTANCE_PERCENTILES = new int[]{25, 50, 75, 90, 95, 97, 99};
        private static final int[] BANDWIDTH_PERCENTILES = new int[]{5, 10, 25, 50, 75, 90, 95};
        private static final int[] QUALITY_PERCENTILES = new int[]{5, 10, 25, 50, 75, 90, 95};
        private static final int[] FRAME_TIMING_PERCENTILES = new int[]{1, 5, 10, 25, 50, 75, 90, 95, 99};

        /**
         * These thresholds must be ascending because the counting loop stops at the first
         * threshold a duration does not reach, so the buckets are cumulative.
         */
        private static final int[] BUFFERING_ABOVE_MS = new int[]{100, 250, 500, 1000, 2000};
        /**
         * Each resolution is tested against every threshold without stopping early. A 1920-pixel
         * drop counts in the 2000 through 4500 buckets, six in all.
         */
        private static final int[] FRAME_RES_BELOW = new int[]{1000, 1500, 2000, 2500, 3000, 3500, 4000, 4500};

        public long movieStartTime;
        /**
         * Only durations of closed intervals are stored. The first entry is reported separately as
         * initial buffering, and sendEvent removes it before the rest are summarized.
         */
        public List<Long> bufferingTimeMs;
        /**
         * Holds the larger of width and height for each dropped frame.
         */
        public List<Integer> droppedFramesRes;
        /**
         * Holds one whole-degree angle per rendered frame between the head direction and the
         * current viewport direction.
         */
        public List<Integer> angularDistanceFromViewport;
        public List<Long> bandwidth;
        public List<Integer> videoSize;
        public List<Long> bufferLength;
        public List<Long> effectiveResolution;
        public List<Long> effectiveResolutionDiffs;
        public List<Long> bitrate;
        public List<Long> qualityScore;
        public List<Long> responseTimeMs;
        public List<Long> stallIntervalsMs;
        public List<Long> frameReleaseAdvantageTimeUs;
        public List<Long> frameDecodingDurationUs;
        /**
         * Holds the furthest playback position seen, in nanoseconds, so seeking backwards never
         * lowers it.
         */
        public long playbackTimeNs;
        public long totalTimeSpentNs;
        public int formatChangeCount;
        public int videoSizeChangeCount;
        public int formatDownloadChangeCount;
        public int droppedFramesCount;
        public float fps;
        public long pausedTimeMs;
        public boolean is3d;
        public long durationMs;
        public String channel;
        public String provider;
        public String mimeType;
        public String uniqueID;
        public String movieUrl;
        private String ovrUserID;
        public String projectionName;
        public String dataSource;
        public String sampleSource;
        public String audioRendererClassNames;

        public PlaybackStats() {
            bufferingTimeMs = new ArrayList<>();
            droppedFramesRes = new ArrayList<>();
            angularDistanceFromViewport = new ArrayList<>();

            bandwidth = new ArrayList<>();
            videoSize = new ArrayList<>();

            bufferLength = new ArrayList<>();
            effectiveResolution = new ArrayList<>();
            effectiveResolutionDiffs = new ArrayList<>();
            bitrate = new ArrayList<>();
            qualityScore = new ArrayList<>();
            responseTimeMs = new ArrayList<>();
            stallIntervalsMs = new ArrayList<>();

            frameReleaseAdvantageTimeUs = new ArrayList<>();
            frameDecodingDurationUs = new ArrayList<>();

            playbackTimeNs = 0;
            is3d = false;
            durationMs = 0;

            audioRendererClassNames = "";
        }

        /**
         * Builds the event from the current field values and sample lists. The lists are sorted in
         * place while doing so, so one PlaybackStats object sends only one meaningful event.
         */
        public void sendEvent(String applicationName, String deviceName, String testName,
                              String experimentsString, String eventName) {
            AnalyticsEvent message = new AnalyticsEvent(eventName, applicationName);
            message.addExtra(EXTRA_DEVICE_NAME, deviceName);
            message.addExtra(EXTRA_TEST_NAME, testName);
            message.addExtra(EXTRA_EXPERIMENTS, experimentsString);
            message.addExtra(EXTRA_BOARD, Build.BOARD);
            message.addExtra(EXTRA_CHANNEL, channel);
            message.addExtra(EXTRA_PROVIDER, provider);
            message.addExtra(EXTRA_OVR_USER_ID, ovrUserID);
            message.addExtra(EXTRA_AUDIO_RENDERERS, audioRendererClassNames);
            message.addExtra(EXTRA_MIME_TYPE, mimeType);
            message.addExtra(EXTRA_UNIQUE_ID, uniqueID);
            message.addExtra(EXTRA_MOVIE_URL, movieUrl);

            message.addExtra(EXTRA_PROJECTION, projectionName);
            message.addExtra(EXTRA_START_TIME, movieStartTime);

            message.addExtra(EXTRA_PLAYBACK_TIME_MS, nanoToMs(playbackTimeNs));
            // The result is rounded to the nearest whole percent. 45000 ms played of 60000 gives
            // 75.0 + 0.5, which truncates to 75. An unknown duration of zero reports 0.
            int percentage = (durationMs > 0) ? (int) ((nanoToMs(playbackTimeNs) * 100) / (double) durationMs + 0.5) : 0;
            message.addExtra(EXTRA_PLAYBACK_PERCENTAGE, percentage);
            message.addExtra(EXTRA_TOTAL_TIME_SPENT_MS, nanoToMs(totalTimeSpentNs));
            message.addExtra(EXTRA_FORMAT_CHANGES, formatChangeCount);
            message.addExtra(EXTRA_VIDEO_SIZE_CHANGES, videoSizeChangeCount);
            message.addExtra(EXTRA_FORMAT_DOWNLOAD_CHANGES, formatDownloadChangeCount);
            message.addExtra(EXTRA_DROPPED_FRAMES, droppedFramesCount);
            // fps is sent as thousandths, rounded. 29.97 becomes 29970.5, which truncates to
            // 29970.
            message.addExtra(EXTRA_FPS, (long)(fps * 1000 + 0.5));
            message.addExtra(EXTRA_PAUSED_TIME_MS, pausedTimeMs);
            message.addExtra(EXTRA_IS_3D, is3d);
            if (dataSource != null) {
                message.addExtra(EXTRA_DATA_SOURCE, dataSource);
            }
            if (sampleSource != null) {
                message.addExtra(EXTRA_SAMPLE_SOURCE, sampleSource);
            }
            // initialBufferingTimeMs stays 0 when there are no samples, so the watch-time
            // subtraction below still works.
            long initialBufferingTimeMs = 0;
            if (!bufferingTimeMs.isEmpty()) {
                initialBufferingTimeMs = bufferingTimeMs.get(0);
                message.addExtra(EXTRA_INITIAL_BUFFERING_TIME_MS, initialBufferingTimeMs);
                bufferingTimeMs.remove(0);
            }

            long totalBufferingTimeMs = 0;
            int[] bufferingAboveCounts = new int[BUFFERING_ABOVE_MS.length];
            // Each remaining duration adds to the total and to every bucket it reaches. A 600 ms
            // stall counts in the 100, 250 and 500 buckets.
            for (long timeMs : bufferingTimeMs) {
                for (int i = 0; i < BUFFERING_ABOVE_MS.length; i++) {
                    if (timeMs >= BUFFERING_ABOVE_MS[i]) {
                        bufferingAboveCounts[i]++;
                    } else {
                        break;
                    }
                }
                totalBufferingTimeMs += timeMs;
            }
            for (int i = 0; i < BUFFERING_ABOVE_MS.length; i++) {
                message.addExtra(EXTRA_BUFFERING_COUNT_ABOVE_PREFIX + BUFFERING_ABOVE_MS[i],
                        bufferingAboveCounts[i]);
            }

            int[] droppedFramesResCountsBelow = new int[FRAME_RES_BELOW.length];
            for (int res : droppedFramesRes) {
                for (int i = 0; i < FRAME_RES_BELOW.length; i++) {
                    if (res < FRAME_RES_BELOW[i]) {
                        droppedFramesResCountsBelow[i]++;
                    }
                }
            }
            for (int i = 0; i < FRAME_RES_BELOW.length; i++) {
                message.addExtra(EXTRA_DROPPED_FRAMES_RES_COUNT_BELOW_PREFIX + FRAME_RES_BELOW[i],
                        droppedFramesResCountsBelow[i]);
            }

            // Watch time is wall time from onStartMovie to the end, minus all buffering (initial
            // and later) and all paused time, in milliseconds.
            message.addExtra(EXTRA_WATCH_TIME_MS,
                    nanoToMs(totalTimeSpentNs) - initialBufferingTimeMs - totalBufferingTimeMs - pausedTimeMs);

            // Buffering percentiles cover only the stalls after the initial one, because that one
            // was removed above.
            logPercentileExtras(message, bufferingTimeMs, EXTRA_PREFIX_BUFFERING, BUFFERING_PERCENTILES, true);

            logPercentileExtras(message, bufferLength, EXTRA_PREFIX_BUFFERLENGTH, BUFFERING_PERCENTILES, false);
            logPercentileExtras(message, angularDistanceFromViewport, EXTRA_PREFIX_DISTANCE, DISTANCE_PERCENTILES, false);
            logPercentileExtras(message, bandwidth, EXTRA_PREFIX_BANDWIDTH, BANDWIDTH_PERCENTILES, false);
            logPercentileExtras(message, videoSize, EXTRA_PREFIX_VIDEO_SIZE, QUALITY_PERCENTILES, false);
            logPercentileExtras(message, effectiveResolution, EXTRA_PREFIX_EFFECTIVE_RESOLUTION, QUALITY_PERCENTILES, false);
            logPercentileExtras(message, effectiveResolutionDiffs, EXTRA_PREFIX_EFFECTIVE_RESOLUTION_DIFFS, QUALITY_PERCENTILES, false);
            logPercentileExtras(message, bitrate, EXTRA_PREFIX_BITRATE, BANDWIDTH_PERCENTILES, false);
            logPercentileExtras(message, qualityScore, EXTRA_PREFIX_SCORE, QUALITY_PERCENTILES, false);
            logPercentileExtras(message, responseTimeMs, EXTRA_PREFIX_RESPONSE_TIME, BANDWIDTH_PERCENTILES, false);
            logPercentileExtras(message, stallIntervalsMs, EXTRA_PREFIX_STALL_INTERVAL, BUFFERING_PERCENTILES, true);

            logPercentileExtras(message, frameReleaseAdvantageTimeUs, EXTRA_PREFIX_FRAME_RELEASE_ADVANTAGE, FRAME_TIMING_PERCENTILES, false);
            logPercentileExtras(message, frameDecodingDurationUs, EXTRA_PREFIX_FRAME_DECODING_DURATION, FRAME_TIMING_PERCENTILES, true);
            // Log the event piecewise, in chunks of at most MAX_LOG_LINE_LENGTH characters.
            String fullString = "Event : " + message.toString();
            // The loop runs from 0 to numLines inclusive so that the remainder is logged. A
            // 2500-character string gives numLines 2 and the chunks 0–1000, 1000–2000 and
            // 2000–2500.
            int numLines = fullString.length() / MAX_LOG_LINE_LENGTH;
            for (int i = 0; i <= numLines; i++) {
                int startIndex = i * MAX_LOG_LINE_LENGTH;
                int endIndex = (i + 1) * MAX_LOG_LINE_LENGTH;
                endIndex = Math.min(fullString.length(), endIndex);
                VrLog.d(TAG, fullString.substring(startIndex, endIndex));
            }
            // The chunked debug output comes before message.log(), so it shows every extra added
            // above.
            message.log();
        }

        /**
         * Adds "count", the requested percentiles, optionally "sum", and "average", "min" and
         * "max" under the given prefix. Sorting happens on the caller's list in place. An empty
         * list yields only count 0 and, if requested, sum 0.
         */
        private static <T extends Number & Comparable<T>> void logPercentileExtras(
                AnalyticsEvent message, List<? extends T> list, String prefix, int[] percentiles,
                boolean shouldLogSum) {
            message.addExtra(prefix + EXTRA_SUFFIX_COUNT, list.size());
            // Sorting lets min and max be read from the ends and percentiles be read by position.
            Collections.sort(list);
            final int size = list.size();
            int listIndex = 0;
            long total = 0;
            int percentileIndex = 0;
            for (T data : list) {
                total += data.longValue();
                // percentiles must be ascending, because the loop stops at the first one that
                // doesn't match this element. Several percentiles can share one element in short
                // lists: with 4 samples, p5 and p10 both take index 0.
                while ((percentileIndex < percentiles.length)) {
                    int percentile = percentiles[percentileIndex];
                    // The percentile index is size times percentile over 100, truncated. With 10
                    // samples, p25, p50 and p75 select indexes 2, 5 and 7.
                    int percentileListIndex = (int) (size * (percentile / 100.0));
                    if (listIndex == percentileListIndex) {
                        message.addExtra(prefix + EXTRA_SUFFIX_PERCENTILE_PREFIX + percentile, data.longValue());
                        percentileIndex++;
                    } else {
                        break;
                    }
                }
                listIndex++;
            }
            if (shouldLogSum) {
                message.addExtra(prefix + EXTRA_SUFFIX_SUM, total);
            }
            if (!list.isEmpty()) {
                // The average uses long division and truncates. Samples 1, 2 and 2 give 5 / 3 = 1.
                message.addExtra(prefix + EXTRA_SUFFIX_AVERAGE, total / list.size());
                message.addExtra(prefix + EXTRA_SUFFIX_MIN, list.get(0).longValue());
                message.addExtra(prefix + EXTRA_SUFFIX_MAX, list.get(list.size() - 1).longValue());
            }
        }
    }

    /**
     * The player is queried for position, duration and the experiments string while the session is
     * recorded.
     */
    private final VrMediaPlayer vrMediaPlayer;

    private final String applicationName;
    private final String deviceName;
    /**
     * Maps a format id to the Format reported by onDownstreamFormatChanged. reset clears it, so
     * only formats downloaded after onStartMovie can be resolved by onViewportChange.
     */
    private final Map<String, Format> formats;
    private final String eventName;

    /**
     * Gates onStopMovieOrRelease so that at most one event is sent per onStartMovie, even if
     * several end signals arrive.
     */
    private boolean isRecording;
    private boolean hasStarted;
    private boolean wasBuffering;
    private boolean wasPaused;
    /**
     * Set on a viewport switch and cleared by the next rendered frame, so the resolution jump is
     * measured exactly once per switch.
     */
    private boolean nextFrameIsFormatChange;

    private int currentWidth;
    private int currentHeight;
    private int currentBitrate;
    /**
     * Holds the effective resolution of the last rendered frame. It is 0 until a frame has been
     * scored, and at 0 no jump is recorded.
     */
    private long lastEffectiveResolution;
    private long movieStartTimeNs;
    private long startBufferingTimeNs;
    private long startPausedTimeNs;
    private VrMetadata.YawPitch currentViewportAngles;
    private Format currentFormat;
    private QualityScoreHelper.Projection currentProjection;
    private String ovrUserID;
    private String testName;

    private PlaybackStats playbackStats;
    private VrMediaPlayer.PlayerAnalytics.VideoInfo videoInfo;

    public AkiraFacebookAdaptiveViewportAnalytics(VrMediaPlayer vrMediaPlayer,
                                            String applicationName) {
        this(vrMediaPlayer, applicationName, EVENT_NAME);
    }

    /**
     * deviceName is read once here. reset also creates the first PlaybackStats, because
     * playbackStats is still null at this point.
     */
    public AkiraFacebookAdaptiveViewportAnalytics(VrMediaPlayer vrMediaPlayer,
                                                  String applicationName,
                                                  String eventName) {
        this.vrMediaPlayer = vrMediaPlayer;
        this.applicationName = applicationName;
        this.deviceName = FacebookAnalyticsHelper.getDeviceName();
        this.formats = new HashMap<>();
        this.eventName = eventName;

        reset();
    }

    /**
     * Returns this for chaining. The id is copied into the stats only at the next onStartMovie, so
     * it must be set before that call to appear in the event.
     */
    public AkiraFacebookAdaptiveViewportAnalytics setOVRUserID(String ovrUserID) {
        this.ovrUserID = ovrUserID;
        return this;
    }

    @Override
    public synchronized void onStartMovie(VrMediaPlayer.PlayerAnalytics.VideoInfo videoInfo) {
        // reset discards any unsent statistics from a previous session, along with known formats
        // and viewport angles.
        reset();
        this.isRecording = true;
        this.videoInfo = videoInfo;
        this.playbackStats.movieUrl = videoInfo.url;
        this.playbackStats.projectionName = videoInfo.projection;
        this.playbackStats.uniqueID = videoInfo.uniqueID;
        this.playbackStats.channel = videoInfo.channel;
        this.playbackStats.provider = videoInfo.provider;
        this.playbackStats.ovrUserID = ovrUserID;

        currentProjection = parseProjection(videoInfo.projection);
        // Start time is recorded in whole seconds since the epoch. Durations use the monotonic
        // nanosecond clock below.
        playbackStats.movieStartTime = System.currentTimeMillis() / 1000L;
        movieStartTimeNs = getCurrentNanoTime();
    }

    @Override
    public void onAudioTrackRenderers(String audioRendererClassNames) {
        playbackStats.audioRendererClassNames = audioRendererClassNames;
    }

    @Override
    public void onFrameStall(long intervalNs) {
        // Stall intervals are truncated to whole milliseconds.
        playbackStats.stallIntervalsMs.add(nanoToMs(intervalNs));
    }

    /**
     * testName is read when the event is sent, so it can be changed at any point before the
     * session ends.
     */
    public void setTestName(String testName) {
        this.testName = testName;
    }

    @Override
    public synchronized void onStopMovieOrRelease() {
        if (isRecording) {
            // Pause and buffering intervals still open at the end are closed first, so their time
            // is counted in pausedTimeMs and bufferingTimeMs and removed from watch time.
            if (wasPaused) {
                playbackStats.pausedTimeMs += nanoToMs(
                        getCurrentNanoTime() - startPausedTimeNs);
                wasPaused = false;
            }
            if (wasBuffering) {
                playbackStats.bufferingTimeMs.add(nanoToMs(
                        getCurrentNanoTime() - startBufferingTimeNs));
                wasBuffering = false;
            }
            // totalTimeSpentNs is measured from onStartMovie, including buffering and pauses.
            playbackStats.totalTimeSpentNs = getCurrentNanoTime() - movieStartTimeNs;
            playbackStats.sendEvent(applicationName, deviceName, testName,
                    vrMediaPlayer.getExperimentsString(), eventName);

            reset();
        }
    }

    @Override
    public void onStateChanged(boolean playWhenReady, int state) {
        // Any pause in progress is closed on every state change. If the player is still ready and
        // not playing, the branch below reopens it from the current time, so paused time
        // accumulates without double counting.
        if (wasPaused) {
            playbackStats.pausedTimeMs += nanoToMs(
                    getCurrentNanoTime() - startPausedTimeNs);
            wasPaused = false;
        }

        // hasStarted lets an initial idle state pass without ending the session. Only a return to
        // idle after some other state does.
        if (state != VrMediaPlayer.STATE_IDLE) {
            hasStarted = true;
        }

        // Preparing and buffering count as buffering time
        if (state == VrMediaPlayer.STATE_PREPARING || state == VrMediaPlayer.STATE_BUFFERING) {
            if (!wasBuffering) {
                wasBuffering = true;
                startBufferingTimeNs = getCurrentNanoTime();
            }
        } else {
            if (wasBuffering) {
                playbackStats.bufferingTimeMs.add(nanoToMs(
                        getCurrentNanoTime() - startBufferingTimeNs));
                wasBuffering = false;
            }
            // Ready with playWhenReady false counts as paused. Ready with playWhenReady true is
            // normal playback and records nothing.
            if (!playWhenReady && state == VrMediaPlayer.STATE_READY) {
                if (!wasPaused) {
                    wasPaused = true;
                    startPausedTimeNs = getCurrentNanoTime();
                }
            } else if (!playWhenReady && state == VrMediaPlayer.STATE_IDLE && hasStarted ||
                    state == VrMediaPlayer.STATE_ENDED) {
                // The session ends at STATE_ENDED, or at idle with playWhenReady false once some
                // non-idle state has been seen. Idle with playWhenReady true is not treated as an
                // end.
                onStopMovieOrRelease();
            }
        }
    }

    @Override
    public void onViewportChange(String formatId) {
        // An id with no matching downstream format only logs a warning. Current format, bitrate
        // and counters stay unchanged.
        if (!formats.containsKey(formatId)) {
            VrLog.w(TAG, "Format ID " + formatId + " not found in map");
        } else {
            currentFormat = formats.get(formatId);
            playbackStats.fps = currentFormat.frameRate;
            // Each switch records its pixel count, for example 1920 × 960 = 1843200, feeding the
            // video_size percentiles.
            playbackStats.videoSize.add(currentFormat.width * currentFormat.height);
            playbackStats.mimeType = currentFormat.mimeType;

            VrMetadata vrMetadata = null;
            if (currentFormat instanceof VrFormat) {
                VrFormat vrFormat = (VrFormat) currentFormat;
                vrMetadata = vrFormat.getVrMetadata();
            }
            // Without adaptive viewport, or before the first onStartMovie, the angles stay at the
            // (0, 0) set by reset.
            if (videoInfo != null && videoInfo.useAdaptiveViewport && vrMetadata != null) {
                currentViewportAngles = vrMetadata.getYawPitch();
            }
            if (vrMetadata != null) {
                playbackStats.is3d = vrMetadata.is_stereoscopic;
            } else {
                int width = currentFormat.width;
                int height = currentFormat.height;
                // Without VR metadata, stereo is inferred from shape. A plain cubemap counts as 3D
                // when width:height is 3:4, such as 1536×2048. The offset and rotated cubemaps
                // count as 3D at 4:3, such as 2048×1536.
                playbackStats.is3d = currentProjection ==
                        QualityScoreHelper.Projection.CUBEMAP && width * 4 == height * 3 ||
                        currentProjection == QualityScoreHelper.Projection.OFFSET_Z07_CUBEMAP &&
                                width * 3 == height * 4 ||
                        currentProjection == QualityScoreHelper.Projection.ROTATED_CUBEMAP &&
                                width * 3 == height * 4;
            }
            // The bitrate takes effect from the next rendered frame, where it is used for the
            // bitrate and quality-score samples.
            currentBitrate = currentFormat.bitrate;
            ++playbackStats.formatChangeCount;
            nextFrameIsFormatChange = true;
        }
    }

    @Override
    public void onVideoSizeChanged(int width, int height) {
        // Only the count of size changes reaches the event.
        currentWidth = width;
        currentHeight = height;
        ++playbackStats.videoSizeChangeCount;
    }

    @Override
    public synchronized void onTextureRendered(long presentationTimeNs, float[] currentHeadOrientation) {
        // currentHeadOrientation is read as yaw at index 0 and pitch at index 1 against the
        // viewport angles from the last viewport switch.
        if (videoInfo != null && videoInfo.useAdaptiveViewport) {
            double distanceRad = AdaptiveViewportMath.angularDistance(
                    currentViewportAngles.yaw, currentViewportAngles.pitch,
                    currentHeadOrientation[0], currentHeadOrientation[1]);
            playbackStats.angularDistanceFromViewport.add((int)Math.round(Math.toDegrees(distanceRad)));
        }
        // getCurrentPosition is scaled by one million to nanoseconds, and the maximum is kept.
        playbackStats.playbackTimeNs = Math.max(playbackStats.playbackTimeNs,
                vrMediaPlayer.getCurrentPosition() * 1000L * 1000L);
        // The duration is requested until a nonzero value is returned, and then fixed for the
        // session.
        if (playbackStats.durationMs == 0) {
            playbackStats.durationMs = vrMediaPlayer.getDuration();
        }

        // Formats that are not VrFormat produce no effective-resolution, bitrate or quality
        // samples.
        if (currentFormat instanceof VrFormat) {
            double score = QualityScoreApproximator.getScore(currentHeadOrientation,
                    (VrFormat) currentFormat);
            double resolution = AdaptiveViewportMath.getEffectivePixelArea(
                    (VrFormat) currentFormat) * score;
            // The effective resolution is the square root of the effective pixel area scaled by
            // the view score. An area of 4,000,000 with a score of 0.25 gives sqrt(1,000,000) =
            // 1000.
            long effectiveResolution = (long) Math.sqrt(resolution);
            if (nextFrameIsFormatChange) {
                nextFrameIsFormatChange = false;
                if (lastEffectiveResolution > 0) {
                    // The jump is the absolute change from the last frame before the switch, so a
                    // drop from 1200 to 1000 and a rise from 1000 to 1200 both record 200.
                    long diff = Math.abs(lastEffectiveResolution - effectiveResolution);
                    playbackStats.effectiveResolutionDiffs.add(diff);
                }
            }
            lastEffectiveResolution = effectiveResolution;
            playbackStats.effectiveResolution.add(effectiveResolution);

            // Frames without a positive bitrate are skipped, which keeps the division below from
            // dividing by zero.
            if (currentBitrate > 0) {
                playbackStats.bitrate.add((long) currentBitrate);
                // The quality score is scaled resolution per bit of bitrate. A resolution of
                // 1,000,000 at 5,000,000 bps gives 1E06 × 1,000,000 / 5,000,000 = 200000.
                playbackStats.qualityScore.add((long) (1E06 * resolution / currentBitrate));
            }
        }
    }

    @Override
    public void onDownstreamFormatChanged(Format format) {
        ++playbackStats.formatDownloadChangeCount;
        // A later format with the same id replaces the earlier one. The counter still rises for
        // every call.
        formats.put(format.id, format);
    }

    @Override
    public void onBandwidthSample(long elapsedTimeUs, long bytes, long bitrate,
                                  long responseTimeMs,
                                  long bufferLengthMs) {
        // Bandwidth and buffer length are recorded for every sample.
        playbackStats.bandwidth.add(bitrate);
        playbackStats.bufferLength.add(bufferLengthMs);

        // Negative response times are left out of the response-time percentiles.
        if (responseTimeMs >= 0) {
            playbackStats.responseTimeMs.add(responseTimeMs);
        }
    }

    @Override
    public void onDataSourceChanged(String dataSourceClassName) {
        playbackStats.dataSource = dataSourceClassName;
    }

    @Override
    public void onSampleSourceChanged(String sampleSourceClassName) {
        playbackStats.sampleSource = sampleSourceClassName;
    }

    @Override
    public void onFrameDecoded(long positionUs, long presentationTimeUs,
                               long decodingDurationNs) {
        // A positive value means the frame was decoded before its presentation time. 33000 µs
        // presentation at a 30000 µs position gives 3000.
        playbackStats.frameReleaseAdvantageTimeUs.add(presentationTimeUs - positionUs);
        // Nanoseconds are converted to microseconds with truncation, so 1999 ns becomes 1 µs.
        playbackStats.frameDecodingDurationUs.add(decodingDurationNs / 1000L);
    }

    @Override
    public void onDroppedFrames(long elapsedTimeUs, int droppedFramesCount) {
        // This accumulates batch counts and is independent of the per-frame resolution list filled
        // by onSingleFrameDropped.
        playbackStats.droppedFramesCount += droppedFramesCount;
    }

    @Override
    public void onSingleFrameDropped(int width, int height) {
        // The larger side is compared against FRAME_RES_BELOW, so a 1920×1080 drop is stored as
        // 1920.
        playbackStats.droppedFramesRes.add(Math.max(width, height));
    }

    private void reset() {
        isRecording = false;
        hasStarted = false;
        nextFrameIsFormatChange = false;
        wasBuffering = false;
        wasPaused = false;

        movieStartTimeNs = 0;
        startBufferingTimeNs = 0;
        startPausedTimeNs = 0;
        currentWidth = 0;
        currentHeight = 0;
        currentBitrate = 0;
        lastEffectiveResolution = 0;
        currentViewportAngles = new VrMetadata.YawPitch(0.0F, 0.0F);
        currentProjection = QualityScoreHelper.Projection.UNDEFINED;

        formats.clear();
        currentFormat = null;

        // dataSource is the only value carried into the new stats object, so a data source
        // reported once still appears in later sessions. All other fields and samples start empty.
        if (playbackStats != null) {
            PlaybackStats temp = new PlaybackStats();
            temp.dataSource = playbackStats.dataSource;
            playbackStats = temp;
        } else {
            playbackStats = new PlaybackStats();
        }
    }

    private static long getCurrentNanoTime() {
        return System.nanoTime();
    }

    /**
     * Integer division truncates, so 1,999,999 ns becomes 1 ms, and negative inputs truncate
     * toward zero.
     */
    private static long nanoToMs(long nanos) {
        return nanos / 1000 / 1000;
    }

    private static QualityScoreHelper.Projection parseProjection(String projection) {
        // The comparison is case-insensitive, and null or unrecognized names give UNDEFINED. Both
        // the padded and unpadded 3×2 cubemap names map to CUBEMAP, and the stretched name maps to
        // OFFSET_Z05_CUBEMAP.
        return PROJECTION_CUBEMAP_32.equalsIgnoreCase(projection) ?
                QualityScoreHelper.Projection.CUBEMAP:
                (PROJECTION_UNPADDED_CUBEMAP_32.equalsIgnoreCase(projection) ?
                        QualityScoreHelper.Projection.CUBEMAP :
                        (PROJECTION_OFFSET_CUBEMAP_23.equalsIgnoreCase(projection) ?
                                QualityScoreHelper.Projection.OFFSET_Z07_CUBEMAP :
                                (PROJECTION_ROTATED_CUBEMAP_23.equalsIgnoreCase(projection) ?
                                        QualityScoreHelper.Projection.ROTATED_CUBEMAP :
                                        (PROJECTION_STRETCHED_CUBEMAP_32.equalsIgnoreCase(projection) ?
                                                QualityScoreHelper.Projection.OFFSET_Z05_CUBEMAP :
                                                QualityScoreHelper.Projection.UNDEFINED))));
    }
}
