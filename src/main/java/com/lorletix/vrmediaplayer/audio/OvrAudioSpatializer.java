/*
 * Collects interleaved 16-bit PCM into a direct buffer and, on request, turns fixed-size blocks of
 * it into stereo output through native spatialization code, using the head orientation, source
 * positions and gain from an optional controller. processBuffer appends incoming audio only when
 * all of it fits, while getAudioMix consumes one output-sized block when enough input is buffered.
 * Both paths, plus reset and configure, guard the buffer state with one lock. Configure must run
 * first, as it allocates the buffer and sets the native input format.
 */
package com.lorletix.vrmediaplayer.audio;

import android.media.MediaFormat;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class OvrAudioSpatializer implements AudioSpatializer {
  /**
   * Input capacity per channel; with 2 channels the buffer is 2 * 8192 * 2 = 32768 bytes.
   */
  private static final int INPUT_BUFFER_SAMPLES_PER_CHANNEL = 8192;
  /**
   * Given to the native side as its samples per buffer; a 4096-byte stereo mix buffer holds 4096 /
   * 2 / 2 = 1024 frames, the same count.
   */
  private static final int OUTPUT_BUFFER_SAMPLES_PER_CHANNEL = 1024;
  private static final int SAMPLE_SIZE = 2; // bytes per sample, 2 for pcm 16 bits samples
  private static final int NUM_OUTPUT_CHANNELS = 2; // stereo output

  private static native void nativeSetAttenuationGain(float attenuationGain);
  public static native void nativeSetInputFormat(int numChannels, int sampleRate, int samplesPerBuffer, int sampleSize);
  public static native void nativeProcess(ByteBuffer inputBuffer, int offset, ByteBuffer outputBuffer, float[] orientation, boolean spatialization, boolean is360Screen);
  private static native void nativeSetSourcePositions(float[] sourcePositions);

  private int mInputChannelCount;
  /**
   * Guards mInputBuffer, mInputBufferSize and mInputBufferOffset, which processBuffer writes and
   * getAudioMix consumes.
   */
  private final Object mInputBufferLock = new Object();
  private ByteBuffer mInputBuffer;
  private int mInputBufferSize;
  /**
   * Unread data starts at mInputBufferOffset and spans mInputBufferSize bytes; the buffer position
   * marks where the next put writes.
   */
  private int mInputBufferOffset;

  private AudioSpatializerController mAudioSpatializerController;
  private PlayState mPlayState = PlayState.UNKNOWN;
  @Override
  public AudioSpatializerController getController() {
    return mAudioSpatializerController;
  }

  @Override
  public void setAudioSpatializerController(AudioSpatializerController controller) {
    mAudioSpatializerController = controller;
  }

  @Override
  public void play() {
    mPlayState = PlayState.PLAYING;
  }

  @Override
  public void pause() {
    mPlayState = PlayState.PAUSED;
  }

  @Override
  public void reset() {
    // Resetting pauses first, then clears all buffered input so playback restarts from an empty
    // buffer.
    pause();

    synchronized (mInputBufferLock) {
      mInputBufferOffset = 0;
      mInputBufferSize = 0;
      if (mInputBuffer != null) {
        ((Buffer) mInputBuffer).rewind();
      }
    }
  }

  @Override
  public PlayState getPlayState() {
    return mPlayState;
  }

  @Override
  public void setVolume(float gain) {
  }

  @Override
  public long getPlaybackHeadPosition() {
    return 0;
  }

  @Override
  public void enableFocus(boolean enabled) {
  }

  @Override
  public void setFocusProperties(float offFocusLevel, float focusWidthDegrees) {
  }

  @Override
  public void setOffFocusLeveldB(float offFocusLeveldB) {
  }

  @Override
  public void setFocusWidthDegrees(float focusWidthDegrees) {
  }

  @Override
  public void handleEndOfStream() {
  }

  @Override
  public boolean isInitialized() {
    return true;
  }

  @Override
  public void configure(MediaFormat format, boolean useAudioDevice) throws InitializationException {
    // Only mixing through getAudioMix is supported, so asking for direct device output fails the
    // configuration.
    if (useAudioDevice) {
      throw new InitializationException("Audio device output not supported");
    }

    int sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
    mInputChannelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
    synchronized (mInputBufferLock) {
      // Reallocates on each configure, sized by the input channel count, so earlier buffered data
      // is dropped.
      mInputBuffer = ByteBuffer.allocateDirect(mInputChannelCount * INPUT_BUFFER_SAMPLES_PER_CHANNEL * SAMPLE_SIZE);
    }
    OvrAudioSpatializer.nativeSetInputFormat(mInputChannelCount, sampleRate, OUTPUT_BUFFER_SAMPLES_PER_CHANNEL,
        SAMPLE_SIZE);
  }

  @Override
  public int processBuffer(ByteBuffer buffer, long presentationTimeUs, int track, int channelCount) throws WriteException,
      UnsupportedAudioChannelLayoutException {
    int bytesProcessed = 0;


    synchronized (mInputBufferLock) {
      // Free bytes if the unread data sat at the front. Example: capacity 32768, 4096 unread at
      // offset 28672, position 32768: remaining is 0, but a 4096-byte input fits in 28672, so the
      // data is compacted.
      int spaceFromEnd = mInputBuffer.capacity() - mInputBufferSize;
      // move the unread data to the front when that makes room for the new data
      if ((mInputBuffer.remaining() < buffer.remaining()) && (buffer.remaining() <= spaceFromEnd)) {
        ((Buffer) mInputBuffer).position(mInputBufferOffset);
        // compact copies from the offset to the limit to the start of the buffer, after which the
        // write position is moved to just past the unread bytes.
        mInputBuffer.compact();
        mInputBufferOffset = 0;
        ((Buffer) mInputBuffer).rewind();
        ((Buffer) mInputBuffer).position(mInputBufferSize);
      }

      // All-or-nothing: a buffer that does not fit whole is not copied, and 0 is returned so the
      // caller can offer it again after getAudioMix frees space.
      if (buffer.remaining() <= mInputBuffer.remaining()) {
        bytesProcessed = buffer.remaining();
        mInputBuffer.put(buffer);
        mInputBufferSize += bytesProcessed;
      }

    }
    return bytesProcessed;
  }

  @Override
  public int getAudioMixBufferSize() {
    // 4096 bytes hold 1024 stereo 16-bit frames, matching OUTPUT_BUFFER_SAMPLES_PER_CHANNEL.
    return 4096;
  }

  @Override
  public int getAudioMix(ByteBuffer buffer) {
    int bytesFilled = 0;

    synchronized (mInputBufferLock) {
      int inBuffSize = 0;
      // The guard avoids dividing by zero before configure has set the channel count; inBuffSize
      // then stays 0 and nothing is mixed.
      if (mInputChannelCount > 0) {
        inBuffSize = mInputBufferSize/SAMPLE_SIZE/mInputChannelCount;
      }
      // The output is sized by the buffer's capacity, not its remaining bytes, so the whole buffer
      // is filled each time.
      int outBuffSize = buffer.capacity() / SAMPLE_SIZE / NUM_OUTPUT_CHANNELS;
      // Mixes only when a full block is buffered; otherwise 0 bytes are reported and the input is
      // kept. Example: 2 input channels need 2 * 2 * 1024 = 4096 buffered bytes for a 4096-byte
      // output.
      if (inBuffSize >= outBuffSize) {
        float[] orientationMatrix;

        if (mAudioSpatializerController != null) {
          orientationMatrix = mAudioSpatializerController.getHeadOrientationMatrix();
        }
        else {
          // Without a controller a zero-filled 4x4 matrix is passed, and spatialization and
          // 360-screen mode are both off.
          orientationMatrix = new float[16];
        }
        boolean doSpatialization = (mAudioSpatializerController != null && mAudioSpatializerController.getIsSpatializationEnabled());
        boolean is360Screen = (mAudioSpatializerController != null && mAudioSpatializerController.getIs360Screen());

        bytesFilled = buffer.capacity();
        if (mAudioSpatializerController != null) {
          nativeSetSourcePositions(mAudioSpatializerController.getSourcePositions());
          nativeSetAttenuationGain(mAudioSpatializerController.getAttenuationGain());
        }
        // Native code reads from mInputBufferOffset in the input and writes into buffer; the Java
        // side then advances by exactly one block.
        nativeProcess(mInputBuffer, mInputBufferOffset, buffer, orientationMatrix, doSpatialization, is360Screen);

        int samplesUsed = outBuffSize;
        // Input bytes consumed for the block, such as 2 * 2 * 1024 = 4096 for stereo input.
        int bytesUsed = mInputChannelCount * SAMPLE_SIZE * samplesUsed;

        mInputBufferSize -= bytesUsed;
        // Only the offset moves here; the consumed bytes are reclaimed later when processBuffer
        // compacts.
        mInputBufferOffset += bytesUsed;
      }
    }

    return bytesFilled;
  }

  @Override
  public void release() {
  }
}
