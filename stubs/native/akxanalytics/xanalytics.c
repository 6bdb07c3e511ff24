/*
 * Native stand-in of libakxanalytics: each logged event is printed and kept, one line a name and
 * its JSON, in the file "events" of the storage folder the app gives. kickOffUpload posts the
 * kept events, as they are kept, to https://<beacon host>/events through the Java side
 * (TigonHelper.perform with a TigonRequestBody), prints the status and drops the events that a
 * 2xx status took.
 */
#include <stdlib.h>
#include <string.h>
#include "stub.h"

typedef struct {
  char path[1024];
  char url[1024];
  jlong tigonService;
} XAnalytics;

JNIEXPORT jlong JNICALL Java_com_facebook_akira_logging_XAnalytics_createNativeXAnalytics(
    JNIEnv *env, jclass cls, jstring appId, jstring appToken, jstring storagePath,
    jstring beaconHost, jlong batchSize, jstring appVer, jstring userAgent, jstring deviceId,
    jlong tigonService, jlong executor, jint beaconInterval, jint realtimeBeaconInterval) {
  XAnalytics *analytics = calloc(1, sizeof(XAnalytics));
  const char *storage = (*env)->GetStringUTFChars(env, storagePath, NULL);
  const char *host = (*env)->GetStringUTFChars(env, beaconHost, NULL);
  snprintf(analytics->path, sizeof(analytics->path), "%s/events", storage);
  snprintf(analytics->url, sizeof(analytics->url), "https://%s/events", host);
  analytics->tigonService = tigonService;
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

/* Reads the whole file into a new buffer; NULL when it can't be read. */
static char *read_events(const char *path, long *size) {
  FILE *file = fopen(path, "rb");
  char *events = NULL;
  if (file != NULL && fseek(file, 0, SEEK_END) == 0 && (*size = ftell(file)) >= 0
      && fseek(file, 0, SEEK_SET) == 0 && (events = malloc(*size + 1)) != NULL
      && fread(events, 1, *size, file) != (size_t) *size) {
    free(events);
    events = NULL;
  }
  if (file != NULL) {
    fclose(file);
  }
  return events;
}

JNIEXPORT void JNICALL Java_com_facebook_akira_logging_XAnalytics_kickOffUploadNative(
    JNIEnv *env, jclass cls, jlong handle) {
  XAnalytics *analytics = (XAnalytics *) (intptr_t) handle;
  stub_print(env, "native XAnalytics.kickOffUploadNative");
  long size = 0;
  char *events = read_events(analytics->path, &size);
  if (events == NULL || size == 0) {
    stub_print(env, "native XAnalytics upload: no events kept");
    free(events);
    return;
  }
  int count = 0;
  for (long i = 0; i < size; i++) {
    count += events[i] == '\n';
  }

  jbyteArray bytes = (*env)->NewByteArray(env, (jsize) size);
  (*env)->SetByteArrayRegion(env, bytes, 0, (jsize) size, (const jbyte *) events);
  free(events);
  jclass bodyClass = (*env)->FindClass(env, "com/facebook/akira/http/TigonRequestBody");
  jobject body = (*env)->NewObject(env, bodyClass,
      (*env)->GetMethodID(env, bodyClass, "<init>", "([BLjava/lang/String;)V"), bytes,
      (*env)->NewStringUTF(env, "text/plain; charset=utf-8"));
  jclass methodClass = (*env)->FindClass(env, "com/facebook/akira/http/protocol/HttpMethod");
  jobject post = (*env)->GetStaticObjectField(env, methodClass, (*env)->GetStaticFieldID(env,
      methodClass, "POST", "Lcom/facebook/akira/http/protocol/HttpMethod;"));
  jclass builderClass =
      (*env)->FindClass(env, "com/facebook/akira/http/protocol/HttpRequest$Builder");
  const char *builderType = "Lcom/facebook/akira/http/protocol/HttpRequest$Builder;";
  char signature[256];
  jobject builder = (*env)->NewObject(env, builderClass,
      (*env)->GetMethodID(env, builderClass, "<init>", "()V"));
  snprintf(signature, sizeof(signature), "(Ljava/lang/String;)%s", builderType);
  (*env)->CallObjectMethod(env, builder,
      (*env)->GetMethodID(env, builderClass, "setUrl", signature),
      (*env)->NewStringUTF(env, analytics->url));
  snprintf(signature, sizeof(signature), "(Lcom/facebook/akira/http/protocol/HttpMethod;)%s",
      builderType);
  (*env)->CallObjectMethod(env, builder,
      (*env)->GetMethodID(env, builderClass, "setMethod", signature), post);
  snprintf(signature, sizeof(signature), "(Lcom/facebook/akira/http/protocol/RequestBody;)%s",
      builderType);
  (*env)->CallObjectMethod(env, builder,
      (*env)->GetMethodID(env, builderClass, "setBody", signature), body);

  jclass tigonClass = (*env)->FindClass(env, "com/facebook/akira/http/TigonHelper");
  snprintf(signature, sizeof(signature), "(%s)Lcom/facebook/akira/http/TigonHelper$Response;",
      builderType);
  jobject response = (*env)->CallStaticObjectMethod(env, tigonClass,
      (*env)->GetStaticMethodID(env, tigonClass, "perform", signature), builder);
  jclass responseClass = (*env)->FindClass(env, "com/facebook/akira/http/TigonHelper$Response");
  if ((*env)->CallBooleanMethod(env, response,
      (*env)->GetMethodID(env, responseClass, "hasError", "()Z"))) {
    stub_print(env, "native XAnalytics upload %d events to %s through Tigon service %lld: error",
        count, analytics->url, (long long) analytics->tigonService);
    return;
  }
  jint status = (*env)->CallIntMethod(env, response,
      (*env)->GetMethodID(env, responseClass, "getStatusCode", "()I"));
  stub_print(env, "native XAnalytics upload %d events to %s through Tigon service %lld: %d",
      count, analytics->url, (long long) analytics->tigonService, (int) status);
  if (status / 100 == 2) {
    /* Events logged while the post was on its way stay for the next upload. */
    long now = 0;
    char *all = read_events(analytics->path, &now);
    FILE *kept = fopen(analytics->path, "w");
    if (kept != NULL) {
      if (all != NULL && now > size) {
        fwrite(all + size, 1, now - size, kept);
      }
      fclose(kept);
    }
    free(all);
  }
}
