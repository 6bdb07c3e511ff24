package com.google.android.exoplayer.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

/**
 * Stand-in for the fork's AudioTrack of ExoPlayer v1 (not served): writes 16-bit PCM into an
 * Android AudioTrack and gives the position of what has played.
 */
public final class AudioTrack {

  public static final int SESSION_ID_NOT_SET = 0;
  public static final int RESULT_POSITION_DISCONTINUITY = 1;
  public static final int RESULT_BUFFER_CONSUMED = 2;
  public static final long CURRENT_POSITION_NOT_SET = Long.MIN_VALUE;

  public static final class InitializationException extends Exception {

    public InitializationException(String message) {
      super(message);
    }
  }

  public static final class WriteException extends Exception {

    public WriteException(int errorCode) {
      super("AudioTrack write failed: " + errorCode);
    }
  }

  private android.media.AudioTrack track;
  private int sampleRate;
  private int channelCount;
  private float volume = 1f;
  private long startMediaTimeUs = CURRENT_POSITION_NOT_SET;
  private long framesWritten;

  /** Takes the sample rate and channel count of the PCM to come. */
  public void reconfigure(MediaFormat format) {
    sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
    channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
    // Releases the track on every call, even when the rate and channel count are unchanged;
    // ExoPlayer's AudioTrack keeps a track whose configuration still matches.
    release();
  }

  public boolean isInitialized() {
    return track != null;
  }

  public int initialize() throws InitializationException {
    return initialize(SESSION_ID_NOT_SET);
  }

  /** Returns the session id of the track made. */
  public int initialize(int sessionId) throws InitializationException {
    int channelConfig = channelCount == 1
        ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
    int bufferSize = 4 * android.media.AudioTrack.getMinBufferSize(sampleRate, channelConfig,
        AudioFormat.ENCODING_PCM_16BIT);
    try {
      track = sessionId == SESSION_ID_NOT_SET
          ? new android.media.AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfig,
              AudioFormat.ENCODING_PCM_16BIT, bufferSize, android.media.AudioTrack.MODE_STREAM)
          : new android.media.AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfig,
              AudioFormat.ENCODING_PCM_16BIT, bufferSize, android.media.AudioTrack.MODE_STREAM,
              sessionId);
    } catch (IllegalArgumentException e) {
      throw new InitializationException(e.getMessage());
    }
    track.setVolume(volume);
    framesWritten = 0;
    startMediaTimeUs = CURRENT_POSITION_NOT_SET;
    return track.getAudioSessionId();
  }

  public void play() {
    if (track != null) {
      track.play();
    }
  }

  public void pause() {
    if (track != null) {
      track.pause();
    }
  }

  public void setVolume(float volume) {
    this.volume = volume;
    if (track != null) {
      track.setVolume(volume);
    }
  }

  /** The next buffer's timestamp starts the timeline again. */
  public void handleDiscontinuity() {
    startMediaTimeUs = CURRENT_POSITION_NOT_SET;
  }

  /** Writes size bytes from offset; the timestamp places them on the media timeline. */
  public int handleBuffer(ByteBuffer buffer, int offset, int size, long presentationTimeUs)
      throws WriteException {
    int result = 0;
    if (startMediaTimeUs == CURRENT_POSITION_NOT_SET) {
      startMediaTimeUs = Math.max(0, presentationTimeUs - framesToUs(framesWritten));
      result |= RESULT_POSITION_DISCONTINUITY;
    }
    ByteBuffer data = buffer.duplicate();
    data.position(offset);
    data.limit(offset + size);
    // Blocks until the bytes are written and always reports the buffer consumed; ExoPlayer's
    // AudioTrack may write only part of a buffer and then leaves out RESULT_BUFFER_CONSUMED, so
    // the caller offers the buffer again.
    int written = track.write(data, size, android.media.AudioTrack.WRITE_BLOCKING);
    if (written < 0) {
      throw new WriteException(written);
    }
    framesWritten += written / (2 * channelCount);
    return result | RESULT_BUFFER_CONSUMED;
  }

  public boolean hasPendingData() {
    return track != null && track.getPlaybackHeadPosition() < framesWritten;
  }

  public long getCurrentPositionUs(boolean sourceEnded) {
    if (track == null || startMediaTimeUs == CURRENT_POSITION_NOT_SET) {
      return CURRENT_POSITION_NOT_SET;
    }
    return startMediaTimeUs + framesToUs(track.getPlaybackHeadPosition());
  }

  public void reset() {
    release();
  }

  public void release() {
    if (track != null) {
      track.release();
      track = null;
    }
    startMediaTimeUs = CURRENT_POSITION_NOT_SET;
  }

  private long framesToUs(long frames) {
    return frames * 1000000L / sampleRate;
  }
}
