/*
 * Native stand-in of libakxanalytics, the analytics pipeline: it hands out a handle and prints
 * each call, logged events with their JSON; nothing is uploaded.
 */
#include "stub.h"

JNIEXPORT jlong JNICALL Java_com_facebook_akira_logging_XAnalytics_createNativeXAnalytics(
    JNIEnv *env, jclass cls, jstring appId, jstring appToken, jstring storagePath,
    jstring beaconHost, jlong batchSize, jstring appVer, jstring userAgent, jstring deviceId,
    jlong tigonService, jlong executor, jint beaconInterval, jint realtimeBeaconInterval) {
  stub_print(env, "native XAnalytics.createNativeXAnalytics %lld %lld", (long long) tigonService,
      (long long) executor);
  return 1;
}

JNIEXPORT void JNICALL Java_com_facebook_akira_logging_XAnalytics_deleteNativeXAnalytics(
    JNIEnv *env, jclass cls, jlong analytics) {
  stub_print(env, "native XAnalytics.deleteNativeXAnalytics");
}

JNIEXPORT void JNICALL Java_com_facebook_akira_logging_XAnalytics_logEventNative(
    JNIEnv *env, jclass cls, jlong analytics, jstring eventName, jstring json, jstring keysToMask) {
  const char *name = (*env)->GetStringUTFChars(env, eventName, NULL);
  const char *data = (*env)->GetStringUTFChars(env, json, NULL);
  stub_print(env, "native XAnalytics.logEventNative %s %s", name, data);
  (*env)->ReleaseStringUTFChars(env, json, data);
  (*env)->ReleaseStringUTFChars(env, eventName, name);
}

JNIEXPORT void JNICALL Java_com_facebook_akira_logging_XAnalytics_flushNative(
    JNIEnv *env, jclass cls, jlong analytics) {
  stub_print(env, "native XAnalytics.flushNative");
}

JNIEXPORT void JNICALL Java_com_facebook_akira_logging_XAnalytics_kickOffUploadNative(
    JNIEnv *env, jclass cls, jlong analytics) {
  stub_print(env, "native XAnalytics.kickOffUploadNative");
}
