/*
 * Native stand-in of libxliger, proxygen's HTTP stack, which LigerHttpClient loads. proxygen's
 * stand-in (stubs/com/facebook/proxygen) hands each request to OkHttp, so no native method is left
 * here.
 */
#include "stub.h"

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
  return JNI_VERSION_1_6;
}
