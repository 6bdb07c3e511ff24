/* Native stand-in of libakasyncexecutor: hands out a handle for each serial executor it makes. */
#include "stub.h"

static jlong next_executor = 0;

JNIEXPORT jlong JNICALL
Java_com_facebook_akira_threading_asyncexecutor_SimpleSerialExecutor_createSimpleSerialExecutor(
    JNIEnv *env, jobject self) {
  jlong executor = __sync_add_and_fetch(&next_executor, 1);
  stub_print(env, "native SimpleSerialExecutor.createSimpleSerialExecutor %lld",
      (long long) executor);
  return executor;
}

JNIEXPORT void JNICALL
Java_com_facebook_akira_threading_asyncexecutor_SimpleSerialExecutor_deleteSimpleSerialExecutor(
    JNIEnv *env, jobject self, jlong executor) {
  stub_print(env, "native SimpleSerialExecutor.deleteSimpleSerialExecutor %lld",
      (long long) executor);
}

JNIEXPORT void JNICALL
Java_com_facebook_akira_threading_asyncexecutor_SimpleSerialExecutor_shutdownSimpleSerialExecutor(
    JNIEnv *env, jobject self, jlong executor) {
  stub_print(env, "native SimpleSerialExecutor.shutdownSimpleSerialExecutor %lld",
      (long long) executor);
}
