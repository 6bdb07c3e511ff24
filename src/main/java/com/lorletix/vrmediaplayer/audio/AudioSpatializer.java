package com.lorletix.vrmediaplayer.audio;

import android.media.MediaFormat;

import java.nio.ByteBuffer;

/**
 * Mixes decoded multichannel PCM into 16-bit stereo for the head orientation its controller
 * gives. Input goes in per track through processBuffer; the mix comes out of getAudioMix, or, on
 * the audio device, is played by the spatializer itself.
 */
public interface AudioSpatializer {

  enum PlayState { UNKNOWN, PLAYING, PAUSED }

  class InitializationException extends Exception {

    public InitializationException(String message) {
      super(message);
    }
  }

  class WriteException extends Exception {

    public WriteException(String message) {
      super(message);
    }
  }

  class UnsupportedAudioChannelLayoutException extends Exception {

    public UnsupportedAudioChannelLayoutException(String message) {
      super(message);
    }
  }

  AudioSpatializerController getController();

  void setAudioSpatializerController(AudioSpatializerController controller);

  void play();

  void pause();

  /** Drops the buffered input, as after a seek. */
  void reset();

  PlayState getPlayState();

  void setVolume(float gain);

  /** Frames played on the audio device. */
  long getPlaybackHeadPosition();

  void enableFocus(boolean enabled);

  void setFocusProperties(float offFocusLevel, float focusWidthDegrees);

  void setOffFocusLeveldB(float offFocusLeveldB);

  void setFocusWidthDegrees(float focusWidthDegrees);

  void handleEndOfStream();

  boolean isInitialized();

  /** Takes the input's sample rate and channel count; on the audio device it plays the mix. */
  void configure(MediaFormat format, boolean useAudioDevice) throws InitializationException;

  /**
   * Takes the buffer's remaining PCM of one track, advancing its position. Returns the bytes
   * taken; 0 means none fit, and the buffer is to be offered again.
   */
  int processBuffer(ByteBuffer buffer, long presentationTimeUs, int track, int channelCount)
      throws WriteException, UnsupportedAudioChannelLayoutException;

  int getAudioMixBufferSize();

  /** Fills the buffer with the next mix and returns its bytes, 0 when none is ready. */
  int getAudioMix(ByteBuffer buffer);

  void release();
}
