/*
 * Tracks a video player's playback lifecycle as a state machine driven by integer event codes, and
 * turns its transitions into logging events sent back through VideoPlayer.logEvent. Events arrive
 * through postEvent and tick, which both run their work on the given Handler. postEvent dispatches
 * to a per-state process method, whose segue methods set the new state, notify the player and log.
 * Some handlers move to an intermediate state and re-post the same event so that it is handled
 * again from the new state. Stall counters build up across transitions and are reported, then
 * cleared, with paused, finished and cancelled events.
 */
package com.facebook.akira.videoplayer;

import android.os.Handler;

import com.facebook.acra.ErrorReporter;

class PlayerStateMachine {
  private final Handler handler;
  private final VideoPlayer videoPlayer;
  /**
   * Holds one of the STATE_ constants; it is STATE_INVALID (0) by default until the constructor
   * moves it to STATE_IDLE.
   */
  private int state;

  /**
   * Position given at construction; it is reported as the time position only for the
   * REQUESTED_PLAYING event logged on the initial start.
   */
  private long requestedStartPositionMs;
  /**
   * Player position when playback last entered STATE_PLAY (initially the requested start); it is
   * the base for the three-second check and is sent with every logged event.
   */
  private long lastStartPositionMs;
  /**
   * Player position of the last heart beat; it is reset to lastStartPositionMs on each entry into
   * the play state.
   */
  private long lastHeartBeatTimeMs;
  // Records whether the onPlayedForThreeSeconds event has been sent since the last transition into
  // the play state.
  private boolean sentPlayedForThreeSeconds;

  /**
   * Sent only with STARTED_PLAYING and UNPAUSED; every unpause from prepare unpause replaces it
   * with the user-initiated reason.
   */
  private String playReason;
  /**
   * Wall-clock time from System.currentTimeMillis when the current stall or prepare phase began.
   */
  private long stallBeganTimeMs;
  /**
   * Number of stall intervals ended since the counters were last logged; prepare phases count as
   * intervals too.
   */
  private int stallCount;
  /**
   * Accumulated wall-clock ms spent in prepare start or prepare unpause.
   */
  private long firstStallTimeMs;
  /**
   * Accumulated wall-clock ms spent in STATE_STALL.
   */
  private long stallTimeMs;

  /**
   * Event codes accepted by postEvent; a code that a state does not handle reaches its default
   * branch and is reported to ErrorReporter.
   */
  static final int EVENT_SCRUBBED = 1;
  static final int EVENT_EXOPLAYER_IDLE = 2;
  static final int EVENT_EXOPLAYER_BUFFERING = 3;
  static final int EVENT_EXOPLAYER_READY_WITH_PLAY = 4;
  static final int EVENT_EXOPLAYER_READY_WITH_PAUSE = 5;
  static final int EVENT_EXOPLAYER_ENDED = 6;

  /**
   * STATE_INVALID is terminal: postEvent ignores every event once it is set.
   */
  private static final int STATE_INVALID = 0;
  private static final int STATE_IDLE = 1;
  private static final int STATE_PREPARE_START = 2;
  private static final int STATE_PREPARE_UNPAUSE = 3;
  private static final int STATE_PLAY = 4;
  private static final int STATE_PAUSE = 5;
  private static final int STATE_STALL = 6;
  private static final int STATE_END = 7;

  // Played time after each start of playback before PLAYED_FOR_THREE_SECONDS is logged.
  private static final long THREE_SECONDS_MS = 3000;
  /**
   * Minimum advance of the player position, in ms, between HEART_BEAT events while in the play
   * state.
   */
  private static final long HEART_BEAT_INTERVAL_MS = 30000;

  public PlayerStateMachine(
      Handler handler,
      VideoPlayer videoPlayer,
      long startPositionMs,
      String playReason) {
    this.handler = handler;
    this.videoPlayer = videoPlayer;
    this.requestedStartPositionMs = startPositionMs;
    this.lastStartPositionMs = startPositionMs;
    this.playReason = playReason;

    // The player gets its first callOnPlayerStateChanged before this constructor returns.
    segueToStateIdle();
  }

  private void logEvent(StateBasedLoggingEvent event) {
    logEvent(event, false);
  }

  /**
   * Logs directly on the caller's thread rather than through the handler.
   */
  public void logError(String message) {
    logEvent(StateBasedLoggingEvent.ERROR, /*started=*/false, message);
  }

  private void logRequestedPlaying(boolean started) {
    logEvent(StateBasedLoggingEvent.REQUESTED_PLAYING, started);
  }

  private void logCancelledRequestedPlaying(boolean started) {
    logEvent(StateBasedLoggingEvent.CANCELLED_REQUESTED_PLAYING, started);
  }

  private void logEvent(StateBasedLoggingEvent event, boolean started) {
    logEvent(event, started, /*error=*/null);
  }

  /**
   * Builds the extras for one event: the requested start position for the first-start
   * REQUESTED_PLAYING, otherwise the current player position; stall stats only for events that
   * close a playback segment; state only for requested and cancelled events; play reason only for
   * started and unpaused.
   */
  private void logEvent(StateBasedLoggingEvent event, boolean started, String error) {
    long timePositionMs =
        (event == StateBasedLoggingEvent.REQUESTED_PLAYING && started)
        ? requestedStartPositionMs
        : videoPlayer.getCurrentPositionMs();
    int stallCount = 0;
    long firstStallTimeMs = 0;
    long stallTimeMs = 0;
    switch (event) {
      case CANCELLED_REQUESTED_PLAYING:
      case PAUSED:
      case FINISHED_PLAYING:
        // Reading and then zeroing means each interval is reported once: for example, a 250 ms
        // prepare start, then one 600 ms stall, then a pause logs stallCount 2, firstStallTimeMs
        // 250 and stallTimeMs 600, and the next pause logs zeros unless new intervals end.
        stallCount = this.stallCount;
        firstStallTimeMs = this.firstStallTimeMs;
        stallTimeMs = this.stallTimeMs;
        this.stallCount = 0;
        this.firstStallTimeMs = 0;
        this.stallTimeMs = 0;
        break;
    }
    String state = null;
    switch (event) {
      case CANCELLED_REQUESTED_PLAYING:
      case REQUESTED_PLAYING:
        // started tells the initial start (prepare start) apart from an unpause after a pause or
        // the end.
        state = started
            ? StateBasedLoggingExtra.STATE_STARTED
            : StateBasedLoggingExtra.STATE_UNPAUSED;
        break;
    }
    String playReason = null;
    switch (event) {
      case STARTED_PLAYING:
      case UNPAUSED:
        playReason = this.playReason;
        break;
    }
    videoPlayer.logEvent(
        event,
        timePositionMs,
        lastStartPositionMs,
        stallCount,
        firstStallTimeMs,
        stallTimeMs,
        state,
        playReason,
        error);
  }

  // We funnel all external and internal events through the handler, to ensure sequential
  // processing.
  public void postEvent(final int event) {
    // Each call enqueues its own Runnable, so events are handled in posting order, and an event
    // re-posted from a process method runs after any events already queued.
    handler.post(new Runnable() {
      @Override
      public void run() {
        if (state == STATE_INVALID) {
          // Once invalidated, the player ignores all events/callbacks.
          return;
        }
        // Scrubbed can happen in any state and doesn't change it.
        if (event == EVENT_SCRUBBED) {
          logEvent(StateBasedLoggingEvent.SCRUBBED);
          return;
        }
        switch (state) {
          case STATE_IDLE:
            processStateIdle(event);
            break;
          case STATE_PREPARE_START:
            processStatePrepareStart(event);
            break;
          case STATE_PREPARE_UNPAUSE:
            processStatePrepareUnpause(event);
            break;
          case STATE_PLAY:
            processStatePlay(event);
            break;
          case STATE_PAUSE:
            processStatePause(event);
            break;
          case STATE_STALL:
            processStateStall(event);
            break;
          case STATE_END:
            processStateEnd(event);
            break;
          default:
            // An unknown state is reported, not thrown, so the handler thread keeps running.
            ErrorReporter.getInstance().handleException(
                new IllegalStateException("Invalid player state"));
        }
      }
    });
  }

  // The tick runs on the player's handler, so the state needs no additional synchronization.
  public void tick() {
    // Checks run only while in STATE_PLAY and compare player positions, not wall time, so a
    // backward seek that makes the difference negative delays both events.
    handler.post(new Runnable() {
      @Override
      public void run() {
        long timePositionMs = videoPlayer.getCurrentPositionMs();
        if (state == STATE_PLAY) {
          // Example: on entering play at 10000 ms, the first tick at or past 13000 ms logs this
          // once; it is logged again only after play is entered again.
          if (!sentPlayedForThreeSeconds &&
              timePositionMs - lastStartPositionMs >= THREE_SECONDS_MS) {
            // Send event that the video played for three seconds.
            sentPlayedForThreeSeconds = true;
            logEvent(StateBasedLoggingEvent.PLAYED_FOR_THREE_SECONDS);
          }
          // With entry at 10000 ms, the first heart beat comes at the first tick at or past 40000
          // ms, and each later one 30000 ms past the previous heart-beat position.
          if (timePositionMs - lastHeartBeatTimeMs >= HEART_BEAT_INTERVAL_MS) {
            // Send a heart beat so that we don't lose the whole video if something bad happens.
            lastHeartBeatTimeMs = timePositionMs;
            logEvent(StateBasedLoggingEvent.HEART_BEAT);
          }
        }
      }
    });
  }

  /**
   * Every transition, including the one into STATE_INVALID, is reported to the player.
   */
  private void setState(int state) {
    this.state = state;
    videoPlayer.callOnPlayerStateChanged(state);
  }

  /**
   * Closes any open segment with the matching log event before dropping to STATE_INVALID: prepare
   * states log a cancelled request, play and stall log PAUSED (which also flushes the stall
   * stats), and idle, pause and end log nothing because their segment is already closed.
   */
  private void invalidateState() {
    switch (state) {
      case STATE_IDLE:
      case STATE_PAUSE:
      case STATE_END:
        break;
      case STATE_PREPARE_START:
        // The player was stopped before startup was complete.
        logCancelledRequestedPlaying(true);
        break;
      case STATE_PREPARE_UNPAUSE:
        logCancelledRequestedPlaying(false);
        break;
      case STATE_PLAY:
      case STATE_STALL:
        logEvent(StateBasedLoggingEvent.PAUSED);
        break;
      default:
        ErrorReporter.getInstance().handleException(new IllegalStateException(
            "Invalid player state " + state + " to invalidate state"));
        break;
    }
    setState(STATE_INVALID);
  }

  /**
   * Idle state
   */

  // Player is just created.
  private void segueToStateIdle() {
    setState(STATE_IDLE);
  }

  /**
   * A READY event first passes through prepare start so that REQUESTED_PLAYING is logged, then it
   * is re-posted to be handled from that state.
   */
  private void processStateIdle(final int event) {
    switch (event) {
      case EVENT_EXOPLAYER_IDLE:
        // Nothing to do
        break;
      case EVENT_EXOPLAYER_BUFFERING:
        segueToStatePrepareStart();
        break;
      case EVENT_EXOPLAYER_READY_WITH_PLAY:
        segueToStatePrepareStart();
        postEvent(event);
        break;
      case EVENT_EXOPLAYER_READY_WITH_PAUSE:
        segueToStatePrepareStart();
        postEvent(event);
        break;
      default:
        ErrorReporter.getInstance().handleException(new IllegalStateException(
            "Invalid event " + event + " in " + state));
    }
  }

  /**
   * Prepare start state
   * This state is loading before the initial play.
   */
  // On ready, only move to the play state.
  private void segueToStatePrepareStart() {
    // The state is set before REQUESTED_PLAYING is logged, and stallBegan starts the timer that
    // segueFromStatePrepareStart closes.
    setState(STATE_PREPARE_START);
    logRequestedPlaying(true);
    if (!videoPlayer.isAudioDisabled()) {
      logEvent(StateBasedLoggingEvent.UNMUTED);
    }
    stallBegan();
  }

  private void processStatePrepareStart(final int event) {
    switch (event) {
      case EVENT_EXOPLAYER_IDLE:
        // Ending the stall first adds the prepare time to firstStallTimeMs; invalidateState then
        // reports it with CANCELLED_REQUESTED_PLAYING.
        segueFromStatePrepareStart();
        invalidateState();
        break;
      case EVENT_EXOPLAYER_BUFFERING:
        // Nothing to do
        break;
      case EVENT_EXOPLAYER_READY_WITH_PLAY:
        segueFromStatePrepareStart();
        segueToStatePlay(STATE_PREPARE_START);
        break;
      case EVENT_EXOPLAYER_READY_WITH_PAUSE:
        // READY_WITH_PAUSE still logs STARTED_PLAYING; the re-posted event then moves play to
        // pause, which logs PAUSED.
        segueFromStatePrepareStart();
        segueToStatePlay(STATE_PREPARE_START);
        postEvent(event);
        break;
      default:
        ErrorReporter.getInstance().handleException(new IllegalStateException(
            "Invalid event " + event + " in " + state));
    }
  }

  private void segueFromStatePrepareStart() {
    stallEnded(true);
  }

  /**
   * Prepare unpause state
   * This state is loading before the play after a pause or the end of the video.
   */
  // On ready, only move to the play state.
  private void segueToStatePrepareUnpause() {
    setState(STATE_PREPARE_UNPAUSE);
    // false marks this request as an unpause rather than the first start.
    logRequestedPlaying(false);
    stallBegan();
  }

  private void processStatePrepareUnpause(final int event) {
    switch (event) {
      case EVENT_EXOPLAYER_IDLE:
        segueFromStatePrepareUnpause();
        invalidateState();
        break;
      case EVENT_EXOPLAYER_BUFFERING:
        // Nothing to do
        break;
      case EVENT_EXOPLAYER_READY_WITH_PLAY:
        segueFromStatePrepareUnpause();
        // Passing STATE_PREPARE_UNPAUSE sets the user-initiated play reason and logs UNPAUSED.
        segueToStatePlay(STATE_PREPARE_UNPAUSE);
        break;
      case EVENT_EXOPLAYER_READY_WITH_PAUSE:
        segueFromStatePrepareUnpause();
        segueToStatePlay(STATE_PREPARE_UNPAUSE);
        postEvent(event);
        break;
      default:
        ErrorReporter.getInstance().handleException(new IllegalStateException(
            "Invalid event " + event + " in " + state));
    }
  }

  private void segueFromStatePrepareUnpause() {
    stallEnded(true);
  }

  /**
   * Play state
   * This state is for when audio and video are playing.
   */
  private void segueToStatePlay(int from) {
    // from picks the log event; for STATE_STALL neither case matches, so resuming after a stall
    // only resets the position tracking and logs nothing.
    setState(STATE_PLAY);
    // Restart the three second and heart beat tracking from the current position.
    lastStartPositionMs = videoPlayer.getCurrentPositionMs();
    lastHeartBeatTimeMs = lastStartPositionMs;
    sentPlayedForThreeSeconds = false;
    switch (from) {
      case STATE_PREPARE_START:
        logEvent(StateBasedLoggingEvent.STARTED_PLAYING);
        break;
      case STATE_PREPARE_UNPAUSE:
        playReason = StateBasedLoggingExtra.VIDEO_PLAY_REASON_USER_INITIATED;
        logEvent(StateBasedLoggingEvent.UNPAUSED);
        break;
    }
  }

  private void processStatePlay(final int event) {
    switch (event) {
      case EVENT_EXOPLAYER_IDLE:
        // invalidateState logs PAUSED from this state, which flushes the stall stats.
        invalidateState();
        break;
      case EVENT_EXOPLAYER_BUFFERING:
        segueToStateStall();
        break;
      case EVENT_EXOPLAYER_READY_WITH_PLAY:
        // Nothing to do
        break;
      case EVENT_EXOPLAYER_READY_WITH_PAUSE:
        segueToStatePause();
        break;
      case EVENT_EXOPLAYER_ENDED:
        segueToStateEnd();
        break;
      default:
        ErrorReporter.getInstance().handleException(new IllegalStateException(
            "Invalid event " + event + " in " + state));
    }
  }

  /**
   * Pause state
   * Playback is paused; buffering or a play request moves to prepare unpause.
   */
  private void segueToStatePause() {
    // PAUSED carries and clears the stall stats gathered since the last flush.
    setState(STATE_PAUSE);
    logEvent(StateBasedLoggingEvent.PAUSED);
  }

  private void processStatePause(final int event) {
    switch (event) {
      case EVENT_EXOPLAYER_IDLE:
        invalidateState();
        break;
      case EVENT_EXOPLAYER_BUFFERING:
        // Buffering after a pause is treated as a resume request, logging REQUESTED_PLAYING with
        // the unpaused state.
        segueToStatePrepareUnpause();
        break;
      case EVENT_EXOPLAYER_READY_WITH_PLAY:
        segueToStatePrepareUnpause();
        postEvent(event);
        break;
      case EVENT_EXOPLAYER_READY_WITH_PAUSE:
        // Nothing to do
        break;
      default:
        ErrorReporter.getInstance().handleException(new IllegalStateException(
            "Invalid event " + event + " in " + state));
    }
  }

  /**
   * Stall state
   * A stall indicates that playback is stopped to buffer video.
   */
  private void segueToStateStall() {
    setState(STATE_STALL);
    // Time from here is added to stallTimeMs, not firstStallTimeMs, by segueFromStateStall.
    stallBegan();
  }

  private void processStateStall(final int event) {
    switch (event) {
      case EVENT_EXOPLAYER_IDLE:
        segueFromStateStall();
        invalidateState();
        break;
      case EVENT_EXOPLAYER_BUFFERING:
        // Nothing to do
        break;
      case EVENT_EXOPLAYER_READY_WITH_PLAY:
        segueFromStateStall();
        segueToStatePlay(STATE_STALL);
        break;
      case EVENT_EXOPLAYER_READY_WITH_PAUSE:
        segueFromStateStall();
        segueToStatePlay(STATE_STALL);
        postEvent(event);
        break;
      case EVENT_EXOPLAYER_ENDED:
        // The stall is ended first so that its time is included in the stats that FINISHED_PLAYING
        // reports.
        segueFromStateStall();
        segueToStateEnd();
        break;
      default:
        ErrorReporter.getInstance().handleException(new IllegalStateException(
            "Invalid event " + event + " in " + state));
    }
  }

  private void segueFromStateStall() {
    stallEnded(false);
  }

  /**
   * End state
   */
  private void segueToStateEnd() {
    setState(STATE_END);
    logEvent(StateBasedLoggingEvent.FINISHED_PLAYING);
  }

  private void processStateEnd(final int event) {
    switch (event) {
      case EVENT_EXOPLAYER_IDLE:
        invalidateState();
        break;
      case EVENT_EXOPLAYER_BUFFERING:
        // Any activity after the end restarts through prepare unpause, so a replay logs UNPAUSED
        // rather than STARTED_PLAYING.
        segueToStatePrepareUnpause();
        break;
      case EVENT_EXOPLAYER_READY_WITH_PLAY:
        segueToStatePrepareUnpause();
        postEvent(event);
        break;
      case EVENT_EXOPLAYER_READY_WITH_PAUSE:
        segueToStatePrepareUnpause();
        postEvent(event);
        break;
      case EVENT_EXOPLAYER_ENDED:
        // Nothing to do
        break;
      default:
        ErrorReporter.getInstance().handleException(new IllegalStateException(
            "Invalid event " + event + " in " + state));
    }
  }

  private void stallBegan() {
    stallBeganTimeMs = System.currentTimeMillis();
  }

  /**
   * Each call counts one interval, prepare phases included; firstStall picks the accumulator.
   * Example: stallBegan at 1000 and stallEnded(false) at 1450 add 450 ms to stallTimeMs.
   */
  private void stallEnded(boolean firstStall) {
    stallCount++;
    if (firstStall) {
      firstStallTimeMs += (System.currentTimeMillis() - stallBeganTimeMs);
    } else {
      stallTimeMs += (System.currentTimeMillis() - stallBeganTimeMs);
    }
  }
}
