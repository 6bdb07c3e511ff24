package com.facebook.akira.videoplayer;

// Events logged by the player state machine.
enum StateBasedLoggingEvent {
  // Used when the player is prepared to play and indicates that the video was requested to be
  // played.
  REQUESTED_PLAYING("requested_playing"),
  // Used when the player was stopped after requestedPlaying but before it started playing.
  CANCELLED_REQUESTED_PLAYING("cancelled_requested_playing"),
  // Used when the player has played past the prepare start stage.
  STARTED_PLAYING("started_playing"),
  /**
   * Logged on resuming after a pause or the end, with the play reason attached.
   */
  UNPAUSED("unpaused"),
  /**
   * Also logged when play or stall is invalidated. It carries and resets the stall totals.
   */
  PAUSED("paused"),
  FINISHED_PLAYING("finished_playing"), // This event is sent when the video plays to the end
  // Used when the video has played for at least three seconds.
  PLAYED_FOR_THREE_SECONDS("played_for_three_seconds"),
  // Heart beat is periodically sent to avoid losing all statistics for very long videos.
  HEART_BEAT("heart_beat"),
  /**
   * Logged in any valid state without changing it.
   */
  SCRUBBED("scrubbed"),
  // Used when playback is requested with audio enabled.
  UNMUTED("unmuted"),
  ERROR("error");

  private final String event;

  private StateBasedLoggingEvent(String event) {
    this.event = event;
  }

  @Override
  public String toString() {
    // Returns the name used in the log.
    return event;
  }
}
