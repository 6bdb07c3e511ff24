/*
 * Chooses and builds the audio track renderer for a sample source. The first two overloads always
 * build a SpatialMediaCodecAudioTrackRenderer with the spatializer picked for an UNKNOWN layout.
 * The full overload picks a spatializer from the channel layout and controller. It then picks an
 * Opus or MediaCodec renderer, either audio device or track based, or falls back to a plain
 * MediaCodecAudioTrackRenderer when no spatializer is chosen. getAudioSpatializer holds the layout
 * rule that every overload shares.
 */
package com.lorletix.vrmediaplayer.audio;

import android.os.Handler;

import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecSelector;
import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.drm.DrmSessionManager;

public class AudioRendererFactory {

  public static SpatialMediaCodecAudioTrackRenderer getTrackRenderer(
      SampleSource sampleSource,
      Handler eventHandler,
      MediaCodecAudioTrackRenderer.EventListener eventListener,
      AudioSpatializerController audioSpatializerController) {
    // With UNKNOWN the stereo branch that returns null cannot apply, so the result is a TBE
    // instance or a new OvrAudioSpatializer.
    AudioSpatializer audioSpatializer =
        getAudioSpatializer(AudioChannelLayout.UNKNOWN, audioSpatializerController);
    audioSpatializer.setAudioSpatializerController(audioSpatializerController);

    // Passes no DRM session manager, so this overload cannot play protected content.
    return new SpatialMediaCodecAudioTrackRenderer(
        sampleSource, null, true, eventHandler, eventListener, audioSpatializer);
  }

  public static SpatialMediaCodecAudioTrackRenderer getTrackRenderer(
      SampleSource sampleSource,
      AudioSpatializerController audioSpatializerController,
      DrmSessionManager drmSessionManager) {
    AudioSpatializer audioSpatializer =
        getAudioSpatializer(AudioChannelLayout.UNKNOWN, audioSpatializerController);
    audioSpatializer.setAudioSpatializerController(audioSpatializerController);

    return new SpatialMediaCodecAudioTrackRenderer(
        sampleSource, drmSessionManager, true, audioSpatializer);
  }

  public static TrackRenderer getTrackRenderer(
      SampleSource sampleSource,
      String mimeType,
      AudioChannelLayout audioChannelLayout,
      AudioSpatializerController audioSpatializerController,
      boolean useAudioDeviceForSpatialAudio,
      DrmSessionManager drmSessionManager) {

    // Delegates with no event handler and no listeners, so the renderer reports no events.
    return getTrackRenderer(
        sampleSource,
        mimeType,
        audioChannelLayout,
        audioSpatializerController,
        useAudioDeviceForSpatialAudio,
        drmSessionManager,
        null,
        null,
        null);
  }

  public static TrackRenderer getTrackRenderer(
      SampleSource sampleSource,
      String mimeType,
      AudioChannelLayout audioChannelLayout,
      AudioSpatializerController audioSpatializerController,
      boolean useAudioDeviceForSpatialAudio,
      DrmSessionManager drmSessionManager,
      Handler eventHandler,
      MediaCodecAudioTrackRenderer.EventListener mediaCodecAudioTrackRendererEventListener,
      SpatialOpusAudioTrackRenderer.EventListener spatialOpusAudioTrackRendererEventListener) {
    AudioSpatializer audioSpatializer =
        getAudioSpatializer(audioChannelLayout, audioSpatializerController);

    // Null only for stereo content when a controller says spatialization is disabled or the screen
    // is 360.
    if (audioSpatializer != null) {
      audioSpatializer.setAudioSpatializerController(audioSpatializerController);

      // The Opus path needs WebM audio, a TBE spatializer and no DRM; protected WebM falls through
      // to the MediaCodec renderers below.
      if ("audio/webm".equals(mimeType)
          && audioSpatializer instanceof TbeAudioSpatializer
          && drmSessionManager == null) {
        if (useAudioDeviceForSpatialAudio) {
          return new SpatialOpusAudioDeviceTrackRenderer(
              sampleSource,
              audioSpatializer,
              eventHandler,
              spatialOpusAudioTrackRendererEventListener);
        }
        return new SpatialOpusAudioTrackRenderer(
            sampleSource,
            audioSpatializer,
            eventHandler,
            spatialOpusAudioTrackRendererEventListener);
      }
      // Example: audio/webm with a DRM manager, a TBE spatializer and the device flag set lands
      // here, giving SpatialMediaCodecAudioDeviceTrackRenderer.
      if (useAudioDeviceForSpatialAudio && audioSpatializer instanceof TbeAudioSpatializer) {
        return new SpatialMediaCodecAudioDeviceTrackRenderer(
            sampleSource,
            drmSessionManager,
            true,
            eventHandler,
            mediaCodecAudioTrackRendererEventListener,
            audioSpatializer);
      }
      // Every OvrAudioSpatializer ends up here, whatever the device flag says.
      return new SpatialMediaCodecAudioTrackRenderer(
          sampleSource,
          drmSessionManager,
          true,
          eventHandler,
          mediaCodecAudioTrackRendererEventListener,
          audioSpatializer);
    } else {
      // Plain playback with the default codec selector and the caller's DRM manager.
      return new MediaCodecAudioTrackRenderer(
          sampleSource,
          MediaCodecSelector.DEFAULT,
          drmSessionManager,
          true,
          eventHandler,
          mediaCodecAudioTrackRendererEventListener);
    }
  }

  private static AudioSpatializer getAudioSpatializer(
      AudioChannelLayout audioChannelLayout,
      AudioSpatializerController audioSpatializerController) {
    // The TBE check runs first, so the stereo rule below applies only to layouts TBE does not
    // handle.
    if (TbeAudioSpatializer.handlesAudioChannelLayout(audioChannelLayout)) {
      return TbeAudioSpatializer.getInstance(audioChannelLayout);
    }
    // Don't use spatial audio with stereo content if it is disabled or on a 360 screen.
    if (audioChannelLayout == AudioChannelLayout.STEREO
        && audioSpatializerController != null
        && (!audioSpatializerController.getIsSpatializationEnabled()
            || audioSpatializerController.getIs360Screen())) {
      return null;
    }
    // The default for every layout left over, including UNKNOWN when TBE does not handle it.
    return new OvrAudioSpatializer();
  }
}
