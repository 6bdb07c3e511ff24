package com.google.android.exoplayer;

import android.media.MediaCodec;
import android.os.Handler;

import com.google.android.exoplayer.drm.DrmSessionManager;

import java.nio.ByteBuffer;

/**
 * Stand-in for the fork's MediaCodecTrackRenderer of ExoPlayer v1 (not served). It decodes
 * nothing: it picks its track, reads the source's formats and samples and drops the samples,
 * ready while the source says it is buffering well, and opens its DRM session, if it is given a
 * session manager, while it is enabled. Subclasses see formats and samples through
 * onInputFormatChanged and onSampleRead.
 */
public abstract class MediaCodecTrackRenderer extends SampleSourceTrackRenderer {

  public interface EventListener {

    void onDecoderInitializationError(DecoderInitializationException e);

    void onCryptoError(MediaCodec.CryptoException e);

    void onDecoderInitialized(String decoderName, long elapsedRealtimeMs,
        long initializationDurationMs);
  }

  public static class DecoderInitializationException extends Exception {

    public DecoderInitializationException(String message, Throwable cause) {
      super(message, cause);
    }
  }

  public final CodecCounters codecCounters = new CodecCounters();
  protected final Handler eventHandler;
  private final SampleSource sampleSource;
  private final DrmSessionManager drmSessionManager;
  private final MediaFormatHolder formatHolder = new MediaFormatHolder();
  private final SampleHolder sampleHolder =
      new SampleHolder(SampleHolder.BUFFER_REPLACEMENT_MODE_DISABLED);
  private boolean sourceIsReady;
  private boolean inputStreamEnded;

  public MediaCodecTrackRenderer(SampleSource source, MediaCodecSelector mediaCodecSelector,
      DrmSessionManager drmSessionManager, boolean playClearSamplesWithoutKeys,
      Handler eventHandler, EventListener eventListener) {
    super(source);
    this.sampleSource = source;
    this.drmSessionManager = drmSessionManager;
    this.eventHandler = eventHandler;
  }

  /** The sample source given (a fork method). */
  public SampleSource getSampleSource() {
    return sampleSource;
  }

  protected abstract boolean handlesTrack(String mimeType);

  /** Whether the source's track with this index is one to render (a fork method). */
  protected boolean handlesTrack(int trackIndex) {
    return true;
  }

  @Override
  protected boolean handlesSourceTrack(int trackIndex) {
    return handlesTrack(source.getTrackInfo(trackIndex).mimeType) && handlesTrack(trackIndex);
  }

  @Override
  protected void onEnabled(long positionUs, boolean joining) throws ExoPlaybackException {
    super.onEnabled(positionUs, joining);
    inputStreamEnded = false;
    if (drmSessionManager != null) {
      drmSessionManager.open(formatHolder.drmInitData);
    }
  }

  @Override
  protected void onDisabled() throws ExoPlaybackException {
    if (drmSessionManager != null) {
      drmSessionManager.close();
    }
    super.onDisabled();
  }

  @Override
  protected void doSomeWork(long positionUs, long elapsedRealtimeUs) throws ExoPlaybackException {
    sourceIsReady = source.continueBuffering(trackIndex, positionUs);
    int result = SampleSource.SAMPLE_READ;
    while (!inputStreamEnded && result != SampleSource.NOTHING_READ) {
      result = source.readData(trackIndex, positionUs, formatHolder, sampleHolder, false);
      if (result == SampleSource.FORMAT_READ) {
        onInputFormatChanged(formatHolder);
      } else if (result == SampleSource.SAMPLE_READ) {
        onSampleRead(sampleHolder);
      } else if (result == SampleSource.END_OF_STREAM) {
        inputStreamEnded = true;
      }
    }
  }

  protected void onInputFormatChanged(MediaFormatHolder formatHolder)
      throws ExoPlaybackException {}

  protected void onSampleRead(SampleHolder sampleHolder) {}

  /** Called with the decoder's output format (the fork's form). */
  protected void onOutputFormatChanged(MediaFormat inputFormat,
      android.media.MediaFormat outputFormat) throws ExoPlaybackException {}

  /** Returns whether the decoded buffer was used up; this stand-in decodes none. */
  protected boolean processOutputBuffer(long positionUs, long elapsedRealtimeUs, MediaCodec codec,
      ByteBuffer buffer, MediaCodec.BufferInfo bufferInfo, int bufferIndex, boolean shouldSkip)
      throws ExoPlaybackException {
    codec.releaseOutputBuffer(bufferIndex, false);
    return true;
  }

  @Override
  protected boolean isEnded() {
    return inputStreamEnded;
  }

  @Override
  protected boolean isReady() {
    return sourceIsReady;
  }

  @Override
  protected void seekTo(long positionUs) throws ExoPlaybackException {
    super.seekTo(positionUs);
    inputStreamEnded = false;
  }
}
