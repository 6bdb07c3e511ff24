/* Native stand-in of the Unity side: the callbacks that the app's Java code hands to Unity. */
#include "stub.h"

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
  return JNI_VERSION_1_6;
}
