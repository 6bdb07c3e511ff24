/*
 * Sits in front of another viewport controller and can record or replay head orientation. While
 * recording, each rendered texture adds the wrapped controller's current yaw and pitch, tagged
 * with the playback position, and stopping writes them to a session file one line each. While
 * replaying, the file's states are loaded, and orientation queries return the latest state that
 * playback has reached instead of asking the wrapped controller. Starting either mode clears the
 * other, and onStop or a stop reported by the player ends both.
 */
package com.lorletix.vrmediaplayer;

import com.lorletix.vrmediaplayer.mpd.VrMetadata;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AdaptiveViewportProxy implements VrMediaPlayer.AdaptiveViewportController {

  private static final String TAG = "AdaptiveViewportProxy";

  private static final String SESSION_PREFIX = "session_";

  public interface EventListener {
    void onReplayEnded();
  }

  private static class NoopEventListener implements EventListener {
    @Override
    public void onReplayEnded() { }
  }

  private static class HeadOrientationState {
    public final long playbackPositionMs;
    public final float yaw;
    public final float pitch;

    /**
     * Shared zero orientation at position 0, returned during replay until playback reaches the
     * first recorded state.
     */
    private static HeadOrientationState startState;

    public static HeadOrientationState getStartState() {
      if (startState == null) {
        startState = new HeadOrientationState(0, 0.0f, 0.0f);
      }
      return startState;
    }

    public HeadOrientationState(long playbackPositionMs, float yaw, float pitch) {
      this.playbackPositionMs = playbackPositionMs;
      this.yaw = yaw;
      this.pitch = pitch;
    }

    /**
     * Expects the three space-separated fields that toString writes; a line with fewer fields or
     * with non-numbers throws an unchecked exception rather than an IOException.
     */
    public static HeadOrientationState fromString(String str) {
      final String[] parts = str.split(" ");
      return new HeadOrientationState(
          Long.parseLong(parts[0]),
          Float.parseFloat(parts[1]),
          Float.parseFloat(parts[2])
      );
    }

    @Override
    public String toString() {
      // Locale.US keeps the decimal point a '.', which Float.parseFloat in fromString needs
      // whatever the device locale is.
      return String.format(Locale.US, "%d %.6f %.6f", playbackPositionMs, yaw, pitch);
    }
  }

  private final VrMediaPlayer vrMediaPlayer;

  private final VrMediaPlayer.AdaptiveViewportController adaptiveViewportController;

  private final File sessionDirectory;

  private EventListener eventListener;

  private final List<HeadOrientationState> headOrientationStates;

  private HeadOrientationState currentState;

  /**
   * Index of the first loaded state that playback has not yet passed; every state before it has
   * already been applied.
   */
  private int currentStateIndex;

  private boolean isRecordingHeadOrientation;
  private boolean isReplayingHeadOrientation;

  private String sessionName;

  public AdaptiveViewportProxy(
      File sessionDirectory,
      VrMediaPlayer vrMediaPlayer,
      VrMediaPlayer.AdaptiveViewportController adaptiveViewportController
  ) {
    this.sessionDirectory = sessionDirectory;
    this.vrMediaPlayer = vrMediaPlayer;
    this.adaptiveViewportController = adaptiveViewportController;

    this.headOrientationStates = new ArrayList<HeadOrientationState>();

    clear();
    setEventListener(new NoopEventListener());
  }

  // AdaptiveViewportController interface implementation

  // Synchronized, as are the calls below that fill or clear the states: frames are recorded and
  // replayed on the render thread while the player's thread stops, saves or loads a session.
  @Override
  public synchronized float[] getHeadOrientationPrediction(double predictionTimeS) {
    if (isReplayingHeadOrientation) {
      final long currentPositionMs = vrMediaPlayer.getCurrentPosition();

      // Applies every state at or before the current position and stops at the first one still
      // ahead; with states at 0, 100 and 200 ms and playback at 150 ms, currentState becomes the
      // 100 ms state and the index becomes 2.
      while (currentStateIndex < headOrientationStates.size()) {
        final HeadOrientationState state = headOrientationStates.get(currentStateIndex);
        if (currentPositionMs < state.playbackPositionMs) {
          break;
        } else {
          currentState = state;
          currentStateIndex++;
        }
      }

      // Once all states are used, the listener is called again on every later query until replay
      // is stopped.
      if (currentStateIndex >= headOrientationStates.size()) {
        eventListener.onReplayEnded();
      }

      // Only yaw and pitch are stored, so the third value is always 0.
      return new float[] { currentState.yaw, currentState.pitch, 0.0f };
    }

    return adaptiveViewportController.getHeadOrientationPrediction(predictionTimeS);
  }

  @Override
  public void onViewportChange(String viewportType, VrMetadata vrMetadata,
      long issuedAtDecoderTime) {
    adaptiveViewportController.onViewportChange(viewportType, vrMetadata, issuedAtDecoderTime);
  }

  /**
   * Records the current head orientation while recording a session.
   */
  public synchronized void onTextureRendered(long presentationTimeNs) {
    if (isRecordingHeadOrientation) {
      // A prediction time of 0 asks for the orientation now; only the first two values are kept.
      final float[] orientation = adaptiveViewportController.getHeadOrientationPrediction(0.0);
      headOrientationStates.add(
              new HeadOrientationState(vrMediaPlayer.getCurrentPosition(), orientation[0], orientation[1])
      );
    }

  }

  /**
   * Stops recording or replaying head orientations when playback is stopped.
   */
  public void onStateChanged(boolean playWhenReady, int playbackState) {
    // Either the player going idle without play-when-ready or playback ending stops the session,
    // and the listener is told even when nothing was being replayed.
    if (!playWhenReady && playbackState == com.google.android.exoplayer.ExoPlayer.STATE_IDLE) {
      onStop();
      eventListener.onReplayEnded();
    } else if (playbackState == com.google.android.exoplayer.ExoPlayer.STATE_ENDED) {
      onStop();
      eventListener.onReplayEnded();
    }
  }

  // public API

  public synchronized void startRecording(String sessionName) {
    VrLog.d(TAG, "startRecording");

    // Clearing first drops any states and mode left over from an earlier recording or replay.
    clear();

    this.sessionName = sessionName;
    this.isRecordingHeadOrientation = true;
  }

  public synchronized void onStop() {
    if (isRecordingHeadOrientation) {
      stopRecording();
    }
    if (isReplayingHeadOrientation) {
      stopReplaying();
    }
  }

  private void stopRecording() {
    VrLog.d(TAG, "stopRecording");
    // The session file is overwritten, one toString line per state in recording order.
    try (PrintWriter out = new PrintWriter(new FileWriter(getSessionFile()))) {
      for (HeadOrientationState state : headOrientationStates) {
        out.println(state.toString());
      }
      // PrintWriter keeps a failed write to itself; this reports it as the failure it is.
      if (out.checkError()) {
        throw new IOException("Failed to write " + getSessionFile().getPath());
      }
      VrLog.d(TAG, "Saved session: " + getSessionFile().getPath());
    } catch (IOException e) {
      VrLog.e(TAG, e, "Faield to save session: " + sessionName);
    }
    // Runs after a failed save too, so the recorded states are discarded either way.
    clear();
  }

  public synchronized void startReplaying(String sessionName) {
    VrLog.d(TAG, "startReplaying");

    clear();

    this.sessionName = sessionName;

    try (BufferedReader in = new BufferedReader(new FileReader(getSessionFile()))) {
      String currentLine;
      while ((currentLine = in.readLine()) != null) {
        headOrientationStates.add(HeadOrientationState.fromString(currentLine));
      }
      // Replay turns on only after the whole file has been read; if reading fails, the mode stays
      // off.
      this.isReplayingHeadOrientation = true;
      VrLog.d(TAG, "Loaded session: " + getSessionFile().getPath());
    } catch (IOException e) {
      VrLog.e(TAG, e, "Faield to load session: " + sessionName);
    }
  }

  private void stopReplaying() {
    VrLog.d(TAG, "stopReplaying");
    clear();
  }

  public void setEventListener(EventListener eventListener) {
    this.eventListener = eventListener;
  }

  private void clear() {
    headOrientationStates.clear();
    currentStateIndex = 0;
    currentState = HeadOrientationState.getStartState();
    isRecordingHeadOrientation = false;
    isReplayingHeadOrientation = false;
  }

  /**
   * Builds the path as the prefix plus the session name, making the directory first so the first
   * save has somewhere to go.
   */
  private File getSessionFile() {
    if (!sessionDirectory.exists()) {
      try {
        sessionDirectory.mkdirs();
      } catch (Exception e) {
        VrLog.e(TAG, e,"Failed to create sessions directory: " + sessionDirectory.getPath());
      }
    }
    return new File(sessionDirectory, SESSION_PREFIX + sessionName);
  }
}
