/*
 * Native stand-in of libakxanalytics: each logged event is printed and kept, one line a name and
 * its JSON, in the file "events" of the storage folder the app gives; nothing is uploaded.
 */
#include <stdlib.h>
#include <string.h>
#include "stub.h"

typedef struct {
  char path[1024];
} XAnalytics;

JNIEXPORT jlong JNICALL Java_com_facebook_akira_logging_XAnalytics_createNativeXAnalytics(
    JNIEnv *env, jclass cls, jstring appId, jstring appToken, jstring storagePath,
    jstring beaconHost, jlong batchSize, jstring appVer, jstring userAgent, jstring deviceId,
    jlong tigonService, jlong executor, jint beaconInterval, jint realtimeBeaconInterval) {
  XAnalytics *analytics = calloc(1, sizeof(XAnalytics));
  const char *storage = (*env)->GetStringUTFChars(env, storagePath, NULL);
  const char *host = (*env)->GetStringUTFChars(env, beaconHost, NULL);
  snprintf(analytics->path, sizeof(analytics->path), "%s/events", storage);
  stub_print(env, "native XAnalytics.createNativeXAnalytics %s %s", storage, host);
  (*env)->ReleaseStringUTFChars(env, beaconHost, host);
  (*env)->ReleaseStringUTFChars(env, storagePath, storage);
  return (jlong) (intptr_t) analytics;
}

JNIEXPORT void JNICALL Java_com_facebook_akira_logging_XAnalytics_deleteNativeXAnalytics(
    JNIEnv *env, jclass cls, jlong analytics) {
  free((void *) (intptr_t) analytics);
}

JNIEXPORT void JNICALL Java_com_facebook_akira_logging_XAnalytics_logEventNative(
    JNIEnv *env, jclass cls, jlong analytics, jstring eventName, jstring json, jstring keysToMask) {
  const char *name = (*env)->GetStringUTFChars(env, eventName, NULL);
  const char *data = (*env)->GetStringUTFChars(env, json, NULL);
  FILE *events = fopen(((XAnalytics *) (intptr_t) analytics)->path, "a");
  if (events != NULL) {
    fprintf(events, "%s %s\n", name, data);
    fclose(events);
  }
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
