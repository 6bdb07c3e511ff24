/*
 * Sends one decoded audio track through a shared AudioSpatializer instead of writing its PCM
 * straight to the platform audio track. Each instance passes its codec output buffers to the
 * spatializer, tagged with its track number. Only the primary instance configures the spatializer,
 * owns the audio track and media clock, and drains the spatializer's stereo mix into that track
 * through a consumer that may run asynchronously. Output timestamps are a start media time, taken
 * from the first decoded buffer, plus the accumulated duration of the mix produced so far; both
 * are reset on seek.
 */
package com.lorletix.vrmediaplayer.audio;

import android.media.MediaCodec;
import android.os.Handler;

import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.MediaClock;
import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecSelector;
import com.google.android.exoplayer.MediaFormat;
import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.audio.AudioTrack;
import com.google.android.exoplayer.drm.DrmSessionManager;
import com.google.android.exoplayer.extractor.ExtractorSampleSource;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class SpatialMediaCodecAudioTrackRenderer extends MediaCodecAudioTrackRenderer {
  /**
   * Marks an instance that accepts any track number in handlesTrack.
   */
  private static final int TRACK_NUMBER_UNDEFINED = -1;
  /**
   * Bytes per sample, so PCM is treated as 16-bit in bytesToFrames.
   */
  private static final int SAMPLE_SIZE = 2;
  /**
   * The spatializer's mix is stereo; used for the audio track's format and to turn mix bytes into
   * frames.
   */
  private static final int NUM_OUTPUT_CHANNELS = 2;
  private final boolean mIsPrimaryTrack;
  private final AudioSpatializer mAudioSpatializer;
  private final int mTrackNumber;
  private final SampleSource mSource;

  /**
   * Offset and remaining bytes of the current codec buffer; processBuffer may take only part of
   * it, so the same buffer is offered again until the count reaches zero.
   */
  private int mBufferOffset;
  private int mBufferBytesRemaining;
  /**
   * processOutputBuffer treats any negative value as unset and derives it from the next decoded
   * buffer.
   */
  private long mStartMediaTimeUs;

  /**
   * Sum of the durations of all mixes fetched since the last seek.
   */
  private long mOutputDurationUs;

  private int mSampleRate;
  private int mChannelCount;

  /**
   * Bytes of the current mix not yet accepted by the audio track; while nonzero, the mix buffer
   * must not be refilled.
   */
  private int mSpatializedBufferBytesRemaining;
  /**
   * Allocated on the first drain, sized by the spatializer.
   */
  private ByteBuffer mSpatializerBuffer;

  private SpatialOutputBufferConsumer mSpatialOutputBufferConsumer;

  /**
   * Connects the base consumer to handleSpatializedBuffer; processOutputBuffer checks for an
   * exception stored by an earlier drain before doing anything else.
   */
  private class SpatialOutputBufferConsumer extends OutputBufferConsumer<ExoPlaybackException> {
    SpatialOutputBufferConsumer(final boolean useAsyncConsumer) {
      super(useAsyncConsumer, false);
    }

    @Override
    protected void consumeSynchronously() throws ExoPlaybackException {
      handleSpatializedBuffer();
    }
  }

  public SpatialMediaCodecAudioTrackRenderer(
      SampleSource source,
      DrmSessionManager drmSessionManager,
      boolean playClearSamplesWithoutKeys,
      AudioSpatializer audioSpatializer) {
    // Same as the full form, with no event handler or listener.
    this(source, drmSessionManager, playClearSamplesWithoutKeys, null, null, audioSpatializer);
  }

  public SpatialMediaCodecAudioTrackRenderer(
      SampleSource source,
      DrmSessionManager drmSessionManager,
      boolean playClearSamplesWithoutKeys,
      Handler eventHandler,
      EventListener eventListener,
      AudioSpatializer audioSpatializer) {
    // Defaults to accepting any track and acting as the primary instance.
    this(
        source,
        drmSessionManager,
        playClearSamplesWithoutKeys,
        eventHandler,
        eventListener,
        audioSpatializer,
        TRACK_NUMBER_UNDEFINED,
        true);
  }

  public SpatialMediaCodecAudioTrackRenderer(
      SampleSource source,
      DrmSessionManager drmSessionManager,
      boolean playClearSamplesWithoutKeys,
      Handler eventHandler,
      EventListener eventListener,
      AudioSpatializer audioSpatializer,
      int trackNumber,
      boolean isPrimary) {
    super(
        source,
        MediaCodecSelector.DEFAULT,
        drmSessionManager,
        playClearSamplesWithoutKeys,
        eventHandler,
        eventListener);
    mAudioSpatializer = audioSpatializer;
    mTrackNumber = trackNumber;
    mIsPrimaryTrack = isPrimary;
    mSource = source;

    mStartMediaTimeUs = UNKNOWN_TIME_US;
    mOutputDurationUs = 0;
    // Asynchronous draining is used only when the spatializer and its controller exist and the
    // controller asks for it.
    mSpatialOutputBufferConsumer =
        new SpatialOutputBufferConsumer(
            mAudioSpatializer != null
                && mAudioSpatializer.getController() != null
                && mAudioSpatializer.getController().getUseAsyncConsumer());
  }

  @Override
  protected void onOutputFormatChanged(MediaFormat format, android.media.MediaFormat mediaFormat)
      throws ExoPlaybackException {
    // Stored for every track; the sample rate also converts mix frames to time in
    // framesToDurationUs.
    mChannelCount = mediaFormat.getInteger(android.media.MediaFormat.KEY_CHANNEL_COUNT);
    mSampleRate = mediaFormat.getInteger(android.media.MediaFormat.KEY_SAMPLE_RATE);
    if (mIsPrimaryTrack) {
      String mimeType = mediaFormat.getString(android.media.MediaFormat.KEY_MIME);

      // The audio track receives the stereo mix rather than the decoded channels, so it is
      // reconfigured to two channels at the decoded rate.
      android.media.MediaFormat outputFormat = new android.media.MediaFormat();
      outputFormat.setInteger(android.media.MediaFormat.KEY_CHANNEL_COUNT, NUM_OUTPUT_CHANNELS);
      outputFormat.setInteger(android.media.MediaFormat.KEY_SAMPLE_RATE, mSampleRate);
      outputFormat.setString(android.media.MediaFormat.KEY_MIME, mimeType);

      audioTrack.reconfigure(outputFormat);
      try {
        mAudioSpatializer.configure(mediaFormat, false);

        // Focus settings come from the movie's metadata XML only for extractor sources; a parse
        // failure leaves the spatializer's current focus settings.
        if (mSource instanceof ExtractorSampleSource) {
          String metadata = ((ExtractorSampleSource)mSource).getMovieMetadataXml();
          if (metadata != null && metadata.length() > 0) {
            try {
              Mp4Parser parser = new Mp4Parser(metadata);
              mAudioSpatializer.enableFocus(parser.getFocusEnabled());
              // Use the focus compute method only if the explicit dB value isn't set.
              if (parser.getOffFocusLeveldB() < 0) {
                mAudioSpatializer.setOffFocusLeveldB(parser.getOffFocusLeveldB());
                mAudioSpatializer.setFocusWidthDegrees(parser.getFocusWidthDegrees());
              } else {
                // Otherwise focus is set from the linear off-focus level and the width.
                mAudioSpatializer.setFocusProperties(
                        parser.getOffFocusLevel(), parser.getFocusWidthDegrees());
              }
            } catch (Mp4Parser.ParserException e) {
            }
          }
        }
      } catch (AudioSpatializer.InitializationException e) {
        // A spatializer that cannot be configured never becomes ready: playback fails.
        throw new ExoPlaybackException(e);
      }
    }
  }

  @Override
  protected void onStarted() {
    // The consumer is enabled before the base renderer starts; onStopped disables it before
    // pausing the spatializer.
    mSpatialOutputBufferConsumer.enable();
    super.onStarted();
    if (mIsPrimaryTrack) {
      mAudioSpatializer.play();
    }
  }

  @Override
  protected void onStopped() {
    mSpatialOutputBufferConsumer.disable();

    if (mIsPrimaryTrack) {
      mAudioSpatializer.pause();
    }
    super.onStopped();
  }

  @Override
  protected boolean isEnded() {
    // Non-primary instances always report ended, so the end of playback depends only on the
    // primary one.
    return !mIsPrimaryTrack || super.isEnded();
  }

  @Override
  protected boolean isReady() {
    // Every instance waits for the spatializer to initialize; only the primary one also needs the
    // base renderer to be ready.
    return mAudioSpatializer.isInitialized() && (!mIsPrimaryTrack || super.isReady());
  }

  @Override
  protected void seekTo(long timeUs) throws ExoPlaybackException {
    super.seekTo(timeUs);
    // Drops the unread rest of the current codec buffer; the primary instance also clears the
    // spatializer, the pending mix and the timing, so the next buffer sets a new start time.
    mBufferBytesRemaining = 0;
    if (mIsPrimaryTrack) {
      mAudioSpatializer.reset();
      mSpatializedBufferBytesRemaining = 0;
      mStartMediaTimeUs = UNKNOWN_TIME_US;
      mOutputDurationUs = 0;
    }
  }

  /**
   * Fetches and writes mixes until the spatializer returns no bytes or the audio track does not
   * take a whole mix. For example, a 4096-byte mix is 1024 stereo frames, which at 48000 Hz adds
   * 21333 us to mOutputDurationUs.
   */
  private void handleSpatializedBuffer() throws ExoPlaybackException {
    if (mSpatializerBuffer == null) {
      mSpatializerBuffer = ByteBuffer.allocateDirect(mAudioSpatializer.getAudioMixBufferSize());
      mSpatializerBuffer.order(ByteOrder.LITTLE_ENDIAN);
    }

    boolean processed = true;
    while (processed) {
      if (mSpatializedBufferBytesRemaining == 0) {
        mSpatializedBufferBytesRemaining = mAudioSpatializer.getAudioMix(mSpatializerBuffer);
        if (mSpatializedBufferBytesRemaining == 0) {
          processed = false;
        } else {
          // Duration is added when a mix is fetched, not on each write attempt, so retrying a mix
          // does not count it twice.
          mOutputDurationUs +=
              framesToDurationUs(
                  bytesToFrames(mSpatializedBufferBytesRemaining, NUM_OUTPUT_CHANNELS));
        }
      }
      if (mSpatializedBufferBytesRemaining > 0) {
        final int handledState;
        try {
          handledState =
              audioTrack.handleBuffer(
                  mSpatializerBuffer,
                  0,
                  mSpatializedBufferBytesRemaining,
                  mStartMediaTimeUs + mOutputDurationUs);
        } catch (AudioTrack.WriteException ex) {
          notifyAudioTrackWriteError(ex);
          throw new ExoPlaybackException(ex);
        }
        // A position discontinuity reported by the track is passed on to the base renderer's
        // handling.
        if ((handledState & AudioTrack.RESULT_POSITION_DISCONTINUITY) != 0) {
          handleDiscontinuity();
          allowPositionDiscontinuity = true;
        }
        // A mix that is not fully consumed stays pending, and the loop stops so it is retried on
        // the next drain.
        if ((handledState & AudioTrack.RESULT_BUFFER_CONSUMED) != 0) {
          mSpatializedBufferBytesRemaining = 0;
        } else {
          processed = false;
        }
      }
    }
  }

  @Override
  protected boolean processOutputBuffer(
      final long positionUs,
      final long elapsedRealtimeUs,
      final MediaCodec codec,
      final ByteBuffer buffer,
      final MediaCodec.BufferInfo bufferInfo,
      final int bufferIndex,
      final boolean shouldSkip)
      throws ExoPlaybackException {
    mSpatialOutputBufferConsumer.maybeThrowLastException();

    // Skipped buffers are released without spatializing, and the audio track is told of the gap.
    if (shouldSkip) {
      codec.releaseOutputBuffer(bufferIndex, false);
      codecCounters.skippedOutputBufferCount++;
      audioTrack.handleDiscontinuity();
      return true;
    }

    // Returning false keeps the buffer, so it is offered again once the spatializer is ready.
    if (!mAudioSpatializer.isInitialized()) {
      return false;
    }

    // Restarts a stopped spatializer while this renderer is started.
    if (mAudioSpatializer.getPlayState() != AudioSpatializer.PlayState.PLAYING
        && getState() == STATE_STARTED) {
      mAudioSpatializer.play();
    }

    // The primary instance initializes the audio track on first use, reusing a known session id or
    // creating one and reporting it.
    if (mIsPrimaryTrack && !audioTrack.isInitialized()) {
      try {
        if (audioSessionId != AudioTrack.SESSION_ID_NOT_SET) {
          audioTrack.initialize(audioSessionId);
        } else {
          audioSessionId = audioTrack.initialize();
          onAudioSessionId(audioSessionId);
        }
      } catch (AudioTrack.InitializationException e) {
        notifyAudioTrackInitializationError(e);
        throw new ExoPlaybackException(e);
      }
      if (getState() == STATE_STARTED) {
        audioTrack.play();
      }
    }

    // The start time is the first buffer's presentation time minus that buffer's duration, floored
    // at 0; for example, 100000 us with 4096 bytes of stereo at 48000 Hz gives 100000 - 21333 =
    // 78667.
    if (mStartMediaTimeUs < 0) {
      mStartMediaTimeUs = bufferInfo.presentationTimeUs;
      mStartMediaTimeUs -=
          (framesToDurationUs(bytesToFrames(buffer.remaining(), mChannelCount)));
      if (mStartMediaTimeUs < 0) {
        mStartMediaTimeUs = 0;
      }
    }

    if (mBufferBytesRemaining == 0) {
      mBufferBytesRemaining = buffer.remaining();
      mBufferOffset = buffer.position();
    }

    try {
      // Resumes where an earlier partial write stopped; processBuffer returns the number of bytes
      // it accepted.
      buffer.position(mBufferOffset);
      int bytesWritten =
          mAudioSpatializer.processBuffer(
              buffer, bufferInfo.presentationTimeUs, mTrackNumber, mChannelCount);
      mBufferBytesRemaining -= bytesWritten;
      mBufferOffset += bytesWritten;
    } catch (AudioSpatializer.WriteException e) {
      throw new ExoPlaybackException(e);
    } catch (AudioSpatializer.UnsupportedAudioChannelLayoutException e) {
      throw new ExoPlaybackException(e);
    }
    // Only the primary instance drains the mix into the audio track.
    if (mIsPrimaryTrack) {
      mSpatialOutputBufferConsumer.consume();
    }
    // The codec buffer is released only once fully consumed; returning false makes the base
    // renderer offer the same buffer again.
    if (mBufferBytesRemaining == 0) {
      codec.releaseOutputBuffer(bufferIndex, false);
      codecCounters.renderedOutputBufferCount++;
      return true;
    }
    return false;
  }

  @Override
  protected MediaClock getMediaClock() {
    // Only the primary instance acts as the media clock.
    return mIsPrimaryTrack ? this : null;
  }

  @Override
  protected boolean handlesTrack(int trackNumber) {
    // An instance bound to a track number handles only that track; an undefined one handles all.
    return (mTrackNumber == TRACK_NUMBER_UNDEFINED || trackNumber == mTrackNumber);
  }

  private static long bytesToFrames(long numBytes, int numChannels) {
    // For example, 4096 bytes over 2 channels gives 1024 frames; integer division drops any
    // partial frame.
    return numBytes / SAMPLE_SIZE / numChannels;
  }

  private long framesToDurationUs(long frameCount) {
    // Multiplies before dividing to keep precision; for example, 1024 frames at 44100 Hz gives
    // 23219 us.
    return (1000000L * frameCount) / mSampleRate;
  }
}
