/*
 * Once the codec's output format arrives, the primary renderer configures the spatializer for the
 * device and keeps the sample rate. It takes the first output buffer's time as a start point and
 * then derives its position from the spatializer's played frame count. After a seek, the start is
 * cleared so that the next buffer sets it again; other tracks report the base class's position.
 */
package com.lorletix.vrmediaplayer.audio;

import android.media.MediaCodec;
import android.os.Handler;

import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.MediaFormat;
import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.drm.DrmSessionManager;

import java.nio.ByteBuffer;

/**
 * The spatial renderer for a spatializer that plays on the audio device itself: the spatializer
 * is configured for the device, so no mix comes back to this renderer's AudioTrack, and the
 * primary track's clock follows the frames the spatializer has played.
 */
public class SpatialMediaCodecAudioDeviceTrackRenderer extends SpatialMediaCodecAudioTrackRenderer {

  private final AudioSpatializer audioSpatializer;
  private final boolean isPrimary;
  private int sampleRate;
  /**
   * -1 means no output buffer has been seen since construction or since the last seek.
   */
  private long startTimeUs = -1;

  public SpatialMediaCodecAudioDeviceTrackRenderer(SampleSource source,
      DrmSessionManager drmSessionManager, boolean playClearSamplesWithoutKeys,
      Handler eventHandler, EventListener eventListener, AudioSpatializer audioSpatializer) {
    this(source, drmSessionManager, playClearSamplesWithoutKeys, eventHandler, eventListener,
        audioSpatializer, -1, true);
  }

  public SpatialMediaCodecAudioDeviceTrackRenderer(SampleSource source,
      DrmSessionManager drmSessionManager, boolean playClearSamplesWithoutKeys,
      Handler eventHandler, EventListener eventListener, AudioSpatializer audioSpatializer,
      int trackNumber, boolean isPrimary) {
    super(source, drmSessionManager, playClearSamplesWithoutKeys, eventHandler, eventListener,
        audioSpatializer, trackNumber, isPrimary);
    this.audioSpatializer = audioSpatializer;
    this.isPrimary = isPrimary;
  }

  @Override
  protected void onOutputFormatChanged(MediaFormat format, android.media.MediaFormat mediaFormat)
      throws ExoPlaybackException {
    super.onOutputFormatChanged(format, mediaFormat);
    if (isPrimary) {
      // Only the primary keeps the rate, so sampleRate stays 0 on other tracks and their
      // getPositionUs always falls back to the base class.
      sampleRate = mediaFormat.getInteger(android.media.MediaFormat.KEY_SAMPLE_RATE);
      try {
        audioSpatializer.configure(mediaFormat, true);
      } catch (AudioSpatializer.InitializationException e) {
        // A spatializer that cannot be configured never becomes ready: playback fails.
        throw new ExoPlaybackException(e);
      }
    }
  }

  @Override
  protected boolean processOutputBuffer(long positionUs, long elapsedRealtimeUs, MediaCodec codec,
      ByteBuffer buffer, MediaCodec.BufferInfo bufferInfo, int bufferIndex, boolean shouldSkip)
      throws ExoPlaybackException {
    // Set only once per seek: the first buffer's presentation time is the point that played frames
    // count from.
    if (startTimeUs < 0) {
      startTimeUs = bufferInfo.presentationTimeUs;
    }
    return super.processOutputBuffer(positionUs, elapsedRealtimeUs, codec, buffer, bufferInfo,
        bufferIndex, shouldSkip);
  }

  @Override
  public long getPositionUs() {
    long framesPlayed = audioSpatializer.getPlaybackHeadPosition();
    // Frames are turned into microseconds at the codec's rate. With startTimeUs at 2,000,000 and
    // 96,000 frames played at 48,000 Hz, the position is 2,000,000 + 2,000,000 = 4,000,000 µs.
    // Before any frame plays, the base class's position is used.
    return framesPlayed > 0 && sampleRate > 0
        ? startTimeUs + framesPlayed * 1000000L / sampleRate : super.getPositionUs();
  }

  @Override
  protected void seekTo(long timeUs) throws ExoPlaybackException {
    super.seekTo(timeUs);
    // Cleared after the base seek, so the first buffer decoded from the new position becomes the
    // new start.
    startTimeUs = -1;
  }
}
