/* Native stand-in of libakasyncexecutor: hands out a handle for each serial executor it makes. */
#include <stdlib.h>
#include "stub.h"

JNIEXPORT jlong JNICALL
Java_com_facebook_akira_threading_asyncexecutor_SimpleSerialExecutor_createSimpleSerialExecutor(
    JNIEnv *env, jobject self) {
  void *executor = calloc(1, 1);
  stub_print(env, "native SimpleSerialExecutor.createSimpleSerialExecutor");
  return (jlong) (intptr_t) executor;
}

JNIEXPORT void JNICALL
Java_com_facebook_akira_threading_asyncexecutor_SimpleSerialExecutor_deleteSimpleSerialExecutor(
    JNIEnv *env, jobject self, jlong executor) {
  stub_print(env, "native SimpleSerialExecutor.deleteSimpleSerialExecutor");
  free((void *) (intptr_t) executor);
}

JNIEXPORT void JNICALL
Java_com_facebook_akira_threading_asyncexecutor_SimpleSerialExecutor_shutdownSimpleSerialExecutor(
    JNIEnv *env, jobject self, jlong executor) {
  stub_print(env, "native SimpleSerialExecutor.shutdownSimpleSerialExecutor");
}
