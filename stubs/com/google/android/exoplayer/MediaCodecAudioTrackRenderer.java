package com.google.android.exoplayer;

import android.media.MediaCodec;
import android.os.Handler;
import android.os.SystemClock;

import com.google.android.exoplayer.audio.AudioTrack;
import com.google.android.exoplayer.drm.DrmSessionManager;
import com.google.android.exoplayer.util.MimeTypes;

import java.nio.ByteBuffer;

/**
 * Stand-in for the fork's MediaCodecAudioTrackRenderer of ExoPlayer v1 (not served): writes the
 * decoded buffers it is given to its AudioTrack and is the media clock. Until the track plays
 * anything, the clock runs in real time while the renderer is started, from the first sample's
 * time where that is later than the position (a live stream's start).
 */
public class MediaCodecAudioTrackRenderer extends MediaCodecTrackRenderer implements MediaClock {

  public interface EventListener extends MediaCodecTrackRenderer.EventListener {

    void onAudioTrackInitializationError(AudioTrack.InitializationException e);

    void onAudioTrackWriteError(AudioTrack.WriteException e);

    /** A fork callback. */
    void onAudioInputFormatChanged(MediaFormat format);
  }

  /** A Float volume from 0 to 1. */
  public static final int MSG_SET_VOLUME = 1;

  protected final AudioTrack audioTrack = new AudioTrack();
  protected int audioSessionId = AudioTrack.SESSION_ID_NOT_SET;
  protected boolean allowPositionDiscontinuity;
  private final EventListener eventListener;
  private long currentPositionUs;
  private long lastClockUs;
  private boolean sampleRead;

  public MediaCodecAudioTrackRenderer(SampleSource source, MediaCodecSelector mediaCodecSelector,
      DrmSessionManager drmSessionManager, boolean playClearSamplesWithoutKeys,
      Handler eventHandler, EventListener eventListener) {
    super(source, mediaCodecSelector, drmSessionManager, playClearSamplesWithoutKeys,
        eventHandler, eventListener);
    this.eventListener = eventListener;
  }

  @Override
  protected boolean handlesTrack(String mimeType) {
    return MimeTypes.isAudio(mimeType);
  }

  @Override
  protected MediaClock getMediaClock() {
    return this;
  }

  @Override
  protected void onInputFormatChanged(MediaFormatHolder formatHolder) {
    MediaFormat format = formatHolder.format;
    if (eventHandler != null && eventListener != null) {
      eventHandler.post(() -> eventListener.onAudioInputFormatChanged(format));
    }
  }

  /** A hook for the session id of a newly initialized track. */
  protected void onAudioSessionId(int audioSessionId) {}

  /** A hook for a jump in the written timestamps. */
  protected void handleDiscontinuity() {}

  @Override
  protected void onEnabled(long positionUs, boolean joining) throws ExoPlaybackException {
    super.onEnabled(positionUs, joining);
    currentPositionUs = positionUs;
    sampleRead = false;
  }

  @Override
  protected void onSampleRead(SampleHolder sampleHolder) {
    if (!sampleRead) {
      sampleRead = true;
      currentPositionUs = Math.max(currentPositionUs, sampleHolder.timeUs);
    }
  }

  @Override
  protected void onStarted() {
    audioTrack.play();
  }

  @Override
  protected void onStopped() {
    audioTrack.pause();
  }

  @Override
  protected boolean isEnded() {
    return super.isEnded() && !audioTrack.hasPendingData();
  }

  @Override
  protected boolean isReady() {
    return audioTrack.hasPendingData() || super.isReady();
  }

  @Override
  public long getPositionUs() {
    long newPositionUs = audioTrack.getCurrentPositionUs(isEnded());
    long nowUs = SystemClock.elapsedRealtime() * 1000;
    if (newPositionUs != AudioTrack.CURRENT_POSITION_NOT_SET) {
      currentPositionUs = allowPositionDiscontinuity
          ? newPositionUs : Math.max(currentPositionUs, newPositionUs);
      allowPositionDiscontinuity = false;
    } else if (getState() == STATE_STARTED) {
      // Moving the clock in real time without a track position is this stub's own behaviour;
      // ExoPlayer v1 keeps the last position until the track reports one.
      currentPositionUs += nowUs - lastClockUs;
    }
    lastClockUs = nowUs;
    return currentPositionUs;
  }

  @Override
  protected void seekTo(long positionUs) throws ExoPlaybackException {
    super.seekTo(positionUs);
    audioTrack.reset();
    currentPositionUs = positionUs;
    sampleRead = false;
    allowPositionDiscontinuity = true;
  }

  @Override
  protected void onDisabled() throws ExoPlaybackException {
    audioSessionId = AudioTrack.SESSION_ID_NOT_SET;
    audioTrack.release();
    super.onDisabled();
  }

  @Override
  protected boolean processOutputBuffer(long positionUs, long elapsedRealtimeUs, MediaCodec codec,
      ByteBuffer buffer, MediaCodec.BufferInfo bufferInfo, int bufferIndex, boolean shouldSkip)
      throws ExoPlaybackException {
    try {
      if (!audioTrack.isInitialized()) {
        // The session id is never passed to onAudioSessionId, unlike ExoPlayer v1, which calls
        // that hook with the id of a newly made session.
        audioSessionId = audioTrack.initialize(audioSessionId);
        if (getState() == STATE_STARTED) {
          audioTrack.play();
        }
      }
      // The stub ignores shouldSkip, and a position jump in the result neither calls
      // handleDiscontinuity nor lets the clock jump, unlike ExoPlayer v1, which releases skipped
      // buffers unwritten and handles such jumps.
      int result = audioTrack.handleBuffer(buffer, bufferInfo.offset, bufferInfo.size,
          bufferInfo.presentationTimeUs);
      if ((result & AudioTrack.RESULT_BUFFER_CONSUMED) == 0) {
        return false;
      }
    } catch (AudioTrack.InitializationException e) {
      notifyAudioTrackInitializationError(e);
      throw new ExoPlaybackException(e);
    } catch (AudioTrack.WriteException e) {
      notifyAudioTrackWriteError(e);
      throw new ExoPlaybackException(e);
    }
    codec.releaseOutputBuffer(bufferIndex, false);
    codecCounters.renderedOutputBufferCount++;
    return true;
  }

  @Override
  public void handleMessage(int messageType, Object message) throws ExoPlaybackException {
    if (messageType == MSG_SET_VOLUME) {
      audioTrack.setVolume((Float) message);
    }
  }

  protected void notifyAudioTrackInitializationError(AudioTrack.InitializationException e) {
    if (eventHandler != null && eventListener != null) {
      eventHandler.post(() -> eventListener.onAudioTrackInitializationError(e));
    }
  }

  protected void notifyAudioTrackWriteError(AudioTrack.WriteException e) {
    if (eventHandler != null && eventListener != null) {
      eventHandler.post(() -> eventListener.onAudioTrackWriteError(e));
    }
  }
}
