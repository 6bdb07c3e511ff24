/*
 * Turns player callbacks into analytics events. One helper builds every event and stamps it with
 * the event type, the time since construction, the user ID and whichever current video fields are
 * non-empty. Movie metadata arrives through the start and data-source callbacks and is kept in one
 * shared VideoInfo, which release clears again, so only events logged between those calls carry
 * it. Dropped-frame and bandwidth samples are summed and logged once five seconds of sample time
 * build up, and release flushes any remainder. Pause, resume and seek are throttled per type to
 * one event per five seconds, using the per-type timestamps the helper records.
 */
package com.facebook.akira.vrmediaplayer;

import android.text.TextUtils;

import com.lorletix.vrmediaplayer.VrMediaPlayer;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Map;

import com.facebook.akira.logging.AnalyticsEvent;

/**
 * Maps events in the VrMediaPlayer to Facebook Analytics events.
 */
public class AkiraFacebookPlayerAnalytics implements VrMediaPlayer.PlayerAnalytics {

  private static final String EVENT_NAME = "vr_media_player_analytics";
  private static final String EVENT_TYPE_ON_ERROR = "on_error";
  private static final String EVENT_TYPE_ON_SOFT_ERROR = "on_soft_error";
  private static final String EVENT_TYPE_ON_STATE_CHANGED = "on_state_changed";
  private static final String EVENT_TYPE_ON_SEEK = "on_seek";
  private static final String EVENT_TYPE_ON_DROPPED_FRAMES = "on_dropped_frames";
  private static final String EVENT_TYPE_ON_BANDWIDTH_SAMPLE = "on_bandwidth_sample";
  private static final String EVENT_TYPE_ON_START_MOVIE = "on_start_movie";
  private static final String EVENT_TYPE_ON_VIDEO_SIZE_CHANGED = "on_video_size_changed";
  private static final String EVENT_TYPE_ON_PAUSE = "on_pause";
  private static final String EVENT_TYPE_ON_RESUME = "on_resume";
  private final static String EVENT_TYPE_ON_RELEASE = "on_release";

  private static final String EXTRA_EVENT_TYPE = "event_type";
  private static final String EXTRA_DATA_SOURCE = "data_source";
  private static final String EXTRA_URL = "url";
  private static final String EXTRA_IS_ADAPTIVE_VIEWPORT = "is_adaptive_viewport";
  private static final String EXTRA_IS_360 = "is_360";
  private static final String EXTRA_PROJECTION = "projection";
  private static final String EXTRA_PLAYBACK_STATE = "playback_state";
  private static final String EXTRA_POSITION_MS = "position_ms";
  private static final String EXTRA_ELAPSED_TIME_US = "elapsed_time_us";
  private static final String EXTRA_FRAMES_COUNT = "frames_count";
  private static final String EXTRA_EXCEPTION = "exception";
  private static final String EXTRA_EXCEPTION_STACK = "exception_stack";
  private static final String EXTRA_SAMPLE_SOURCE = "sample_source";
  private static final String EXTRA_LOADING_TIME_NS = "loading_time_ns";
  private static final String EXTRA_TIME_FROM_LAUNCH_NS = "time_from_launch_ns";
  private static final String EXTRA_TIME_FROM_START_MOVIE_NS = "time_from_start_movie_ns";
  private static final String EXTRA_BANDWIDTH_BYTES_COUNT = "bandwidth_bytes_count";
  private static final String EXTRA_BANDWIDTH_BYTES_PER_SECOND = "bandwidth_bytes_per_second";
  private static final String EXTRA_PLAY_WHEN_READY = "play_when_ready";
  private static final String EXTRA_WIDTH = "width";
  private static final String EXTRA_HEIGHT = "height";
  private static final String EXTRA_USER_ID = "userid";
  private static final String EXTRA_STREAMING_TYPE = "streaming_type";
  private static final String EXTRA_UNIQUE_ID = "unique_id";
  private static final String EXTRA_CURRENT_CHANNEL = "current_channel";
  private static final String EXTRA_PROVIDER = "provider";

  private static final String GAMEOBJECT_VRMEDIAPLAYER = "VrMediaPlayer";
  private static final String VRMEDIAPLAYER_ON_BANDWIDTH_SAMPLE = "OnBandwidthSample";

  private final String applicationName;
  private final String eventName;

  // Running accumulators for events that have multiple samples.
  private long accamulatedDroppedFramesTimeUs = 0;
  private int accamulatedDroppedFramesCount = 0;
  private long accumulatedBandwidthSampleTimeUs = 0;
  private long accumulatedBandwidthSampleBytes = 0;
  /**
   * Sum of elapsed microseconds times the bitrate estimate over all samples; dividing it by the
   * summed time gives a time-weighted mean estimate, e.g. 1,000,000 µs at 2,000,000 plus 3,000,000
   * µs at 4,000,000 gives (2e12 + 12e12) / 4e6 = 3,500,000.
   */
  private long averageBandwidthPerSecond = 0;

  /**
   * Both hold System.nanoTime values, so only differences between them mean anything; they are not
   * wall-clock times.
   */
  private long timeAtCreationNs = 0;
  /**
   * Set when the player goes idle and cleared after the first ready-and-playing state, so zero
   * means no load is being timed.
   */
  private long timeAtIdleNs = 0;

  /**
   * Last value from onSampleSourceChanged; release does not clear it, so it keeps tagging the
   * events of later movies until it is replaced.
   */
  private String sampleSource;

  private String ovrUserID;

  /**
   * Time at which each event type was last created through newEvent, read by canLogEvent to
   * throttle repeats; a type never logged reads as 0.
   */
  private Map<String, Long> lastEventTimeNs = new HashMap<String, Long>();

  // Accumulated sample time required before a sampled event is logged
  private static final long MIN_ELAPSED_TIME_US_TO_LOG = 5000000;
  // Throttle for repeated resume/pause/seek events
  private static final long MIN_TIME_BETWEEN_SAME_EVENTS_NS = 5000000000L;

  /**
   * Mutable holder for the current movie's metadata, filled field by field in onStartMovie and
   * onDataSourceChanged and reset to empty values in onRelease; the object itself is never
   * replaced, so it is never null.
   */
  private VrMediaPlayer.PlayerAnalytics.VideoInfo currentVideoInfo = new VrMediaPlayer.PlayerAnalytics.VideoInfo();

  public AkiraFacebookPlayerAnalytics(String applicationName) {
    this(applicationName, EVENT_NAME);
  }

  /**
   * Fixes the reference time for every event's time_from_launch_ns; the one-argument constructor
   * uses the default event name.
   */
  public AkiraFacebookPlayerAnalytics(String applicationName, String eventName) {
    this.applicationName = applicationName;
    this.timeAtCreationNs = getCurrentNanoTime();
    this.eventName = eventName;
  }

  public void setOVRUserID(String ovrUserID) {
    this.ovrUserID = ovrUserID;
  }

  public String getOVRUserID() {
    return this.ovrUserID;
  }

  /**
   * Only the player's five states have names and anything else reports STATE_UNKNOWN.
   */
  private static String getPlaybackStateString(int state) {
    String stateStr = "";
    switch (state) {
      case VrMediaPlayer.STATE_IDLE:
        stateStr = "STATE_IDLE";
        break;
      case VrMediaPlayer.STATE_BUFFERING:
        stateStr = "STATE_BUFFERING";
        break;
      case VrMediaPlayer.STATE_READY:
        stateStr = "STATE_READY";
        break;
      case VrMediaPlayer.STATE_PREPARING:
        stateStr = "STATE_PREPARING";
        break;
      case VrMediaPlayer.STATE_ENDED:
        stateStr = "STATE_ENDED";
        break;
      default:
        stateStr = "STATE_UNKNOWN";
    }
    return stateStr;
  }

  /**
   * Every logged event is built here. Besides adding the common extras, it records the creation
   * time under the event type, including types that canLogEvent never checks. The user ID is added
   * even when unset, while video and sample-source fields are added only when non-empty, and the
   * viewport and 360 flags are added only when a URL is known.
   */
  private AnalyticsEvent newEvent(String type) {
    AnalyticsEvent event = new AnalyticsEvent(eventName, applicationName);
    event.addExtra(EXTRA_EVENT_TYPE, type);
    final long currentTimeNs = getCurrentNanoTime();
    event.addExtra(EXTRA_TIME_FROM_LAUNCH_NS, currentTimeNs - this.timeAtCreationNs);
    lastEventTimeNs.put(type, currentTimeNs);
    event.addExtra(EXTRA_USER_ID, this.ovrUserID);
    if (!TextUtils.isEmpty(currentVideoInfo.dataSource)) {
      event.addExtra(EXTRA_DATA_SOURCE, currentVideoInfo.dataSource);
    }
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
  public void onError(Throwable t) {
    // Renders the whole cause chain as text: the top throwable's class and message, then each
    // cause prefixed with Caused by:, each followed by its frames as at class.method(file:line).
    final StringBuilder stackTrace = new StringBuilder();
    Throwable cause = t;
    while (cause != null) {
      if (cause != t) {
        stackTrace.append("Caused by: ");
      }
      stackTrace.append(cause.getClass().getName()).append(": ").append(cause.getMessage()).append("\n");
      for (StackTraceElement ste : cause.getStackTrace()) {
        stackTrace.append("  at ")
          .append(ste.getClassName()).append('.').append(ste.getMethodName()).append('(').append(ste.getFileName()).append(':').append(ste.getLineNumber())
          .append(")\n");
      }
      cause = cause.getCause();
    }
    // The exception extra holds only the top-level message; the causes appear only in the stack
    // extra.
    newEvent(EVENT_TYPE_ON_ERROR)
      .addExtra(EXTRA_EXCEPTION, t.getMessage())
      .addExtra(EXTRA_EXCEPTION_STACK, stackTrace.toString())
      .log();
  }

  @Override
  public void onSoftError(Throwable t) {
    // Soft errors send just the message, without a stack.
    newEvent(EVENT_TYPE_ON_SOFT_ERROR)
      .addExtra(EXTRA_EXCEPTION, t.getMessage())
      .log();
  }

  @Override
  public void onStateChanged(boolean playWhenReady, int playerState) {
    AnalyticsEvent event = newEvent(EVENT_TYPE_ON_STATE_CHANGED);
    event
      .addExtra(EXTRA_PLAY_WHEN_READY, playWhenReady)
      .addExtra(EXTRA_PLAYBACK_STATE, getPlaybackStateString(playerState));
    // Loading time runs from the latest idle state to the first ready state with playWhenReady
    // set. A ready state without playWhenReady leaves the timer running, and clearing the timer
    // after use keeps later ready states from repeating the value.
    if (playerState == VrMediaPlayer.STATE_IDLE) {
      this.timeAtIdleNs = getCurrentNanoTime();
    } else if (playerState == VrMediaPlayer.STATE_READY && playWhenReady
        && this.timeAtIdleNs > 0) {
      event.addExtra(EXTRA_LOADING_TIME_NS, getCurrentNanoTime() - this.timeAtIdleNs);
      this.timeAtIdleNs = 0;
    }
    event.log();
  }

  @Override
  public void onDroppedFrames(long elapsedTimeUs, long frameCount) {
    // Samples add up until their total time reaches MIN_ELAPSED_TIME_US_TO_LOG; e.g. three calls
    // of 2,000,000 µs log one event at 6,000,000 µs with the summed frame count, and then both
    // totals restart at zero.
    this.accamulatedDroppedFramesTimeUs += elapsedTimeUs;
    this.accamulatedDroppedFramesCount += frameCount;
    if (this.accamulatedDroppedFramesTimeUs >= MIN_ELAPSED_TIME_US_TO_LOG) {
      newEvent(EVENT_TYPE_ON_DROPPED_FRAMES)
        .addExtra(EXTRA_ELAPSED_TIME_US, this.accamulatedDroppedFramesTimeUs)
        .addExtra(EXTRA_FRAMES_COUNT, this.accamulatedDroppedFramesCount)
        .log();
      this.accamulatedDroppedFramesTimeUs = 0;
      this.accamulatedDroppedFramesCount = 0;
    }
  }

  @Override
  public void onBandwidthSample(long elapsedTimeUs, long bytes, long bitrateEstimateBitsPerSecond) {
    this.accumulatedBandwidthSampleTimeUs += elapsedTimeUs;
    this.accumulatedBandwidthSampleBytes += bytes;
    this.averageBandwidthPerSecond += elapsedTimeUs * bitrateEstimateBitsPerSecond;
    // Uses the same five-second threshold as dropped frames. Here the summed time is at least
    // 5,000,000, so the per-second value, the weighted sum divided by that time, never divides by
    // zero.
    if (this.accumulatedBandwidthSampleTimeUs >= MIN_ELAPSED_TIME_US_TO_LOG) {
      newEvent(EVENT_TYPE_ON_BANDWIDTH_SAMPLE)
        .addExtra(EXTRA_ELAPSED_TIME_US, this.accumulatedBandwidthSampleTimeUs)
        .addExtra(EXTRA_BANDWIDTH_BYTES_COUNT, this.accumulatedBandwidthSampleBytes)
        .addExtra(EXTRA_BANDWIDTH_BYTES_PER_SECOND, this.averageBandwidthPerSecond / this.accumulatedBandwidthSampleTimeUs)
        .log();
      this.accumulatedBandwidthSampleTimeUs = 0;
      this.accumulatedBandwidthSampleBytes = 0;
      this.averageBandwidthPerSecond = 0;
    }
    // Unlike the logged event, Unity receives every raw estimate as a decimal string, whether or
    // not the threshold was reached.
    UnityPlayer.UnitySendMessage(GAMEOBJECT_VRMEDIAPLAYER, VRMEDIAPLAYER_ON_BANDWIDTH_SAMPLE, Long.toString(bitrateEstimateBitsPerSecond));
  }

  @Override
  public void onStartMovie(VrMediaPlayer.PlayerAnalytics.VideoInfo videoInfo) {
    // dataSource is not copied here; it keeps whatever onDataSourceChanged last set.
    currentVideoInfo.url = videoInfo.url;
    currentVideoInfo.streamingType = videoInfo.streamingType;
    currentVideoInfo.useAdaptiveViewport = videoInfo.useAdaptiveViewport;
    currentVideoInfo.is360 = videoInfo.is360;
    // The start time comes from this object's clock rather than from videoInfo, and it is the
    // value onRelease checks.
    currentVideoInfo.startMovieTimeNs = getCurrentNanoTime();
    currentVideoInfo.projection = videoInfo.projection;
    currentVideoInfo.uniqueID = videoInfo.uniqueID;
    currentVideoInfo.channel = videoInfo.channel;
    currentVideoInfo.provider = videoInfo.provider;
    // Logged after the fields are copied, so the start event already carries the new movie's
    // details; the accumulators are reset afterwards, which drops any samples gathered before the
    // start.
    newEvent(EVENT_TYPE_ON_START_MOVIE).log();
    this.accamulatedDroppedFramesTimeUs = 0;
    this.accamulatedDroppedFramesCount = 0;
    this.accumulatedBandwidthSampleTimeUs = 0;
    this.accumulatedBandwidthSampleBytes = 0;
    this.averageBandwidthPerSecond = 0;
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
    // Uses the same per-type throttle as pause and seek.
    if (canLogEvent(EVENT_TYPE_ON_RESUME)) newEvent(EVENT_TYPE_ON_RESUME).log();
  }

  @Override
  public void onPause() {
    // canLogEvent only reads the timestamp, so a skipped call does not refresh it: after a pause
    // logged at t, pauses at t+3 s and t+6 s are skipped and logged, since 6 s is measured from t
    // and not from the skipped call.
    if (canLogEvent(EVENT_TYPE_ON_PAUSE)) newEvent(EVENT_TYPE_ON_PAUSE).log();
  }

  @Override
  public void onRelease() {
    // Runs only between onStartMovie and the next release, because the start time is nonzero only
    // then; a second release in a row does nothing.
    if (currentVideoInfo.startMovieTimeNs != 0) {
      // Flushes samples that never reached the five-second threshold, and does so before the video
      // fields are cleared, so the flushed events still carry them.
      if (this.accamulatedDroppedFramesCount > 0) {
        newEvent(EVENT_TYPE_ON_DROPPED_FRAMES)
          .addExtra(EXTRA_ELAPSED_TIME_US, this.accamulatedDroppedFramesTimeUs)
          .addExtra(EXTRA_FRAMES_COUNT, this.accamulatedDroppedFramesCount)
          .log();
        this.accamulatedDroppedFramesTimeUs = 0;
        this.accamulatedDroppedFramesCount = 0;
      }
      if (this.accumulatedBandwidthSampleBytes > 0) {
        newEvent(EVENT_TYPE_ON_BANDWIDTH_SAMPLE)
          .addExtra(EXTRA_ELAPSED_TIME_US, this.accumulatedBandwidthSampleTimeUs)
          .addExtra(EXTRA_BANDWIDTH_BYTES_COUNT, this.accumulatedBandwidthSampleBytes)
          .addExtra(EXTRA_BANDWIDTH_BYTES_PER_SECOND, this.averageBandwidthPerSecond / this.accumulatedBandwidthSampleTimeUs)
          .log();
        this.accumulatedBandwidthSampleTimeUs = 0;
        this.accumulatedBandwidthSampleBytes = 0;
        this.averageBandwidthPerSecond = 0;
      }
      AnalyticsEvent event = newEvent(EVENT_TYPE_ON_RELEASE);
      if (currentVideoInfo.startMovieTimeNs > 0) {
        event.addExtra(EXTRA_TIME_FROM_START_MOVIE_NS, getCurrentNanoTime() - currentVideoInfo.startMovieTimeNs);
      }
      event.log();
      // Resetting to empty strings makes newEvent omit these fields again, and zeroing the start
      // time closes the guard above.
      currentVideoInfo.dataSource = "";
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
  public void onSeek(long positionMs) {
    // Throttled like pause and resume, so a seek inside the five-second window logs no position.
    if (canLogEvent(EVENT_TYPE_ON_SEEK)) newEvent(EVENT_TYPE_ON_SEEK).addExtra(EXTRA_POSITION_MS, positionMs).log();
  }

  @Override
  public void onDataSourceChanged(String dataSource) {
    // Only stored; the next event created picks it up.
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
    return lastEventTimeNs.containsKey(type) ? lastEventTimeNs.get(type) : 0;
  }

  /**
   * True only when more than five seconds have passed since the last event of this type was
   * created.
   */
  private boolean canLogEvent(String type) {
    return (getCurrentNanoTime() - getLastEventTimeNs(type)) > MIN_TIME_BETWEEN_SAME_EVENTS_NS;
  }
}
