/*
 * Bridges player events to a Unity scene by sending string messages through
 * UnityPlayer.UnitySendMessage to the game object named VrMediaPlayer. The constructor sends the
 * init message, so creating an instance tells Unity the native side is ready. Only video size
 * changes, state changes and errors are forwarded, each packed into one string that Unity must
 * parse. The play-when-ready flag is stored here and set by its owner; the other callbacks do
 * nothing, and the query methods return fixed values such as 0, null, true or false.
 */
package com.lorletix.vrmediaplayer;

import android.graphics.SurfaceTexture;

import com.unity3d.player.UnityPlayer;

import java.util.Collection;

/**
 * UnityPlayerController Implementation
 */
public class UnityPlayerController implements VrMediaPlayer.PlayerController {

    private static final String TAG = "Unity";
    private static final String TAG_PREFIX = "[Android] ";

    // GameObject ID that matches its gameobject "name" field
    private static final String UNITY_GAME_OBJECT_ID = "VrMediaPlayer";
    // Message function used to report that initialization is done
    private static final String UNITY_MESSAGE_FUNCTION = "OnReceivedNativeMessage";
    // Init message sent to the Unity side
    private static final String UNITY_MSG_INIT_VRMEDIAPLAYER = "unity_msg_init_vrmediaplayer";

    /**
     * Receives "playWhenReady newState" as one string, for example "true 3".
     */
    private static final String UNITY_STATE_CHANGED_FUNCTION = "OnReceivedNativeStateChanged";
    private static final String UNITY_VRMEDIAPLAYER_ERROR_FUNCTION = "OnReceivedNativeVideoError";
    /**
     * Receives an empty string when the error message names the behind-live-window exception.
     */
    private static final String UNITY_BEHIND_LIVE_WINDOW_EXCEPTION_FUNCTION =
            "OnBehindLiveWindowException";
    private static final String UNITY_VIDEO_SIZE_CHANGED_FUNCTION =
            "OnReceivedNativeVideoSizeChanged";

    /**
     * Starts true, so playback begins once ready unless Unity turns it off first.
     */
    private boolean playWhenReady;

    public UnityPlayerController() {
        playWhenReady = true;
        // Sent from the constructor, so every new instance sends the init message again.
        UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT_ID, UNITY_MESSAGE_FUNCTION,
                UNITY_MSG_INIT_VRMEDIAPLAYER);
    }

    public void setPlayWhenReady(boolean isPlay) {
        playWhenReady = isPlay;
    }

    // Implements PlayerController.
    @Override
    public boolean isPlayWhenReady() {
        return playWhenReady;
    }

    @Override
    public long getSeekPositionMsToResume() {
        // Resumption always starts at 0 ms.
        return 0;
    }

    @Override
    public SurfaceTexture prepareNewVideo() {
        // No SurfaceTexture is supplied from here.
        return null;
    }

    @Override
    public void onVideoSizeChanged(int width, int height) {
        VrLog.d(TAG, TAG_PREFIX + "onVideoSizeChanged " + width + "x" + height);
        // The payload is width and height separated by a space, for example "1920 1080".
        UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT_ID,
                UNITY_VIDEO_SIZE_CHANGED_FUNCTION, width + " " + height);
    }

    /**
     * Produces a Java-style dump: the exception's toString on one line, then one "  at ..." line
     * per frame. Causes are not included because only this exception's frames are read.
     */
    private String getExceptionString(Exception e) {
        StringBuilder builder = new StringBuilder();
        builder.append(e.toString()).append("\n");

        StackTraceElement elements[] = e.getStackTrace();
        for (int i=0;i<elements.length;++i) {
            StackTraceElement s = elements[i];
            builder.append("  at ").append(s.toString()).append("\n");
        }
        return builder.toString();
    }

    @Override
    public void onError(Exception e) {
        // Matches on the message text equalling the class name, not on the exception's type;
        // calling equals on the constant also handles a null message.
        if ("com.google.android.exoplayer.BehindLiveWindowException".equals(e.getMessage())) {
            // Tells Unity that playback fell behind the live window.
            UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT_ID,
                    UNITY_BEHIND_LIVE_WINDOW_EXCEPTION_FUNCTION, "");
        } else {
            // Forwards the error and its stack trace to Unity.
            UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT_ID,
                    UNITY_VRMEDIAPLAYER_ERROR_FUNCTION, getExceptionString(e));
        }
    }

    @Override
    public void onSoftError(Throwable e) {
        /* no op */
    }

    @Override
    public void onStateChanged(boolean playWhenReady, int newState) {
        // Delivers the state change from the VrMediaPlayer to Unity.
        VrLog.d(TAG, TAG_PREFIX + "onStateChanged(" + VrMediaPlayer.getPlaybackStateString(newState)
                + ")");
        // Sends the raw state number; the readable state name goes only to the log.
        UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT_ID, UNITY_STATE_CHANGED_FUNCTION,
                playWhenReady + " " + newState);
    }

    @Override
    public void onStartVideo() {
        /* no op */
    }

    @Override
    public void onExtractVideo(int width, int height, long durationMs, float fps,
                               String videoMimeType, String videoRendererName) {
        /* no op */
    }

    @Override
    public void onExtractAudio(String audioMimeType, String audioRendererName, int audioTrackCount) {
        /* no op */
    }

    @Override
    public void onStreamingSample(long bytes, long bandwidthBps, long responseTimeMs,
            long bufferAheadTimeMs, long elapsedTimeMs) {
        /* no op */
    }

    @Override
    public void onSeekComplete() {
        /* no op */
    }

    @Override
    public void onDroppedFrames(int count, long elapsedTimeMs) {
        /* no op */
    }

    @Override
    public void onTexturesReleased(int releaseCount) {
        /* no op */
    }

    @Override
    public void onRelease(Exception fatalError) {
        /* no op */
    }

    @Override
    public void onEncryptedMovie(String url) {
        /* no op */
    }

    /**
     * Reports false for audio focus.
     */
    @Override
    public boolean AllowAudioFocus() {
        /* no op */
        return false;
    }

    @Override
    public void onOfflineDRMResult(String downloadUrl, boolean success) {
        /* no op */
    }

    /**
     * Accepts every resolution.
     */
    @Override
    public boolean AllowResolution(int width, int height) {
        /* no op */
        return true;
    }

    /**
     * Reports no frames skipped by the renderer.
     */
    @Override
    public int popFramesSkippedByRenderer() { return 0; }

    @Override
    public long getDelayedRenderOffsetNs() {
        /* no op */
        return 0;
    }

    @Override
    public SurfaceTexture getSubtitleTexture() {
        /* no op */
        return null;
    }

    @Override
    public void onSubtitleInfo(String selectedSubtitle, Collection<String> availableSubtitles) {
        /* no op */
    }

    @Override
    public void onFBProjectionChanged(String projection) {
        /* no op */
    }
}
