package com.facebook.akira.videoplayer;

/**
 * Keys of logged extras. toString gives the key string, which may differ from the constant name.
 */
enum StateBasedLoggingExtra {


  VIDEO_ID("video_id"),
  SEQ_NUM("seq_num"),
  TIME_FROM_LAUNCH_MS("time_from_launch_ms"),
  // The format this video was played in, for fullscreen, the translation would be FULL_SCREEN.
  PLAYER_FORMAT("player_format"),
  PLAYER_FORMAT_FULL_SCREEN("full_screen"),
  // The projection of this video.
  PROJECTION("projection"),
  AUDIO_CH_CONF("audio_ch_conf"),
  VIDEO_LAST_START_TIME_POSITION("video_last_start_time_position"),
  VIDEO_TIME_POSITION("video_time_position"),
  // Stall times are reset once logged with a paused, finished or cancelled event.
  STALL_TIME("stall_time"),
  FIRST_STALL_TIME("first_stall_time"),
  STALL_COUNT("stall_count"),
  VIDEO_PLAY_REASON("video_play_reason"),
  VIDEO_PLAY_SUBREASON("video_play_subreason"),
  STATE("state"),
  STREAMING_FORMAT("streaming_format"),
  CLIENT_BANDWIDTH("fb_bandwidth"),
  CLIENT_VIDEO_BANDWIDTH("video_bandwidth"),
  // This field is only for logging errors.
  ERROR("error");

  static final String AUDIO_CH_CONF_STEREO = "stereo";
  static final String VIDEO_PLAY_REASON_AUTOPLAY_INITIATED = "autoplay_initiated";
  static final String VIDEO_PLAY_REASON_USER_INITIATED = "user_initiated";
  /**
   * Values of STATE, set only on requested and cancelled events.
   */
  static final String STATE_STARTED = "started";
  static final String STATE_UNPAUSED = "unpaused";
  static final String VIDEO_PLAY_SUBREASON_DEFAULT_LOAD_CONTROL = "default_load_control";
  static final String VIDEO_PLAY_SUBREASON_ADAPTIVE_LOAD_CONTROL = "adaptive_load_control";
  static final String STREAMING_FORMAT_DASH = "dash";
  static final String STREAMING_FORMAT_PROGRESSIVE = "progressive";

  private final String extra;

  private StateBasedLoggingExtra(String extra) {
    this.extra = extra;
  }

  @Override
  public String toString() {
    return extra;
  }
}
