package com.lorletix.vrmediaplayer.audio;

import android.os.Handler;

import com.google.android.exoplayer.SampleSource;

/**
 * The Opus spatial renderer for a spatializer that plays on the audio device itself, so that no
 * mix comes back to be written here.
 */
public class SpatialOpusAudioDeviceTrackRenderer extends SpatialOpusAudioTrackRenderer {

  public SpatialOpusAudioDeviceTrackRenderer(SampleSource source,
      AudioSpatializer audioSpatializer, Handler eventHandler, EventListener eventListener) {
    super(source, audioSpatializer, eventHandler, eventListener, true);
  }
}
