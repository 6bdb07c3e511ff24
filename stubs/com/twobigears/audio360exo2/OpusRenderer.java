package com.twobigears.audio360exo2;

import android.os.Handler;

import com.google.android.exoplayer2.BaseRenderer;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.RendererCapabilities;
import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.decoder.DecoderInputBuffer;
import com.google.android.exoplayer2.util.MimeTypes;

/**
 * Stand-in for audio360exo2's OpusRenderer (not served): an ExoPlayer 2.14.2 renderer for Opus
 * audio. No Opus decoder is served, so it takes each sample that ExoPlayer gives it when the
 * playback position reaches the sample's time, and decodes nothing into its sink; it is ready while
 * it holds the next sample or the stream has more.
 */
public class OpusRenderer extends BaseRenderer {
  private final Audio360Sink audio360Sink;
  private final DecoderInputBuffer buffer =
      new DecoderInputBuffer(DecoderInputBuffer.BUFFER_REPLACEMENT_MODE_NORMAL);
  private boolean bufferHeld;
  private boolean inputEnded;

  public OpusRenderer(Audio360Sink audio360Sink, Handler eventHandler,
      AudioRendererEventListener eventListener) {
    super(C.TRACK_TYPE_AUDIO);
    this.audio360Sink = audio360Sink;
  }

  @Override
  public String getName() {
    return "OpusRenderer";
  }

  @Override
  public int supportsFormat(Format format) {
    return RendererCapabilities.create(MimeTypes.AUDIO_OPUS.equals(format.sampleMimeType)
        ? C.FORMAT_HANDLED : C.FORMAT_UNSUPPORTED_TYPE);
  }

  @Override
  public void render(long positionUs, long elapsedRealtimeUs) {
    while (!inputEnded) {
      if (!bufferHeld) {
        buffer.clear();
        int result = readSource(getFormatHolder(), buffer, /* readFlags= */ 0);
        if (result == C.RESULT_NOTHING_READ) {
          return;
        }
        bufferHeld = result == C.RESULT_BUFFER_READ;
      } else if (buffer.isEndOfStream()) {
        inputEnded = true;
      } else if (buffer.timeUs > positionUs) {
        return;
      } else {
        bufferHeld = false;
      }
    }
  }

  @Override
  protected void onPositionReset(long positionUs, boolean joining) {
    bufferHeld = false;
    inputEnded = false;
  }

  @Override
  public boolean isReady() {
    return bufferHeld || isSourceReady();
  }

  @Override
  public boolean isEnded() {
    return inputEnded;
  }
}
