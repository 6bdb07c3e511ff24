/*
 * Settings and state the audio renderers read from the host; AudioRendererFactory uses the
 * spatialization and 360-screen flags to decide on stereo spatialization.
 */
package com.lorletix.vrmediaplayer.audio;

public interface AudioSpatializerController {

  float getAttenuationGain();

  float getOffFocusLeveldB();

  float getFocusWidthDegrees();

  boolean getFocusEnabled();

  boolean getUseAudioDevice();

  boolean getIsSpatializationEnabled();

  boolean getIs360Screen();

  float[] getHeadOrientationMatrix();

  float[] getSourcePositions();

  boolean getUseAsyncConsumer();

  void onBufferUnderrun(int typeHint);
}
