/*
 * Native stand-in of the Unity side: the video player's callbacks (VideoPlayer) and the bandwidth
 * samples (VideoPlayerFactory). The projection callback keeps the projection it is told of.
 */
#include "stub.h"

#define VIDEO_PLAYER(name) Java_com_facebook_akira_videoplayer_VideoPlayer_##name

static const char *utf(JNIEnv *env, jstring text) {
  return text == NULL ? NULL : (*env)->GetStringUTFChars(env, text, NULL);
}

static void release(JNIEnv *env, jstring text, const char *chars) {
  if (chars != NULL) {
    (*env)->ReleaseStringUTFChars(env, text, chars);
  }
}

JNIEXPORT void JNICALL VIDEO_PLAYER(nativeOnVideoSizeChanged)(
    JNIEnv *env, jclass cls, jlong callback, jlong videoPlayer, jint texName, jint width,
    jint height) {
  stub_print(env, "native VideoPlayer.nativeOnVideoSizeChanged %lld %lld %d %d %d",
             (long long) callback, (long long) videoPlayer, (int) texName, (int) width,
             (int) height);
}

JNIEXPORT void JNICALL VIDEO_PLAYER(nativeOnAudioChannelConfigurationChanged)(
    JNIEnv *env, jclass cls, jlong callback, jlong videoPlayer, jint configuration) {
  stub_print(env, "native VideoPlayer.nativeOnAudioChannelConfigurationChanged %lld %lld %d",
             (long long) callback, (long long) videoPlayer, (int) configuration);
}

JNIEXPORT void JNICALL VIDEO_PLAYER(nativeOnFBStereoModeChanged)(
    JNIEnv *env, jclass cls, jlong callback, jlong videoPlayer, jstring fbStereoMode) {
  const char *mode = utf(env, fbStereoMode);
  stub_print(env, "native VideoPlayer.nativeOnFBStereoModeChanged %lld %lld %s",
             (long long) callback, (long long) videoPlayer, mode);
  release(env, fbStereoMode, mode);
}

JNIEXPORT jstring JNICALL VIDEO_PLAYER(nativeOnFBProjectionChanged)(
    JNIEnv *env, jclass cls, jlong callback, jlong videoPlayer, jstring fbProjection) {
  const char *projection = utf(env, fbProjection);
  stub_print(env, "native VideoPlayer.nativeOnFBProjectionChanged %lld %lld %s",
             (long long) callback, (long long) videoPlayer, projection);
  release(env, fbProjection, projection);
  return fbProjection;
}

JNIEXPORT void JNICALL VIDEO_PLAYER(nativeOnRenderedFirstFrame)(
    JNIEnv *env, jclass cls, jlong callback, jlong videoPlayer) {
  stub_print(env, "native VideoPlayer.nativeOnRenderedFirstFrame %lld %lld",
             (long long) callback, (long long) videoPlayer);
}

JNIEXPORT void JNICALL VIDEO_PLAYER(nativeOnPlayerStateChanged)(
    JNIEnv *env, jclass cls, jlong callback, jlong videoPlayer, jint playerState) {
  stub_print(env, "native VideoPlayer.nativeOnPlayerStateChanged %lld %lld %d",
             (long long) callback, (long long) videoPlayer, (int) playerState);
}

JNIEXPORT void JNICALL VIDEO_PLAYER(nativeOnProgress)(
    JNIEnv *env, jclass cls, jlong callback, jlong videoPlayer, jlong durationMs,
    jlong positionMs, jlong bufferedPositionMs) {
  stub_print(env, "native VideoPlayer.nativeOnProgress %lld %lld %lld %lld %lld",
             (long long) callback, (long long) videoPlayer, (long long) durationMs,
             (long long) positionMs, (long long) bufferedPositionMs);
}

JNIEXPORT void JNICALL VIDEO_PLAYER(nativeOnError)(
    JNIEnv *env, jclass cls, jlong callback, jlong videoPlayer, jstring errorMessage) {
  const char *message = utf(env, errorMessage);
  stub_print(env, "native VideoPlayer.nativeOnError %lld %lld %s",
             (long long) callback, (long long) videoPlayer, message);
  release(env, errorMessage, message);
}

JNIEXPORT void JNICALL Java_com_facebook_akira_videoplayer_VideoPlayerFactory_nativeOnBandwidthSample(
    JNIEnv *env, jclass cls, jlong callback, jlong bitrate, jboolean adaptiveLoadControlEnabled) {
  stub_print(env, "native VideoPlayerFactory.nativeOnBandwidthSample %lld %lld %s",
             (long long) callback, (long long) bitrate,
             adaptiveLoadControlEnabled ? "true" : "false");
}
