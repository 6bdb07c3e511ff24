/*
 * processBuffer appends a track's little-endian 16-bit samples to that track's queue; a TreeMap
 * keyed by track number keeps the mixing order fixed. mix cuts one block from every queue, sums
 * each side and divides by half the total channel count, then shifts each remainder down. Without
 * a device, the renderer pulls blocks through getAudioMix; with a device, processBuffer plays them
 * at once and counts their frames as the head position. Every method touching the queues or the
 * device is synchronized, since several renderers share the instance.
 */
package com.lorletix.vrmediaplayer.audio;

import android.media.MediaFormat;

import com.google.android.exoplayer.audio.AudioTrack;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.EnumMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * The spatializer of the FB360 layouts (the TBE ones and first order ambiX): one per layout,
 * shared by the renderers of a layout's tracks (three for TBE_4_4_2, else one). It mixes the
 * tracks' channels into stereo, even channels to the left and odd ones to the right, in blocks of
 * 1024 frames once every track has that many; on the audio device it plays each block itself.
 */
public class TbeAudioSpatializer implements AudioSpatializer {

  private static final int MIX_FRAMES = 1024;
  private static final int SAMPLE_SIZE = 2;
  private static final int NUM_OUTPUT_CHANNELS = 2;
  private static final int INPUT_FRAMES_PER_TRACK = 8192;
  /**
   * One instance per layout for the whole process; release does not remove it from this map.
   */
  private static final Map<AudioChannelLayout, TbeAudioSpatializer> INSTANCES =
      new EnumMap<>(AudioChannelLayout.class);

  /** Interleaved samples of one track not mixed yet. */
  private static final class TrackInput {
    int channelCount;
    short[] samples = new short[0];
    int size;
  }

  private final int trackCount;
  private final Map<Integer, TrackInput> tracks = new TreeMap<>();
  private final ByteBuffer deviceBlock =
      ByteBuffer.allocateDirect(MIX_FRAMES * NUM_OUTPUT_CHANNELS * SAMPLE_SIZE)
          .order(ByteOrder.LITTLE_ENDIAN);
  private AudioSpatializerController controller;
  private PlayState playState = PlayState.UNKNOWN;
  private AudioTrack device;
  private boolean initialized;
  private int sampleRate;
  private long startTimeUs = -1;
  private long framesPlayed;

  public static synchronized TbeAudioSpatializer getInstance(AudioChannelLayout layout) {
    TbeAudioSpatializer instance = INSTANCES.get(layout);
    if (instance == null) {
      // TBE_4_4_2 waits for three tracks before mixing; every other layout mixes once one track
      // has input.
      instance = new TbeAudioSpatializer(layout == AudioChannelLayout.TBE_4_4_2 ? 3 : 1);
      INSTANCES.put(layout, instance);
    }
    return instance;
  }

  public static boolean handlesAudioChannelLayout(AudioChannelLayout layout) {
    return layout != AudioChannelLayout.UNKNOWN && layout != AudioChannelLayout.STEREO;
  }

  private TbeAudioSpatializer(int trackCount) {
    this.trackCount = trackCount;
  }

  @Override
  public AudioSpatializerController getController() {
    return controller;
  }

  @Override
  public void setAudioSpatializerController(AudioSpatializerController controller) {
    this.controller = controller;
  }

  @Override
  public synchronized void configure(MediaFormat format, boolean useAudioDevice) {
    sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
    // The device track is made only once. Later configure calls update sampleRate but keep the
    // existing track and its format.
    if (useAudioDevice && device == null) {
      MediaFormat stereo = new MediaFormat();
      stereo.setInteger(MediaFormat.KEY_SAMPLE_RATE, sampleRate);
      stereo.setInteger(MediaFormat.KEY_CHANNEL_COUNT, NUM_OUTPUT_CHANNELS);
      device = new AudioTrack();
      device.reconfigure(stereo);
    }
    initialized = true;
  }

  @Override
  public boolean isInitialized() {
    return initialized;
  }

  @Override
  public synchronized int processBuffer(ByteBuffer buffer, long presentationTimeUs, int track,
      int channelCount) throws WriteException {
    TrackInput input = tracks.get(track);
    if (input == null) {
      input = new TrackInput();
      tracks.put(track, input);
    }
    input.channelCount = channelCount;
    // For example, a 4096-byte buffer of 4-channel audio holds 2048 samples, or 512 frames. A
    // queue holds 8192 frames (32768 samples here) unless a single buffer is larger, and a buffer
    // that would overflow it is refused whole with 0.
    int samples = buffer.remaining() / SAMPLE_SIZE;
    int capacity = Math.max(INPUT_FRAMES_PER_TRACK * channelCount, samples);
    if (input.size + samples > capacity) {
      return 0;
    }
    if (input.samples.length < capacity) {
      short[] grown = new short[capacity];
      System.arraycopy(input.samples, 0, grown, 0, input.size);
      input.samples = grown;
    }
    // The slice starts the short view at the buffer's position; the view's reads do not move the
    // buffer, so its position is advanced by hand below.
    buffer.slice().order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        .get(input.samples, input.size, samples);
    input.size += samples;
    buffer.position(buffer.position() + samples * SAMPLE_SIZE);
    // The first buffer accepted after a reset, from any track, sets the time that device blocks
    // are stamped from.
    if (startTimeUs < 0) {
      startTimeUs = presentationTimeUs;
    }
    if (device != null) {
      playMixes();
    }
    return samples * SAMPLE_SIZE;
  }

  @Override
  public int getAudioMixBufferSize() {
    return MIX_FRAMES * NUM_OUTPUT_CHANNELS * SAMPLE_SIZE;
  }

  @Override
  public synchronized int getAudioMix(ByteBuffer buffer) {
    // With a device, blocks are played inside processBuffer, so none are handed out here.
    return device == null && mix(buffer) ? getAudioMixBufferSize() : 0;
  }

  private void playMixes() throws WriteException {
    while (mix(deviceBlock)) {
      try {
        if (!device.isInitialized()) {
          device.initialize();
          if (playState == PlayState.PLAYING) {
            device.play();
          }
        }
        // Block times come from the frames already played: at 48000 Hz, after three blocks, 3072
        // frames give startTimeUs + 64000 µs.
        device.handleBuffer(deviceBlock, 0, deviceBlock.capacity(),
            startTimeUs + framesPlayed * 1000000L / sampleRate);
      } catch (AudioTrack.InitializationException | AudioTrack.WriteException e) {
        throw new WriteException(e.getMessage());
      }
      framesPlayed += MIX_FRAMES;
    }
  }

  /** Mixes the next block into out from its start, if every track has one. */
  private boolean mix(ByteBuffer out) {
    // No mix until every expected track has sent input since the last reset.
    if (tracks.size() < trackCount) {
      return false;
    }
    int channels = 0;
    for (TrackInput input : tracks.values()) {
      // Integer division counts whole frames; 2047 samples of 2 channels make 1023 frames, which
      // holds the block back.
      if (input.size / input.channelCount < MIX_FRAMES) {
        return false;
      }
      channels += input.channelCount;
    }
    // With 10 channels in all, each side is divided by 5. A lone mono track gives max(1, 0) = 1,
    // and its one channel feeds both sides.
    int perSide = Math.max(1, channels / NUM_OUTPUT_CHANNELS);
    out.clear();
    for (int frame = 0; frame < MIX_FRAMES; frame++) {
      int left = 0;
      int right = 0;
      for (TrackInput input : tracks.values()) {
        for (int channel = 0; channel < input.channelCount; channel++) {
          short sample = input.samples[frame * input.channelCount + channel];
          if (channel % 2 == 0) {
            left += sample;
          }
          if (channel % 2 == 1 || input.channelCount == 1) {
            right += sample;
          }
        }
      }
      // Sums are ints, wider than a sample; the quotient is clipped to the 16-bit range.
      out.putShort(clip(left / perSide));
      out.putShort(clip(right / perSide));
    }
    out.flip();
    for (TrackInput input : tracks.values()) {
      int used = MIX_FRAMES * input.channelCount;
      input.size -= used;
      // Moves the unmixed remainder to the front, dropping one block's samples from each track.
      System.arraycopy(input.samples, used, input.samples, 0, input.size);
    }
    return true;
  }

  private static short clip(int sample) {
    return (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, sample));
  }

  @Override
  public synchronized void play() {
    playState = PlayState.PLAYING;
    if (device != null) {
      device.play();
    }
  }

  @Override
  public synchronized void pause() {
    playState = PlayState.PAUSED;
    if (device != null) {
      device.pause();
    }
  }

  @Override
  public synchronized void reset() {
    // Leaves the state PAUSED, so play must be called again after a reset.
    pause();
    tracks.clear();
    startTimeUs = -1;
    framesPlayed = 0;
    if (device != null) {
      device.reset();
    }
  }

  @Override
  public PlayState getPlayState() {
    return playState;
  }

  @Override
  public synchronized void setVolume(float gain) {
    if (device != null) {
      device.setVolume(gain);
    }
  }

  @Override
  public synchronized long getPlaybackHeadPosition() {
    return framesPlayed;
  }

  /** The mix applies no focus. */
  @Override
  public void enableFocus(boolean enabled) {}

  @Override
  public void setFocusProperties(float offFocusLevel, float focusWidthDegrees) {}

  @Override
  public void setOffFocusLeveldB(float offFocusLeveldB) {}

  @Override
  public void setFocusWidthDegrees(float focusWidthDegrees) {}

  @Override
  public void handleEndOfStream() {}

  @Override
  public synchronized void release() {
    // reset clears the queues and pauses. The instance stays registered and can be configured
    // again.
    reset();
    if (device != null) {
      device.release();
      device = null;
    }
    initialized = false;
  }
}
