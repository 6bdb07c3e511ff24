/*
 * Each decoded buffer goes to the spatializer with the channel count taken in
 * onOutputFormatChanged, so that call must come before any buffer. Right after each buffer, every
 * ready mix is drained into the track. Start, stop and seek are forwarded to both the spatializer
 * and the track so that they stay in step.
 */
package com.lorletix.vrmediaplayer.audio;

import android.os.Handler;

import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.MediaClock;
import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.audio.AudioTrack;
import com.google.android.exoplayer.ext.opus.OpusOutputBuffer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Renders decoded Opus audio through a spatializer: each output buffer goes into the
 * spatializer, and its stereo mixes are written to an AudioTrack, which is the media clock.
 */
public class SpatialOpusAudioTrackRenderer extends OpusTrackRenderer implements MediaClock {

  public interface EventListener extends OpusTrackRenderer.EventListener {
  }

  /** Opus always decodes at 48 kHz. */
  private static final int OPUS_SAMPLE_RATE = 48000;

  protected final AudioSpatializer audioSpatializer;
  private final boolean useAudioDevice;
  private final AudioTrack audioTrack = new AudioTrack();
  private ByteBuffer mixBuffer;
  private int channelCount;
  private long lastTimestampUs;

  public SpatialOpusAudioTrackRenderer(SampleSource source, AudioSpatializer audioSpatializer,
      Handler eventHandler, EventListener eventListener) {
    this(source, audioSpatializer, eventHandler, eventListener, false);
  }

  protected SpatialOpusAudioTrackRenderer(SampleSource source, AudioSpatializer audioSpatializer,
      Handler eventHandler, EventListener eventListener, boolean useAudioDevice) {
    // Whether output is consumed asynchronously is fixed here, from the controller present at
    // construction. With no controller it is synchronous, and a controller set later does not
    // change it.
    super(source, eventHandler, eventListener, audioSpatializer.getController() != null
        && audioSpatializer.getController().getUseAsyncConsumer());
    this.audioSpatializer = audioSpatializer;
    this.useAudioDevice = useAudioDevice;
  }

  @Override
  protected void onOutputFormatChanged(android.media.MediaFormat format)
      throws ExoPlaybackException {
    // When the decoder's format has no rate, 48 kHz is assumed, so both configure and the stereo
    // format below get a rate.
    if (!format.containsKey(android.media.MediaFormat.KEY_SAMPLE_RATE)) {
      format.setInteger(android.media.MediaFormat.KEY_SAMPLE_RATE, OPUS_SAMPLE_RATE);
    }
    channelCount = format.getInteger(android.media.MediaFormat.KEY_CHANNEL_COUNT);
    try {
      audioSpatializer.configure(format, useAudioDevice);
    } catch (AudioSpatializer.InitializationException e) {
      throw new ExoPlaybackException(e);
    }
    android.media.MediaFormat stereo = new android.media.MediaFormat();
    stereo.setInteger(android.media.MediaFormat.KEY_SAMPLE_RATE,
        format.getInteger(android.media.MediaFormat.KEY_SAMPLE_RATE));
    stereo.setInteger(android.media.MediaFormat.KEY_CHANNEL_COUNT, 2);
    audioTrack.reconfigure(stereo);
  }

  @Override
  protected boolean processOutputBuffer(OpusOutputBuffer buffer) throws ExoPlaybackException {
    lastTimestampUs = buffer.timestampUs;
    try {
      // Track -1 holds all of this renderer's input. The spatializer may take only part of the
      // buffer, or none of it when its queue is full.
      audioSpatializer.processBuffer(buffer.data, buffer.timestampUs, -1, channelCount);
    } catch (AudioSpatializer.WriteException
        | AudioSpatializer.UnsupportedAudioChannelLayoutException e) {
      throw new ExoPlaybackException(e);
    }
    writeMixes();
    // True only when every byte was taken. A partly taken buffer is not finished and stays in use,
    // and the mixes written above have freed room in the spatializer.
    return !buffer.data.hasRemaining();
  }

  private void writeMixes() throws ExoPlaybackException {
    if (mixBuffer == null) {
      mixBuffer = ByteBuffer.allocateDirect(audioSpatializer.getAudioMixBufferSize())
          .order(ByteOrder.LITTLE_ENDIAN);
    }
    try {
      int size;
      while ((size = audioSpatializer.getAudioMix(mixBuffer)) > 0) {
        // The track is opened on the first mix, not in configure. It is started at once if the
        // renderer is already started, so that mixes arriving after onStarted still play.
        if (!audioTrack.isInitialized()) {
          audioTrack.initialize();
          if (getState() == STATE_STARTED) {
            audioTrack.play();
          }
        }
        // Every block is stamped with the last decoded buffer's time, not with the block's own
        // time.
        audioTrack.handleBuffer(mixBuffer, 0, size, lastTimestampUs);
      }
    } catch (AudioTrack.InitializationException | AudioTrack.WriteException e) {
      throw new ExoPlaybackException(e);
    }
  }

  @Override
  protected void onOutputStreamEnded() {
    audioSpatializer.handleEndOfStream();
  }

  @Override
  protected void onStarted() {
    audioSpatializer.play();
    audioTrack.play();
  }

  @Override
  protected void onStopped() {
    audioSpatializer.pause();
    audioTrack.pause();
  }

  @Override
  protected void seekTo(long timeUs) {
    super.seekTo(timeUs);
    audioSpatializer.reset();
    audioTrack.reset();
    // Until the track reports a position again, getPositionUs returns the seek target.
    lastTimestampUs = timeUs;
  }

  @Override
  protected MediaClock getMediaClock() {
    return this;
  }

  /** Where the track has played to, else the last buffer's time. */
  @Override
  public long getPositionUs() {
    long positionUs = audioTrack.getCurrentPositionUs(isEnded());
    return positionUs == AudioTrack.CURRENT_POSITION_NOT_SET ? lastTimestampUs : positionUs;
  }
}
