package com.google.android.exoplayer;

import android.os.Handler;
import android.view.Surface;

import com.google.android.exoplayer.drm.DrmSessionManager;
import com.google.android.exoplayer.util.MimeTypes;
import com.google.android.exoplayer.util.Util;

/**
 * Stand-in for the fork's MediaCodecVideoTrackRenderer of ExoPlayer v1 (not served). It renders
 * nothing: it keeps the surface and settings it is given, and reports the video size of each new
 * input format and, as the fork does, the id of each new format its samples come in.
 */
public class MediaCodecVideoTrackRenderer extends MediaCodecTrackRenderer {

  public interface EventListener extends MediaCodecTrackRenderer.EventListener {

    void onDroppedFrames(int count, long elapsed);

    void onVideoSizeChanged(int width, int height, float pixelWidthHeightRatio);

    void onDrawnToSurface(Surface surface);

    void onSingleFrameDropped(int width, int height);

    void onVideoInputFormatChanged(MediaFormat format);

    /** The first sample of the format is queued; it shows at System.nanoTime issuedAtNs. */
    void onBufferFormatIdChanged(String formatId, long issuedAtNs);

    void onFrameDecoded(long positionUs, long presentationTimeUs, long decodingDurationNs);

    void onTextureRendered(long presentationTimeNs);
  }

  /** A Surface to render into. */
  public static final int MSG_SET_SURFACE = 1;

  private final EventListener eventListener;
  private Surface surface;
  private boolean dontDropDelayedFrame;
  private long delayedRenderOffsetNs;
  private int consumedTextureCount;
  private String formatId;

  public MediaCodecVideoTrackRenderer(SampleSource source, MediaCodecSelector mediaCodecSelector,
      int videoScalingMode, long allowedJoiningTimeMs, Handler eventHandler,
      EventListener eventListener, int maxDroppedFrameCountToNotify) {
    this(source, mediaCodecSelector, null, true, videoScalingMode, allowedJoiningTimeMs, null,
        eventHandler, eventListener, maxDroppedFrameCountToNotify);
  }

  public MediaCodecVideoTrackRenderer(SampleSource source, MediaCodecSelector mediaCodecSelector,
      DrmSessionManager drmSessionManager, boolean playClearSamplesWithoutKeys,
      int videoScalingMode, long allowedJoiningTimeMs, Object frameReleaseTimeHelper,
      Handler eventHandler, EventListener eventListener, int maxDroppedFrameCountToNotify) {
    super(source, mediaCodecSelector, drmSessionManager, playClearSamplesWithoutKeys,
        eventHandler, eventListener);
    this.eventListener = eventListener;
  }

  public MediaCodecVideoTrackRenderer setDontDropDelayedFrame(boolean dontDropDelayedFrame) {
    this.dontDropDelayedFrame = dontDropDelayedFrame;
    return this;
  }

  public MediaCodecVideoTrackRenderer setDelayedRenderOffsetNs(long delayedRenderOffsetNs) {
    this.delayedRenderOffsetNs = delayedRenderOffsetNs;
    return this;
  }

  /** Told whether the texture last rendered was used (a fork method). */
  public void updateLastTextureConsumed(boolean consumed) {
    if (consumed) {
      consumedTextureCount++;
    }
  }

  @Override
  protected boolean handlesTrack(String mimeType) {
    return MimeTypes.isVideo(mimeType);
  }

  @Override
  protected void onInputFormatChanged(MediaFormatHolder formatHolder) {
    MediaFormat format = formatHolder.format;
    post(() -> {
      eventListener.onVideoInputFormatChanged(format);
      if (format.width > 0 && format.height > 0) {
        // The size is reported as soon as the input format arrives, with a fixed ratio of 1,
        // unlike ExoPlayer v1, which reports it once a decoded frame is rendered, with the
        // format's pixel aspect ratio.
        eventListener.onVideoSizeChanged(format.width, format.height, 1f);
      }
    });
  }

  @Override
  protected void onSampleRead(SampleHolder sampleHolder) {
    String newFormatId = sampleHolder.formatId;
    if (newFormatId != null && !Util.areEqual(formatId, newFormatId)) {
      formatId = newFormatId;
      long issuedAtNs = System.nanoTime() + delayedRenderOffsetNs;
      post(() -> eventListener.onBufferFormatIdChanged(newFormatId, issuedAtNs));
    }
  }

  @Override
  public void handleMessage(int messageType, Object message) throws ExoPlaybackException {
    if (messageType == MSG_SET_SURFACE) {
      // The surface is only kept, unlike ExoPlayer v1, which re-creates its decoder with it and
      // passes other message types to its superclass.
      surface = (Surface) message;
    }
  }

  private void post(Runnable event) {
    if (eventHandler != null && eventListener != null) {
      eventHandler.post(event);
    }
  }
}
