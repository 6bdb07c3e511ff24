package com.facebook.akira.videoplayer;

import android.content.Context;
import android.os.Handler;

import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.Renderer;
import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.audio.AudioSink;
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector;
import com.twobigears.audio360.AudioEngine;
import com.twobigears.audio360.ChannelMap;
import com.twobigears.audio360.EngineInitSettings;
import com.twobigears.audio360.MemorySettings;
import com.twobigears.audio360.SpatDecoderQueue;
import com.twobigears.audio360exo2.Audio360Sink;
import com.twobigears.audio360exo2.OpusRenderer;

import java.util.ArrayList;

/**
 * Builds ExoPlayer's audio renderers with an Opus renderer for spatial audio placed ahead of the
 * default ones. One static AudioEngine and its SpatDecoderQueue are created on first use and then
 * shared by every factory instance. Each build wraps that queue in a new Audio360Sink and gives
 * the VideoPlayer the engine, the sink and each renderer's index in the output list.
 */
public class AkiraRenderersFactory extends DefaultRenderersFactory {
  /**
   * Static and created lazily, so every player built by any factory instance feeds the same engine
   * and decoder queue.
   */
  private static AudioEngine audioEngine = null;
  private static SpatDecoderQueue spatDecoderQueue = null;
  private VideoPlayer videoPlayer;

  public AkiraRenderersFactory(Context context, VideoPlayer videoPlayer) {
    super(context);
    this.videoPlayer = videoPlayer;
  }

  @Override
  protected void buildAudioRenderers(
      Context context, @ExtensionRendererMode int extensionRendererMode,
      MediaCodecSelector mediaCodecSelector, boolean enableDecoderFallback, AudioSink audioSink,
      Handler eventHandler, AudioRendererEventListener eventListener, ArrayList<Renderer> out) {
    // Only use one audio engine instance for entire app
    if (audioEngine == null) {
      EngineInitSettings engineInitSettings = new EngineInitSettings();
      // The engine runs at a fixed 48000 Hz sample rate.
      engineInitSettings.getAudioSettings().setSampleRate(48000);
      // Quadruple the default spat queue size per channel.
      MemorySettings memorySettings = engineInitSettings.getMemorySettings();
      int defaultAudioQueueSize = memorySettings.getSpatQueueSizePerChannel();
      // For example, a default of N entries per channel becomes 4N.
      memorySettings.setSpatQueueSizePerChannel(defaultAudioQueueSize * 4);
      engineInitSettings.setMemorySettings(memorySettings);
      engineInitSettings.getPlatformSettings().setUseAndroidFastPath(true);

      audioEngine = AudioEngine.create(engineInitSettings, context);
      spatDecoderQueue = audioEngine.createSpatDecoderQueue();
    }

    // The engine's output latency in milliseconds is read on every build and handed to the new
    // sink.
    double latency = audioEngine.getOutputLatencyMs();
    Audio360Sink audio360Sink =
        new Audio360Sink(spatDecoderQueue, ChannelMap.TBE_8_2, latency);
    OpusRenderer opusRenderer =
        new OpusRenderer(audio360Sink, eventHandler, eventListener);

    // Records renderer positions: the Opus renderer for 360 audio, then the first one super adds.
    // Each index is read before its renderers are appended, so this order must hold.
    videoPlayer.setAudioRenderer(VideoPlayer.AUDIO_RENDERER_360, out.size());
    videoPlayer.setAudioEngine(audioEngine, audio360Sink);

    out.add(opusRenderer);

    // For example, with an empty list the Opus renderer sits at index 0 and the default renderers
    // start at 1.
    videoPlayer.setAudioRenderer(VideoPlayer.AUDIO_RENDERER_DEFAULT, out.size());
    super.buildAudioRenderers(context, extensionRendererMode, mediaCodecSelector,
        enableDecoderFallback, audioSink, eventHandler, eventListener, out);
  }
}
