/*
 * Native stand-in of libvrmediaplayer's OvrAudioSpatializer (the OVR audio mixer is not served):
 * it mixes each block of interleaved 16-bit input into 16-bit stereo, even channels to the left
 * and odd ones to the right (a single channel to both), without spatializing.
 */
#include "stub.h"

#include <stdint.h>

static int channels = 2;
static int samples_per_buffer = 1024;

JNIEXPORT void JNICALL Java_com_lorletix_vrmediaplayer_audio_OvrAudioSpatializer_nativeSetInputFormat(
    JNIEnv *env, jclass cls, jint num_channels, jint sample_rate, jint samples, jint sample_size) {
  channels = num_channels;
  samples_per_buffer = samples;
  stub_print(env, "native OvrAudioSpatializer.nativeSetInputFormat %d %d %d %d", num_channels,
             sample_rate, samples, sample_size);
}

JNIEXPORT void JNICALL Java_com_lorletix_vrmediaplayer_audio_OvrAudioSpatializer_nativeProcess(
    JNIEnv *env, jclass cls, jobject input, jint offset, jobject output, jfloatArray orientation,
    jboolean spatialization, jboolean is360Screen) {
  const int16_t *in = (const int16_t *) ((uint8_t *) (*env)->GetDirectBufferAddress(env, input) + offset);
  int16_t *out = (int16_t *) (*env)->GetDirectBufferAddress(env, output);
  int per_side = channels / 2 > 0 ? channels / 2 : 1;
  for (int frame = 0; frame < samples_per_buffer; frame++) {
    int left = 0;
    int right = 0;
    for (int channel = 0; channel < channels; channel++) {
      int sample = in[frame * channels + channel];
      if (channel % 2 == 0) {
        left += sample;
      }
      if (channel % 2 == 1 || channels == 1) {
        right += sample;
      }
    }
    left /= per_side;
    right /= per_side;
    out[2 * frame] = (int16_t) (left > 32767 ? 32767 : left < -32768 ? -32768 : left);
    out[2 * frame + 1] = (int16_t) (right > 32767 ? 32767 : right < -32768 ? -32768 : right);
  }
}

JNIEXPORT void JNICALL Java_com_lorletix_vrmediaplayer_audio_OvrAudioSpatializer_nativeSetSourcePositions(
    JNIEnv *env, jclass cls, jfloatArray positions) {}

JNIEXPORT void JNICALL Java_com_lorletix_vrmediaplayer_audio_OvrAudioSpatializer_nativeSetAttenuationGain(
    JNIEnv *env, jclass cls, jfloat gain) {}
