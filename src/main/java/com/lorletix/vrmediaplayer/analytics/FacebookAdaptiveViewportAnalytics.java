/*
 * Collects one movie's playback statistics from player callbacks and sends them as a single
 * analytics event when the movie stops, ends or the player is released. onStartMovie resets the
 * state and starts recording; state, format, frame, bandwidth and decoder callbacks then add
 * counters, open and close pause and buffering timers, and append samples to one PlaybackStats
 * object. onStopMovieOrRelease closes any open interval, records total time and calls sendEvent,
 * which turns each sample list into count, percentile, sum, average, min and max extras.
 * Downloaded formats are cached by id so that later viewport changes can look them up. Only
 * onStartMovie, onStopMovieOrRelease and onTextureRendered are synchronized; the other callbacks
 * write the shared stats without the lock.
 */
package com.lorletix.vrmediaplayer.analytics;

import android.os.Build;

import com.google.android.exoplayer.chunk.Format;
import com.lorletix.vrmediaplayer.VrLog;
import com.lorletix.vrmediaplayer.VrMediaPlayer;
import com.lorletix.vrmediaplayer.VrMediaPlayer.PlayerAnalytics.VideoInfo;
import com.lorletix.vrmediaplayer.adaptive.AdaptiveViewportMath;
import com.lorletix.vrmediaplayer.analytics.QualityScoreHelper.Projection;
import com.lorletix.vrmediaplayer.mpd.VrFormat;
import com.lorletix.vrmediaplayer.mpd.VrMetadata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.facebook.akira.logging.AnalyticsEvent;

/**
 * Implementation of AdaptiveViewportAnalytics for Facebook.  If this implementation is used with a
 * VR media player, analytics are recorded during playback and logged as a single event at the end
 * of playback.
 */
public class FacebookAdaptiveViewportAnalytics
    implements VrMediaPlayer.AdaptiveViewportAnalytics {

  /**
   * Uses the default event name.
   */
  public FacebookAdaptiveViewportAnalytics(
      VrMediaPlayer vrMediaPlayer, String applicationName) {
    this(vrMediaPlayer, applicationName, EVENT_NAME);
  }

  /**
   * The device name is read once here and reused for every movie's event.
   */
  public FacebookAdaptiveViewportAnalytics(
      VrMediaPlayer vrMediaPlayer, String applicationName, String eventName) {
    this.vrMediaPlayer = vrMediaPlayer;
    this.applicationName = applicationName;
    this.deviceName = FacebookAnalyticsHelper.getDeviceName();
    // The map must exist before reset() runs, because reset() clears it.
    this.formats = new HashMap<String, Format>();

    this.eventName = eventName;

    // reset() creates the first PlaybackStats, so callbacks that arrive before any movie starts
    // have an object to write into.
    reset();
  }

  /**
   * Returns this so calls can be chained. The id is copied into the stats only at the next
   * onStartMovie, so setting it mid-movie does not change the current movie's event.
   */
  public FacebookAdaptiveViewportAnalytics setOVRUserID(String ovrUserID) {
    this.ovrUserID = ovrUserID;
    return this;
  }

  @Override
  public synchronized void onStartMovie(VideoInfo videoInfo) {
    reset();
    isRecording = true;

    this.videoInfo = videoInfo;
    playbackStats.movieUrl = videoInfo.url;
    playbackStats.projectionName = videoInfo.projection;
    playbackStats.uniqueID = videoInfo.uniqueID;
    playbackStats.channel = videoInfo.channel;
    playbackStats.provider = videoInfo.provider;
    playbackStats.ovrUserID = ovrUserID;
    currentProjection = parseProjection(videoInfo.projection);
    // Wall-clock seconds, sent as the start time. Durations use the separate monotonic clock
    // below, so clock adjustments do not distort them.
    playbackStats.movieStartTime = System.currentTimeMillis() / 1000;
    movieStartTimeNs = getCurrentNanoTime();
  }

  @Override
  public void onAudioTrackRenderers(String audioRendererClassNames) {
    playbackStats.audioRendererClassNames = audioRendererClassNames;
  }

  @Override
  public void onFrameStall(long stallIntervalNs) {
    // Integer division truncates, so a stall of 16,999,999 ns is stored as 16 ms.
    playbackStats.stallIntervalsMs.add(stallIntervalNs / 1000L / 1000L);
  }

  /**
   * Not cleared by reset(), so the name stays on every later movie's event.
   */
  public void setTestName(String testName) {
    this.testName = testName;
  }

  @Override
  public synchronized void onStopMovieOrRelease() {
    // Guards against duplicate events: reset() at the end clears isRecording, so an ENDED state
    // followed by a release sends only one event.
    if (!isRecording) {
      return;
    }

    // Closes an interval still open at stop time, so a movie stopped while paused or buffering
    // still counts that time.
    if (wasPaused) {
      playbackStats.pausedTimeMs += nanoToMs(getCurrentNanoTime() - startPausedTimeNs);
      wasPaused = false;
    }
    if (wasBuffering) {
      playbackStats.bufferingTimeMs.add(nanoToMs(getCurrentNanoTime() - startBufferingTimeNs));
      wasBuffering = false;
    }
    // Measured on the monotonic clock from onStartMovie, including paused and buffering time.
    playbackStats.totalTimeSpentNs = getCurrentNanoTime() - movieStartTimeNs;

    playbackStats.sendEvent(
        applicationName,
        deviceName,
        testName,
        vrMediaPlayer.getExperimentsString(),
        eventName);
    reset();
  }

  @Override
  public void onStateChanged(boolean playWhenReady, int playbackState) {
    // Any state change closes an open pause interval. It is reopened below if the player is still
    // ready without playWhenReady, so paused time accumulates in pieces.
    if (wasPaused) {
      playbackStats.pausedTimeMs += nanoToMs(getCurrentNanoTime() - startPausedTimeNs);
      wasPaused = false;
    }
    // hasStarted keeps the initial idle state from ending the session before playback has left
    // it.
    if (playbackState != VrMediaPlayer.STATE_IDLE) {
      hasStarted = true;
    }
    // Buffering and preparing open a buffering interval, and any other state closes it. Repeated
    // buffering states keep the original start time.
    if (playbackState == VrMediaPlayer.STATE_BUFFERING
        || playbackState == VrMediaPlayer.STATE_PREPARING) {
      if (!wasBuffering) {
        wasBuffering = true;
        startBufferingTimeNs = getCurrentNanoTime();
      }
    } else {
      if (wasBuffering) {
        playbackStats.bufferingTimeMs.add(nanoToMs(getCurrentNanoTime() - startBufferingTimeNs));
        wasBuffering = false;
      }

      // Ready but not set to play means paused; an already open pause keeps its start time.
      if (!playWhenReady && playbackState == VrMediaPlayer.STATE_READY) {
        if (!wasPaused) {
          wasPaused = true;
          startPausedTimeNs = getCurrentNanoTime();
        }
      } else if ((!playWhenReady && playbackState == VrMediaPlayer.STATE_IDLE && hasStarted)
          || playbackState == VrMediaPlayer.STATE_ENDED) {
        onStopMovieOrRelease();
      }
    }
  }

  @Override
  public void onViewportChange(String formatId) {
    // Formats come from onDownstreamFormatChanged and are cleared on reset(), so a viewport change
    // for a format not downloaded during this movie is logged and changes nothing.
    if (!formats.containsKey(formatId)) {
      VrLog.w(TAG, "Format ID " + formatId + " not found in map");
      return;
    }
    currentFormat = formats.get(formatId);

    playbackStats.fps = currentFormat.frameRate;
    // One pixel count per viewport change, not per frame; for example 3840 × 2160 adds 8,294,400.
    playbackStats.videoSize.add(currentFormat.width * currentFormat.height);
    playbackStats.mimeType = currentFormat.mimeType;

    VrMetadata vrMetadata =
        currentFormat instanceof VrFormat ? ((VrFormat) currentFormat).getVrMetadata() : null;
    // Viewport angles move only for adaptive-viewport playback with metadata, as onStartMovie
    // told it (none before the first movie); otherwise the previous angles stay.
    if (videoInfo != null && videoInfo.useAdaptiveViewport && vrMetadata != null) {
      currentViewportAngles = vrMetadata.getYawPitch();
    }

    // Stereo flag from metadata when there is any. Otherwise it is inferred from the frame shape
    // for three cubemap projections, and is false for all other projections.
    if (vrMetadata != null) {
      playbackStats.is3d = vrMetadata.is_stereoscopic;
    } else {
      int width = currentFormat.width;
      int height = currentFormat.height;
      // For example, CUBEMAP at 3072 × 4096 gives 12288 == 12288 and counts as 3D; OFFSET_Z07 or
      // ROTATED at 4096 × 3072 gives 12288 == 12288 as well.
      playbackStats.is3d = (currentProjection == Projection.CUBEMAP && width * 4 == height * 3)
          || (currentProjection == Projection.OFFSET_Z07_CUBEMAP && width * 3 == height * 4)
          || (currentProjection == Projection.ROTATED_CUBEMAP && width * 3 == height * 4);
    }

    // Kept for the per-frame quality score in onTextureRendered.
    currentBitrate = currentFormat.bitrate;
    playbackStats.formatChangeCount++;
    // Tells the next rendered frame to record how far the effective resolution jumped.
    nextFrameIsFormatChange = true;
  }

  @Override
  public void onVideoSizeChanged(int width, int height) {
    // Only the change count reaches the event.
    currentWidth = width;
    currentHeight = height;
    playbackStats.videoSizeChangeCount++;
  }

  @Override
  public synchronized void onTextureRendered(long frameTimestampNs, float[] headOrientation) {
    // headOrientation must hold yaw at index 0 and pitch at index 1. Distance is stored rounded to
    // whole degrees. Before the first onStartMovie there is no movie to tell of the viewport.
    if (videoInfo != null && videoInfo.useAdaptiveViewport) {
      double angularDistance =
          AdaptiveViewportMath.angularDistance(
              currentViewportAngles.yaw,
              currentViewportAngles.pitch,
              headOrientation[0], // yaw
              headOrientation[1]); // pitch
      double angularDistanceDegrees = Math.toDegrees(angularDistance);
      playbackStats.angularDistanceFromViewport.add((int) Math.round(angularDistanceDegrees));
    }
    // The position in ms becomes ns, and the maximum is kept, so seeking backwards never lowers
    // it; 12,345 ms becomes 12,345,000,000 ns.
    playbackStats.playbackTimeNs =
        Math.max(playbackStats.playbackTimeNs, vrMediaPlayer.getCurrentPosition() * 1000000);
    // Read on each frame until the player reports a nonzero duration.
    if (playbackStats.durationMs == 0) {
      playbackStats.durationMs = vrMediaPlayer.getDuration();
    }

    // Before the first viewport change currentFormat is null, and the instanceof check is false,
    // so no quality samples are taken.
    if (currentFormat instanceof VrFormat) {
      double score = QualityScoreApproximator.getScore(headOrientation, (VrFormat) currentFormat);
      // Score times effective pixel area gives an effective area, and its square root a linear
      // size; a score of 0.5 on an area of 8,000,000 gives 4,000,000, then 2000.
      double effectiveResolutionSquare =
          score * AdaptiveViewportMath.getEffectivePixelArea((VrFormat) currentFormat);
      long effectiveResolution = (long) Math.sqrt(effectiveResolutionSquare);
      if (nextFrameIsFormatChange) {
        nextFrameIsFormatChange = false;
        // Only a frame after a real earlier frame yields a jump, so the movie's first format
        // records none; 2000 followed by 1500 adds 500.
        if (lastEffectiveResolution > 0) {
          long diff = Math.abs(lastEffectiveResolution - effectiveResolution);
          playbackStats.effectiveResolutionDiffs.add(diff);
        }
      }
      lastEffectiveResolution = effectiveResolution;
      playbackStats.effectiveResolution.add(effectiveResolution);

      // A format without a positive bitrate adds no bitrate or score sample, so the division below
      // never has a zero divisor.
      if (currentBitrate > 0) {
        playbackStats.bitrate.add((long) currentBitrate);
        // Effective area per bit, scaled by 1e6: 4,000,000 × 1e6 / 2,000,000 gives 2,000,000.
        double qualityScore = 1.0e6 * effectiveResolutionSquare / currentBitrate;
        playbackStats.qualityScore.add((long) qualityScore);
      }
    }
  }

  @Override
  public void onDownstreamFormatChanged(Format format) {
    // Counts every call, even when the same format id arrives again; a repeated id replaces the
    // cached format.
    playbackStats.formatDownloadChangeCount++;
    formats.put(format.id, format);
  }

  @Override
  public void onBandwidthSample(
      long elapsedTimeUs, long bytes, long bandwidthBps, long responseTimeMs, long bufferDurationMs) {
    playbackStats.bandwidth.add(bandwidthBps);
    playbackStats.bufferLength.add(bufferDurationMs);
    // Negative response times are left out of the response time list; bandwidth and buffer length
    // are always added.
    if (responseTimeMs >= 0) {
      playbackStats.responseTimeMs.add(responseTimeMs);
    }
  }

  @Override
  public void onDataSourceChanged(String dataSource) {
    // This is the one value that reset() carries into the next movie.
    playbackStats.dataSource = dataSource;
  }

  @Override
  public void onSampleSourceChanged(String sampleSource) {
    playbackStats.sampleSource = sampleSource;
  }

  @Override
  public void onFrameDecoded(long positionUs, long presentationTimeUs, long decodingDurationNs) {
    // Positive when the frame's presentation time is later than the current position: 1,050,000
    // minus 1,000,000 stores 50,000 us.
    playbackStats.frameReleaseAdvantageTimeUs.add(presentationTimeUs - positionUs);
    playbackStats.frameDecodingDurationUs.add(decodingDurationNs / 1000L);
  }

  @Override
  public void onDroppedFrames(long elapsedTimeUs, int count) {
    playbackStats.droppedFramesCount += count;
  }

  @Override
  public void onSingleFrameDropped(int width, int height) {
    // The longer side is stored, for example 3840 for 3840 × 1920, and is later counted against
    // the FRAME_RES_BELOW limits.
    playbackStats.droppedFramesRes.add(Math.max(width, height));
  }

  /**
   * Called at construction, at each movie start and after each send; it puts every per-movie field
   * back to its initial value.
   */
  private void reset() {
    isRecording = false;
    hasStarted = false;
    nextFrameIsFormatChange = false;
    wasBuffering = false;
    wasPaused = false;
    movieStartTimeNs = 0L;
    startBufferingTimeNs = 0L;
    startPausedTimeNs = 0L;
    currentWidth = 0;
    currentHeight = 0;
    currentBitrate = 0;
    lastEffectiveResolution = 0L;
    // Until metadata supplies angles, viewport distance is measured from yaw 0 and pitch 0.
    currentViewportAngles = new VrMetadata.YawPitch(0, 0);
    currentProjection = QualityScoreHelper.Projection.UNDEFINED;
    formats.clear();
    currentFormat = null;

    // The data source outlives a single movie, so carry it over.
    PlaybackStats prevPlaybackStats = playbackStats;
    playbackStats = new PlaybackStats();
    if (prevPlaybackStats != null) {
      playbackStats.dataSource = prevPlaybackStats.dataSource;
    }
  }

  /**
   * The single clock source for every interval in this class.
   */
  private static long getCurrentNanoTime() {
    return System.nanoTime();
  }

  private static long nanoToMs(long nanoseconds) {
    // Truncates toward zero, so 1,999,999 ns gives 1 ms.
    return nanoseconds / 1000L / 1000L;
  }

  private static QualityScoreHelper.Projection parseProjection(String projection) {
    // Matching ignores case, and a null name matches nothing and yields UNDEFINED. Both 32 cubemap
    // names map to CUBEMAP, and the stretched name maps to OFFSET_Z05_CUBEMAP.
    if (PROJECTION_CUBEMAP_32.equalsIgnoreCase(projection)) {
      return Projection.CUBEMAP;
    } else if (PROJECTION_UNPADDED_CUBEMAP_32.equalsIgnoreCase(projection)) {
      return Projection.CUBEMAP;
    } else if (PROJECTION_OFFSET_CUBEMAP_23.equalsIgnoreCase(projection)) {
      return Projection.OFFSET_Z07_CUBEMAP;
    } else if (PROJECTION_ROTATED_CUBEMAP_23.equalsIgnoreCase(projection)) {
      return Projection.ROTATED_CUBEMAP;
    } else if (PROJECTION_STRETCHED_CUBEMAP_32.equalsIgnoreCase(projection)) {
      return Projection.OFFSET_Z05_CUBEMAP;
    } else {
      return Projection.UNDEFINED;
    }
  }

  /**
   * One movie's values, filled by the outer callbacks and read once by sendEvent. sendEvent sorts
   * the lists in place and removes the first buffering entry, so the outer class replaces the
   * object through reset() after each send.
   */
  private static class PlaybackStats {
    public long movieStartTime;
    public long totalTimeSpentNs;
    public long pausedTimeMs;
    public int formatChangeCount;
    public int videoSizeChangeCount;
    public int formatDownloadChangeCount;
    public int droppedFramesCount;
    /**
     * The first entry is the initial buffering; sendEvent reports it on its own.
     */
    public List<Long> bufferingTimeMs = new ArrayList<>();
    public List<Integer> droppedFramesRes = new ArrayList<>();
    public List<Integer> angularDistanceFromViewport = new ArrayList<>();
    public List<Long> bandwidth = new ArrayList<>();
    public List<Integer> videoSize = new ArrayList<>();
    public List<Long> bufferLength = new ArrayList<>();
    public List<Long> effectiveResolution = new ArrayList<>();
    public List<Long> effectiveResolutionDiffs = new ArrayList<>();
    public List<Long> bitrate = new ArrayList<>();
    public List<Long> qualityScore = new ArrayList<>();
    public List<Long> responseTimeMs = new ArrayList<>();
    public List<Long> stallIntervalsMs = new ArrayList<>();
    public List<Long> frameReleaseAdvantageTimeUs = new ArrayList<>();
    public List<Long> frameDecodingDurationUs = new ArrayList<>();
    public String projectionName;
    public String uniqueID;
    public String channel;
    public String provider;
    private String ovrUserID;
    public String dataSource;
    public String sampleSource;
    public String mimeType;
    public String movieUrl;
    public long playbackTimeNs = 0;
    public float fps;
    public boolean is3d = false;
    public long durationMs = 0;
    public String audioRendererClassNames = "";

    public PlaybackStats() {}

    public void sendEvent(
        String applicationName,
        String deviceName,
        String testName,
        String experimentsString,
        String eventName) {
      // Percentage rounds half up: 45,000 ms played of 60,000 gives 75.0 + 0.5, then 75; a zero
      // duration gives 0. Frame rate is sent in thousandths, so 29.97 becomes 29970.
      AnalyticsEvent event = new AnalyticsEvent(eventName, applicationName)
          .addExtra(EXTRA_DEVICE_NAME, deviceName)
          .addExtra(EXTRA_TEST_NAME, testName)
          .addExtra(EXTRA_EXPERIMENTS, experimentsString)
          .addExtra(EXTRA_BOARD, Build.BOARD)
          .addExtra(EXTRA_CHANNEL, channel)
          .addExtra(EXTRA_PROVIDER, provider)
          .addExtra(EXTRA_OVR_USER_ID, ovrUserID)
          .addExtra(EXTRA_AUDIO_RENDERERS, audioRendererClassNames)
          .addExtra(EXTRA_MIME_TYPE, mimeType)
          .addExtra(EXTRA_UNIQUE_ID, uniqueID)
          .addExtra(EXTRA_MOVIE_URL, movieUrl)
          .addExtra(EXTRA_PROJECTION, projectionName)
          .addExtra(EXTRA_START_TIME, movieStartTime)
          .addExtra(EXTRA_PLAYBACK_TIME_MS, nanoToMs(playbackTimeNs))
          .addExtra(
              EXTRA_PLAYBACK_PERCENTAGE,
              durationMs > 0
                  ? (int) (nanoToMs(playbackTimeNs) * 100.0 / durationMs + 0.5)
                  : 0)
          .addExtra(EXTRA_TOTAL_TIME_SPENT_MS, nanoToMs(totalTimeSpentNs))
          .addExtra(EXTRA_FORMAT_CHANGES, formatChangeCount)
          .addExtra(EXTRA_VIDEO_SIZE_CHANGES, videoSizeChangeCount)
          .addExtra(EXTRA_FORMAT_DOWNLOAD_CHANGES, formatDownloadChangeCount)
          .addExtra(EXTRA_DROPPED_FRAMES, droppedFramesCount)
          .addExtra(EXTRA_FPS, (long) (fps * 1000 + 0.5))
          .addExtra(EXTRA_PAUSED_TIME_MS, pausedTimeMs)
          .addExtra(EXTRA_IS_3D, is3d);
      // These two extras are present only once a source name has been set.
      if (dataSource != null) {
        event.addExtra(EXTRA_DATA_SOURCE, dataSource);
      }
      if (sampleSource != null) {
        event.addExtra(EXTRA_SAMPLE_SOURCE, sampleSource);
      }

      long initialBufferingMs = 0;
      // The first buffering interval is reported as initial buffering and then removed, so the
      // counts, percentiles and sum below cover only later rebuffering. An empty list adds no
      // extra and leaves the initial value at 0.
      if (!bufferingTimeMs.isEmpty()) {
        initialBufferingMs = bufferingTimeMs.get(0);
        event.addExtra(EXTRA_INITIAL_BUFFERING_TIME_MS, initialBufferingMs);
        bufferingTimeMs.remove(0);
      }

      long totalBufferingMs = 0;
      int[] bufferingCountAboveValue = new int[BUFFERING_ABOVE_MS.length];
      // Thresholds are ascending, so the first one not reached ends the scan; 600 ms counts toward
      // 100, 250 and 500 but not 1000 or 2000, and the counts are cumulative.
      for (long bufferingMs : bufferingTimeMs) {
        for (int i = 0; i < BUFFERING_ABOVE_MS.length; i++) {
          if (bufferingMs >= BUFFERING_ABOVE_MS[i]) {
            bufferingCountAboveValue[i]++;
          } else {
            break;
          }
        }
        totalBufferingMs += bufferingMs;
      }

      // Every threshold gets an extra, even one with a count of zero.
      for (int i = 0; i < BUFFERING_ABOVE_MS.length; i++) {
        event.addExtra(
                EXTRA_BUFFERING_COUNT_ABOVE_PREFIX + BUFFERING_ABOVE_MS[i], bufferingCountAboveValue[i]);
      }

      int[] droppedFramesResCountBelowValue = new int[FRAME_RES_BELOW.length];
      for (int res : droppedFramesRes) {
        // No early exit here, because each upper limit is checked: a resolution of 1800 counts
        // toward 2000 and the five larger limits.
        for (int i = 0; i < FRAME_RES_BELOW.length; i++) {
          if (res < FRAME_RES_BELOW[i]) {
            droppedFramesResCountBelowValue[i]++;
          }
        }
      }
      for (int i = 0; i < FRAME_RES_BELOW.length; i++) {
        event.addExtra(
            EXTRA_DROPPED_FRAMES_RES_COUNT_BELOW_PREFIX + FRAME_RES_BELOW[i],
            droppedFramesResCountBelowValue[i]);
      }

      // Watch time is total time minus initial buffering, rebuffering and paused time.
      event.addExtra(
          EXTRA_WATCH_TIME_MS,
          nanoToMs(totalTimeSpentNs) - initialBufferingMs - totalBufferingMs - pausedTimeMs);

      // Sums are included only for buffering, stall intervals and decoding durations, where a
      // total is meaningful.
      logPercentileExtras(
          event, bufferingTimeMs, EXTRA_PREFIX_BUFFERING, BUFFERING_PERCENTILES, true);
      logPercentileExtras(
          event, bufferLength, EXTRA_PREFIX_BUFFERLENGTH, BUFFERING_PERCENTILES, false);
      logPercentileExtras(
          event,
          angularDistanceFromViewport,
          EXTRA_PREFIX_DISTANCE,
          DISTANCE_PERCENTILES,
          false);
      logPercentileExtras(event, bandwidth, EXTRA_PREFIX_BANDWIDTH, BANDWIDTH_PERCENTILES, false);
      logPercentileExtras(event, videoSize, EXTRA_PREFIX_VIDEO_SIZE, QUALITY_PERCENTILES, false);
      logPercentileExtras(
          event,
          effectiveResolution,
          EXTRA_PREFIX_EFFECTIVE_RESOLUTION,
          QUALITY_PERCENTILES,
          false);
      logPercentileExtras(
          event,
          effectiveResolutionDiffs,
          EXTRA_PREFIX_EFFECTIVE_RESOLUTION_DIFFS,
          QUALITY_PERCENTILES,
          false);
      logPercentileExtras(event, bitrate, EXTRA_PREFIX_BITRATE, BANDWIDTH_PERCENTILES, false);
      logPercentileExtras(event, qualityScore, EXTRA_PREFIX_SCORE, QUALITY_PERCENTILES, false);
      logPercentileExtras(
          event, responseTimeMs, EXTRA_PREFIX_RESPONSE_TIME, BANDWIDTH_PERCENTILES, false);
      logPercentileExtras(
          event, stallIntervalsMs, EXTRA_PREFIX_STALL_INTERVAL, BUFFERING_PERCENTILES, true);
      logPercentileExtras(
          event,
          frameReleaseAdvantageTimeUs,
          EXTRA_PREFIX_FRAME_RELEASE_ADVANTAGE,
          FRAME_TIMING_PERCENTILES,
          false);
      logPercentileExtras(
          event,
          frameDecodingDurationUs,
          EXTRA_PREFIX_FRAME_DECODING_DURATION,
          FRAME_TIMING_PERCENTILES,
          true);

      String eventStr = "Event : " + event.toString();
      // The debug text is split into chunks of MAX_LOG_LINE_LENGTH characters; 2,500 characters
      // give messagesToPrint 2 and chunks 0–1000, 1000–2000 and 2000–2500.
      int messagesToPrint = (eventStr.length() / MAX_LOG_LINE_LENGTH);
      for (int n = 0; n <= messagesToPrint; n++) {
        int startIndex = n * MAX_LOG_LINE_LENGTH;
        int endIndex = (n + 1) * MAX_LOG_LINE_LENGTH;
        endIndex = Math.min(eventStr.length(), endIndex);
        String messageToPrint = eventStr.substring(startIndex, endIndex);
        VrLog.d(TAG, messageToPrint);
      }

      // The event is sent only after its full text has been logged.
      event.log();
    }

    /**
     * Sorts the caller's list in place. The count is always added. On an empty list only the count
     * is added, plus a zero sum when includeSum is set. The average uses integer division.
     */
    private static <T extends Number & Comparable<T>> void logPercentileExtras(
        AnalyticsEvent event,
        List<? extends T> values,
        String extraPrefix,
        int[] percentiles,
        boolean includeSum) {
      event.addExtra(extraPrefix + EXTRA_SUFFIX_COUNT, values.size());
      Collections.sort(values);
      long sum = 0;
      int index = 0;
      int percentileIndex = 0;
      for (T value : values) {
        sum += value.longValue();
        // Emit every percentile whose position in the sorted list is the current index.
        while (percentileIndex < percentiles.length) {
          int percentile = percentiles[percentileIndex];
          // The percentile position is floor(size × p / 100), always below the size for p under
          // 100. With size 10, p25 → 2, p50 → 5, p75 → 7; with size 2, p50 and p75 both map to
          // index 1, and both are emitted there.
          int percentilePosition = (int) (values.size() * (percentile / 100.0));
          if (index == percentilePosition) {
            event.addExtra(
                extraPrefix + EXTRA_SUFFIX_PERCENTILE_PREFIX + percentile,
                value.longValue());
            ++percentileIndex;
          } else {
            break;
          }
        }
        index++;
      }
      if (includeSum) {
        event.addExtra(extraPrefix + EXTRA_SUFFIX_SUM, sum);
      }
      if (!values.isEmpty()) {
        event.addExtra(extraPrefix + EXTRA_SUFFIX_AVERAGE, sum / values.size());
        event.addExtra(extraPrefix + EXTRA_SUFFIX_MIN, values.get(0).longValue());
        event.addExtra(extraPrefix + EXTRA_SUFFIX_MAX, values.get(values.size() - 1).longValue());
      }
    }

    /**
     * Each array must be ascending: logPercentileExtras stops at the first percentile whose
     * position is not the current index, and the threshold loop in sendEvent breaks at the first
     * limit not reached.
     */
    private static final int[] BUFFERING_PERCENTILES = new int[] {25, 50, 75};
    private static final int[] DISTANCE_PERCENTILES = new int[] {25, 50, 75, 90, 95, 97, 99};
    private static final int[] BANDWIDTH_PERCENTILES = new int[] {5, 10, 25, 50, 75, 90, 95};
    private static final int[] QUALITY_PERCENTILES = new int[] {5, 10, 25, 50, 75, 90, 95};
    private static final int[] FRAME_TIMING_PERCENTILES = new int[] {1, 5, 10, 25, 50, 75, 90, 95, 99};
    private static final int[] BUFFERING_ABOVE_MS = new int[] {100, 250, 500, 1000, 2000};
    private static final int[] FRAME_RES_BELOW = new int[] {1000, 1500, 2000, 2500, 3000, 3500, 4000, 4500};
  }

  private static final String TAG = "FacebookAdaptiveViewportAnalytics";
  private static final String EVENT_NAME = "adaptive_viewport_analytics";
  /**
   * Length of each debug log chunk in sendEvent.
   */
  private static final int MAX_LOG_LINE_LENGTH = 1000;

  /**
   * Appended to a prefix, so "buffering_" + "p" + 50 forms the key "buffering_p50".
   */
  private static final String EXTRA_SUFFIX_COUNT = "count";
  private static final String EXTRA_SUFFIX_SUM = "sum";
  private static final String EXTRA_SUFFIX_AVERAGE = "average";
  private static final String EXTRA_SUFFIX_MIN = "min";
  private static final String EXTRA_SUFFIX_MAX = "max";
  private static final String EXTRA_SUFFIX_PERCENTILE_PREFIX = "p";

  private static final String EXTRA_BOARD = "board";
  private static final String EXTRA_CHANNEL = "channel";
  private static final String EXTRA_PROVIDER = "provider";
  private static final String EXTRA_OVR_USER_ID = "userid";
  private static final String EXTRA_DATA_SOURCE = "data_source";
  private static final String EXTRA_SAMPLE_SOURCE = "sample_source";
  private static final String EXTRA_MIME_TYPE = "mime_type";
  private static final String EXTRA_DEVICE_NAME = "device_name";
  private static final String EXTRA_TEST_NAME = "test_name";
  private static final String EXTRA_EXPERIMENTS = "experiments";
  private static final String EXTRA_AUDIO_RENDERERS = "audio_renderers";
  private static final String EXTRA_UNIQUE_ID = "unique_id";
  private static final String EXTRA_MOVIE_URL = "movie_url";
  private static final String EXTRA_START_TIME = "start_time";
  private static final String EXTRA_PLAYBACK_TIME_MS = "playback_time_ms";
  private static final String EXTRA_PLAYBACK_PERCENTAGE = "playback_percentage";
  private static final String EXTRA_TOTAL_TIME_SPENT_MS = "total_time_spent_ms";
  private static final String EXTRA_INITIAL_BUFFERING_TIME_MS = "initial_buffering_ms";
  private static final String EXTRA_PAUSED_TIME_MS = "paused_time_ms";
  private static final String EXTRA_WATCH_TIME_MS = "watch_time_ms";
  private static final String EXTRA_FORMAT_CHANGES = "format_changes";
  private static final String EXTRA_VIDEO_SIZE_CHANGES = "video_size_changes";
  private static final String EXTRA_FORMAT_DOWNLOAD_CHANGES = "format_download_changes";
  private static final String EXTRA_DROPPED_FRAMES = "dropped_frames";
  private static final String EXTRA_FPS = "fps";
  private static final String EXTRA_PROJECTION = "projection";
  private static final String EXTRA_IS_3D = "is_3d";

  private static final String EXTRA_PREFIX_BUFFERING = "buffering_";
  /**
   * A threshold follows this prefix, as in "count_buffering_above_500".
   */
  private static final String EXTRA_BUFFERING_COUNT_ABOVE_PREFIX = "count_buffering_above_";
  private static final String EXTRA_PREFIX_BANDWIDTH = "bandwidth_";
  private static final String EXTRA_PREFIX_VIDEO_SIZE = "video_size_";
  private static final String EXTRA_PREFIX_BUFFERLENGTH = "buffer_length_";
  private static final String EXTRA_PREFIX_EFFECTIVE_RESOLUTION = "effective_resolution_";
  private static final String EXTRA_PREFIX_EFFECTIVE_RESOLUTION_DIFFS = "resolution_jump_";
  private static final String EXTRA_PREFIX_BITRATE = "bitrate_";
  private static final String EXTRA_PREFIX_SCORE = "score_";
  private static final String EXTRA_PREFIX_DISTANCE = "distance_";
  private static final String EXTRA_PREFIX_RESPONSE_TIME = "response_time_ms_";
  private static final String EXTRA_PREFIX_STALL_INTERVAL = "stall_interval_ms_";
  private static final String EXTRA_PREFIX_FRAME_RELEASE_ADVANTAGE =
      "frame_release_advantage_us_";
  private static final String EXTRA_PREFIX_FRAME_DECODING_DURATION =
      "frame_decoding_duration_us_";
  private static final String EXTRA_DROPPED_FRAMES_RES_COUNT_BELOW_PREFIX = "count_dropped_frames_res_below_";

  /**
   * Compared ignoring case in parseProjection.
   */
  private static final String PROJECTION_CUBEMAP_32 = "CUBEMAP_32";
  private static final String PROJECTION_UNPADDED_CUBEMAP_32 = "UNPADDED_CUBEMAP_32";
  private static final String PROJECTION_OFFSET_CUBEMAP_23 = "OFFSET_CUBEMAP_23";
  private static final String PROJECTION_ROTATED_CUBEMAP_23 = "ROTATED_CUBEMAP_23";
  private static final String PROJECTION_STRETCHED_CUBEMAP_32 = "STRETCHED_OFFSET_CUBEMAP_32";

  private final VrMediaPlayer vrMediaPlayer;
  private final String applicationName;
  private final String deviceName;
  /**
   * Format id to the last downloaded format; it is emptied on every reset().
   */
  private final Map<String, Format> formats;
  private final String eventName;

  private String testName;
  private String ovrUserID;
  /**
   * Replaced on every reset(), so callbacks always write into the current movie's stats.
   */
  private PlaybackStats playbackStats;
  /**
   * Set only by onStartMovie; it gates onStopMovieOrRelease so that each movie sends at most one
   * event.
   */
  private boolean isRecording;
  private boolean wasPaused;
  private boolean hasStarted;
  /**
   * Set by onViewportChange and cleared by the next rendered VrFormat frame.
   */
  private boolean nextFrameIsFormatChange;
  private boolean wasBuffering;
  private long movieStartTimeNs;
  private long startBufferingTimeNs;
  private long startPausedTimeNs;
  private int currentWidth;
  private int currentHeight;
  private int currentBitrate;
  /**
   * The effective resolution of the last scored frame; 0 means no frame has been scored yet this
   * movie.
   */
  private long lastEffectiveResolution;
  /**
   * The viewport direction from the current format's metadata, used as the reference for
   * head-distance samples.
   */
  private VrMetadata.YawPitch currentViewportAngles;
  private QualityScoreHelper.Projection currentProjection;
  private Format currentFormat;
  /**
   * Null until the first onStartMovie, which disables viewport distance tracking; reset() does not
   * clear it.
   */
  private VideoInfo videoInfo;
}
