/*
 * Native stand-in of libaktigon: the native HTTP service that TigonHelper creates for the native
 * analytics pipeline. It hands out a handle; each call prints one line.
 */
#include "stub.h"

static jlong next_service = 0;

JNIEXPORT jlong JNICALL Java_com_facebook_akira_http_TigonHelper_createNativeTigonService(
    JNIEnv *env, jclass cls) {
  jlong service = __sync_add_and_fetch(&next_service, 1);
  stub_print(env, "native TigonHelper.createNativeTigonService %lld", (long long) service);
  return service;
}

JNIEXPORT void JNICALL Java_com_facebook_akira_http_TigonHelper_deleteNativeTigonService(
    JNIEnv *env, jclass cls, jlong service) {
  stub_print(env, "native TigonHelper.deleteNativeTigonService %lld", (long long) service);
}
