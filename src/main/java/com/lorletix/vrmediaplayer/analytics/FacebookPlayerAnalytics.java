/*
 * Turns player callbacks into analytics events, each built by newEvent, which adds the event type,
 * the time since this object was created, the user ID and whichever stored video fields are
 * non-empty, and records the build time for that type. Dropped-frame and bandwidth callbacks add
 * into running totals and log only once the summed elapsed time reaches 5 s. onRelease flushes
 * leftover totals and clears the video info, but does so only after onStartMovie has set a start
 * time. Resume, pause and seek events are throttled per type using the recorded build times.
 */
package com.lorletix.vrmediaplayer.analytics;

import android.text.TextUtils;

import com.lorletix.vrmediaplayer.VrMediaPlayer;

import java.util.HashMap;
import java.util.Map;

import com.facebook.akira.logging.AnalyticsEvent;

/**
 * Logs VrMediaPlayerEvents to analytics.
 */
public class FacebookPlayerAnalytics implements VrMediaPlayer.PlayerAnalytics {
  /**
   * Event name used by the one-argument constructor; the two-argument constructor uses the
   * caller's name instead.
   */
  private static final String EVENT_NAME = "vr_media_player_analytics";

  private static final String EVENT_TYPE_ON_ERROR = "on_error";
  private static final String EVENT_TYPE_ON_SOFT_ERROR = "on_soft_error";
  private static final String EVENT_TYPE_ON_STATE_CHANGED = "on_state_changed";
  private static final String EVENT_TYPE_ON_DROPPED_FRAMES = "on_dropped_frames";
  private static final String EVENT_TYPE_ON_BANDWIDTH_SAMPLE = "on_bandwidth_sample";
  private static final String EVENT_TYPE_ON_START_MOVIE = "on_start_movie";
  private static final String EVENT_TYPE_ON_VIDEO_SIZE_CHANGED = "on_video_size_changed";
  private static final String EVENT_TYPE_ON_RESUME = "on_resume";
  private static final String EVENT_TYPE_ON_PAUSE = "on_pause";
  private static final String EVENT_TYPE_ON_RELEASE = "on_release";
  private static final String EVENT_TYPE_ON_SEEK = "on_seek";

  // state changed
  private static final String EXTRA_PLAYBACK_STATE = "playback_state";
  private static final String EXTRA_PLAY_WHEN_READY = "play_when_ready";
  private static final String EXTRA_LOADING_TIME_NS = "loading_time_ns";

  // error
  private static final String EXTRA_EXCEPTION = "exception";
  private static final String EXTRA_EXCEPTION_STACK = "exception_stack";

  // dropped frames
  private static final String EXTRA_ELAPSED_TIME_US = "elapsed_time_us";
  private static final String EXTRA_FRAMES_COUNT = "frames_count";

  // bandwidth
  private static final String EXTRA_BANDWIDTH_BYTES_COUNT = "bandwidth_bytes_count";
  private static final String EXTRA_BANDWIDTH_BYTES_PER_SECOND = "bandwidth_bytes_per_second";

  // video size
  private static final String EXTRA_WIDTH = "width";
  private static final String EXTRA_HEIGHT = "height";

  // fb360 player
  private static final String EXTRA_DATA_SOURCE = "data_source";
  private static final String EXTRA_URL = "url";
  private static final String EXTRA_IS_360 = "is_360";
  private static final String EXTRA_PROJECTION = "projection";
  private static final String EXTRA_UNIQUE_ID = "unique_id";
  private static final String EXTRA_CURRENT_CHANNEL = "current_channel";
  private static final String EXTRA_PROVIDER = "provider";
  private static final String EXTRA_STREAMING_TYPE = "streaming_type";
  private static final String EXTRA_POSITION_MS = "position_ms";
  private static final String EXTRA_SAMPLE_SOURCE = "sample_source";

  private static final String EXTRA_IS_ADAPTIVE_VIEWPORT = "is_adaptive_viewport";

  // event type of all event
  private static final String EXTRA_EVENT_TYPE = "event_type";

  // timing
  private static final String EXTRA_TIME_FROM_LAUNCH_NS = "time_from_launch_ns";
  private static final String EXTRA_TIME_FROM_START_MOVIE_NS = "time_from_start_movie_ns";

  // User ID
  private static final String EXTRA_USER_ID = "userid";

  // In order to reduce the volume in analytics,
  // we use a throttle to drop the same events of the same type under a threshold.
  private static final long MIN_TIME_BETWEEN_SAME_EVENTS_NS = 5000000000L; // 5s

  // Alternately, we just want to log events which elapsed dropped frames time >= 5s
  // to reduce display information into graph
  private static final long MIN_ELAPSED_TIME_US_TO_LOG = 5000000L;
  /**
   * Running totals for dropped frames, cleared whenever they are logged, when a movie starts and
   * when onRelease flushes them.
   */
  private long accamulatedDroppedFramesTimeUs = 0;
  private int accamulatedDroppedFramesCount = 0;
  /**
   * Running bandwidth totals, cleared at the same points as the dropped-frame totals.
   */
  private long accumulatedBandwidthSampleTimeUs = 0;
  private long accumulatedBandwidthSampleBytes = 0;
  /**
   * Despite its name this holds the sum of bytesPerSecond times elapsedTimeUs, so dividing it by
   * the summed time gives a time-weighted average: 2 s at 1000 B/s plus 3 s at 2000 B/s gives
   * (2e6*1000 + 3e6*2000) / 5e6 = 1600 B/s.
   */
  private long averageBandwidthPerSecond = 0;

  private final String applicationName;
  /**
   * Added to every event as it stands, even if setOVRUserID was never called.
   */
  private String ovrUserID;

  /**
   * Base for the time_from_launch_ns extra on every event.
   */
  private long timeAtCreationNs = 0;
  /**
   * Time the player last entered STATE_IDLE; a non-zero value means a loading time is still
   * waiting to be reported.
   */
  private long timeAtIdleNs = 0;

  /**
   * Last build time per event type; newEvent writes it for every type, but only canLogEvent reads
   * it.
   */
  private Map<String, Long> lastEventTimeNs = new HashMap<>();
  /**
   * Owned by this object: onStartMovie copies fields into it rather than keeping the caller's
   * instance, and onRelease clears it.
   */
  private VrMediaPlayer.PlayerAnalytics.VideoInfo currentVideoInfo =
      new VrMediaPlayer.PlayerAnalytics.VideoInfo();

  /**
   * Set by onSampleSourceChanged and, unlike the video info, kept across onRelease.
   */
  private String sampleSource;

  private final String eventName;

  // constructors

  public FacebookPlayerAnalytics(String appName, String eventName) {
    applicationName = appName;
    timeAtCreationNs = getCurrentNanoTime();
    this.eventName = eventName;
  }

  public FacebookPlayerAnalytics(String appName) {
    this(appName, EVENT_NAME);
  }

  public void setOVRUserID(String id) {
    this.ovrUserID = id;
  }

  public String getOVRUserID() {
    return this.ovrUserID;
  }

  /**
   * Any state value outside the five known constants is reported as STATE_UNKNOWN.
   */
  private static String getPlaybackStateString(int state) {
    switch (state) {
      case VrMediaPlayer.STATE_IDLE:
        return "STATE_IDLE";
      case VrMediaPlayer.STATE_PREPARING:
        return "STATE_PREPARING";
      case VrMediaPlayer.STATE_BUFFERING:
        return "STATE_BUFFERING";
      case VrMediaPlayer.STATE_READY:
        return "STATE_READY";
      case VrMediaPlayer.STATE_ENDED:
        return "STATE_ENDED";
      default:
        return "STATE_UNKNOWN";
    }
  }

  private AnalyticsEvent newEvent(String type) {
    AnalyticsEvent event = new AnalyticsEvent(eventName, applicationName);
    event.addExtra(EXTRA_EVENT_TYPE, type);

    long now = getCurrentNanoTime();
    event.addExtra(EXTRA_TIME_FROM_LAUNCH_NS, now - timeAtCreationNs);
    // The time is recorded when the event is built, before the caller logs it, so throttling
    // counts from the last built event of this type.
    lastEventTimeNs.put(type, now);

    event.addExtra(EXTRA_USER_ID, this.ovrUserID);

    if (!TextUtils.isEmpty(currentVideoInfo.dataSource)) {
      event.addExtra(EXTRA_DATA_SOURCE, currentVideoInfo.dataSource);
    }

    // The adaptive-viewport and 360 flags ride on the URL check, so they are sent only when a URL
    // is set.
    if (!TextUtils.isEmpty(currentVideoInfo.url)) {
      event.addExtra(EXTRA_URL, currentVideoInfo.url);
      event.addExtra(EXTRA_IS_ADAPTIVE_VIEWPORT, currentVideoInfo.useAdaptiveViewport);
      event.addExtra(EXTRA_IS_360, currentVideoInfo.is360);
    }

    if (!TextUtils.isEmpty(currentVideoInfo.streamingType)) {
      event.addExtra(EXTRA_STREAMING_TYPE, currentVideoInfo.streamingType);
    }

    if (!TextUtils.isEmpty(currentVideoInfo.projection)) {
      event.addExtra(EXTRA_PROJECTION, currentVideoInfo.projection);
    }

    if (!TextUtils.isEmpty(currentVideoInfo.uniqueID)) {
      event.addExtra(EXTRA_UNIQUE_ID, currentVideoInfo.uniqueID);
    }

    if (!TextUtils.isEmpty(currentVideoInfo.channel)) {
      event.addExtra(EXTRA_CURRENT_CHANNEL, currentVideoInfo.channel);
    }

    if (!TextUtils.isEmpty(currentVideoInfo.provider)) {
      event.addExtra(EXTRA_PROVIDER, currentVideoInfo.provider);
    }

    if (!TextUtils.isEmpty(sampleSource)) {
      event.addExtra(EXTRA_SAMPLE_SOURCE, sampleSource);
    }

    return event;
  }

  @Override
  public void onError(Throwable e) {
    // Builds stack text for the whole cause chain, prefixing each cause after the first with
    // "Caused by: " and listing its frames one per line.
    StringBuilder eBuilder = new StringBuilder();
    Throwable t = e;
    while (t != null) {
      if (t != e) {
        eBuilder.append("Caused by: ");
      }
      eBuilder.append(t.getClass().getName())
          .append(": ")
          .append(t.getMessage())
          .append("\n");

      for (StackTraceElement ste : t.getStackTrace()) {
        eBuilder.append("  at ")
            .append(ste.getClassName())
            .append('.')
            .append(ste.getMethodName())
            .append('(')
            .append(ste.getFileName())
            .append(':')
            .append(ste.getLineNumber())
            .append(")\n");
      }

      t = t.getCause();
    }

    // The exception extra holds only the top-level message, which may be null; the full chain is
    // in the stack extra.
    newEvent(EVENT_TYPE_ON_ERROR)
        .addExtra(EXTRA_EXCEPTION, e.getMessage())
        .addExtra(EXTRA_EXCEPTION_STACK, eBuilder.toString())
        .log();
  }

  @Override
  public void onSoftError(Throwable e) {
    // Soft errors carry only the message, with no stack text.
    newEvent(EVENT_TYPE_ON_SOFT_ERROR)
        .addExtra(EXTRA_EXCEPTION, e.getMessage())
        .log();
  }

  @Override
  public void onStateChanged(boolean playWhenReady, int playbackState) {
    AnalyticsEvent event = newEvent(EVENT_TYPE_ON_STATE_CHANGED);
    event.addExtra(EXTRA_PLAY_WHEN_READY, playWhenReady)
        .addExtra(EXTRA_PLAYBACK_STATE, getPlaybackStateString(playbackState));

    // Loading time is measured from the last IDLE state to the first READY with playWhenReady;
    // resetting timeAtIdleNs to 0 reports it only once per idle period.
    if (playbackState == VrMediaPlayer.STATE_IDLE) {
      timeAtIdleNs = getCurrentNanoTime();
    } else if (playbackState == VrMediaPlayer.STATE_READY && playWhenReady && timeAtIdleNs > 0) {
      event.addExtra(EXTRA_LOADING_TIME_NS, getCurrentNanoTime() - timeAtIdleNs);
      timeAtIdleNs = 0;
    }

    event.log();
  }

  @Override
  public void onDroppedFrames(long elapsedTimeUs, long framesCount) {
    // Accumulates rather than logging each callback, to cut event volume.
    accamulatedDroppedFramesTimeUs += elapsedTimeUs;
    accamulatedDroppedFramesCount += framesCount;

    // The 5,000,000 us threshold applies to summed elapsed time, not wall-clock time: ten
    // callbacks of 0.5 s each trigger one event.
    if (accamulatedDroppedFramesTimeUs >= MIN_ELAPSED_TIME_US_TO_LOG) {
      newEvent(EVENT_TYPE_ON_DROPPED_FRAMES)
          .addExtra(EXTRA_ELAPSED_TIME_US, accamulatedDroppedFramesTimeUs)
          .addExtra(EXTRA_FRAMES_COUNT, accamulatedDroppedFramesCount)
          .log();

      accamulatedDroppedFramesTimeUs = 0;
      accamulatedDroppedFramesCount = 0;
    }
  }

  @Override
  public void onBandwidthSample(
      long elapsedTimeUs,
      long bytes,
      long bytesPerSecond) {
    accumulatedBandwidthSampleTimeUs += elapsedTimeUs;
    accumulatedBandwidthSampleBytes += bytes;
    averageBandwidthPerSecond += (bytesPerSecond * elapsedTimeUs);

    // same as on_dropped_frame, just pays the log when the time is large enough
    if (accumulatedBandwidthSampleTimeUs >= MIN_ELAPSED_TIME_US_TO_LOG) {
      // The divisor is at least 5,000,000 here because of the threshold check, so the average
      // never divides by zero.
      newEvent(EVENT_TYPE_ON_BANDWIDTH_SAMPLE)
          .addExtra(EXTRA_ELAPSED_TIME_US, accumulatedBandwidthSampleTimeUs)
          .addExtra(EXTRA_BANDWIDTH_BYTES_COUNT, accumulatedBandwidthSampleBytes)
          .addExtra(EXTRA_BANDWIDTH_BYTES_PER_SECOND,
              averageBandwidthPerSecond / accumulatedBandwidthSampleTimeUs)
          .log();

      accumulatedBandwidthSampleTimeUs = 0;
      accumulatedBandwidthSampleBytes = 0;
      averageBandwidthPerSecond = 0;
    }
  }

  @Override
  public void onStartMovie(VrMediaPlayer.PlayerAnalytics.VideoInfo videoInfo) {
    // Fields are copied one by one; dataSource is left as is because onDataSourceChanged sets it
    // separately.
    currentVideoInfo.url = videoInfo.url;
    currentVideoInfo.streamingType = videoInfo.streamingType;
    currentVideoInfo.useAdaptiveViewport = videoInfo.useAdaptiveViewport;
    currentVideoInfo.is360 = videoInfo.is360;
    // A non-zero start time marks an active movie, which onRelease requires before it logs
    // anything.
    currentVideoInfo.startMovieTimeNs = getCurrentNanoTime();
    currentVideoInfo.projection = videoInfo.projection;
    currentVideoInfo.uniqueID = videoInfo.uniqueID;
    currentVideoInfo.channel = videoInfo.channel;
    currentVideoInfo.provider = videoInfo.provider;

    // Built after the new info is stored, so the start event already carries the new movie's URL
    // and flags.
    newEvent(EVENT_TYPE_ON_START_MOVIE).log();

    // Totals are cleared so figures from an earlier movie are not mixed into the new one.
    accamulatedDroppedFramesTimeUs = 0;
    accamulatedDroppedFramesCount = 0;
    accumulatedBandwidthSampleTimeUs = 0;
    accumulatedBandwidthSampleBytes = 0;
    averageBandwidthPerSecond = 0;
  }

  @Override
  public void onVideoSizeChanged(int width, int height) {
    newEvent(EVENT_TYPE_ON_VIDEO_SIZE_CHANGED)
        .addExtra(EXTRA_WIDTH, width)
        .addExtra(EXTRA_HEIGHT, height)
        .log();
  }

  @Override
  public void onResume() {
    // Throttled, so a resume within 5 s of the last built resume event is dropped.
    if (canLogEvent(EVENT_TYPE_ON_RESUME)) {
      newEvent(EVENT_TYPE_ON_RESUME).log();
    }
  }

  @Override
  public void onPause() {
    if (canLogEvent(EVENT_TYPE_ON_PAUSE)) {
      newEvent(EVENT_TYPE_ON_PAUSE).log();
    }
  }

  @Override
  public void onRelease() {
    // Without an active movie onRelease logs nothing, so a second release in a row is silent.
    if (currentVideoInfo.startMovieTimeNs != 0) { // it means there is an active movie
      // logs the remaining dropped frames / bandwidth data first
      if (accamulatedDroppedFramesCount > 0) {
        // Flushes dropped frames that never reached the 5 s threshold, so the last partial
        // interval is still reported.
        newEvent(EVENT_TYPE_ON_DROPPED_FRAMES)
            .addExtra(EXTRA_ELAPSED_TIME_US, accamulatedDroppedFramesTimeUs)
            .addExtra(EXTRA_FRAMES_COUNT, accamulatedDroppedFramesCount)
            .log();

        accamulatedDroppedFramesTimeUs = 0;
        accamulatedDroppedFramesCount = 0;
      }
      // Leftover bandwidth totals are flushed only when some bytes were counted.
      if (accumulatedBandwidthSampleBytes > 0) {
        newEvent(EVENT_TYPE_ON_BANDWIDTH_SAMPLE)
            .addExtra(EXTRA_ELAPSED_TIME_US, accumulatedBandwidthSampleTimeUs)
            .addExtra(EXTRA_BANDWIDTH_BYTES_COUNT, accumulatedBandwidthSampleBytes)
            .addExtra(EXTRA_BANDWIDTH_BYTES_PER_SECOND,
                averageBandwidthPerSecond / accumulatedBandwidthSampleTimeUs)
            .log();

        accumulatedBandwidthSampleTimeUs = 0;
        accumulatedBandwidthSampleBytes = 0;
        averageBandwidthPerSecond = 0;
      }

      AnalyticsEvent event = newEvent(EVENT_TYPE_ON_RELEASE);
      // Adds the time since onStartMovie; the event is still logged without it.
      if (currentVideoInfo.startMovieTimeNs > 0) {
        event.addExtra(EXTRA_TIME_FROM_START_MOVIE_NS,
            getCurrentNanoTime() - currentVideoInfo.startMovieTimeNs);
      }
      event.log();

      // resets all active movie data
      currentVideoInfo.dataSource = "";
      // Fields are reset to empty strings so newEvent's emptiness checks leave them off later
      // events.
      currentVideoInfo.url = "";
      currentVideoInfo.streamingType = "";
      currentVideoInfo.useAdaptiveViewport = false;
      currentVideoInfo.is360 = false;
      currentVideoInfo.startMovieTimeNs = 0;
      currentVideoInfo.projection = "";
      currentVideoInfo.uniqueID = "";
      currentVideoInfo.channel = "";
      currentVideoInfo.provider = "";
    }
  }

  @Override
  public void onSeek(long toPositionMs) {
    // Throttled like resume and pause; a seek dropped here does not update the last-event time.
    if (canLogEvent(EVENT_TYPE_ON_SEEK)) {
      newEvent(EVENT_TYPE_ON_SEEK).addExtra(EXTRA_POSITION_MS, toPositionMs).log();
    }
  }

  @Override
  public void onDataSourceChanged(String dataSource) {
    // Stored as is and sent with each later event while non-empty, until onRelease clears it.
    currentVideoInfo.dataSource = dataSource;
  }

  @Override
  public void onSampleSourceChanged(String sampleSource) {
    this.sampleSource = sampleSource;
  }

  private static long getCurrentNanoTime() {
    return System.nanoTime();
  }

  private long getLastEventTimeNs(String type) {
    // A type that was never built counts as last built at time 0.
    return lastEventTimeNs.containsKey(type)
        ? lastEventTimeNs.get(type)
        : 0;
  }

  private boolean canLogEvent(String type) {
    // Needs strictly more than 5 s since the last build of this type: with pauses at t, t+3 s and
    // t+5.1 s, the second is dropped and does not reset the clock, so the third logs.
    return (getCurrentNanoTime() - getLastEventTimeNs(type)) > MIN_TIME_BETWEEN_SAME_EVENTS_NS;
  }
}
