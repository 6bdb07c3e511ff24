/* Native stand-in of the Unity side: the result of a permission request. */
#include "stub.h"

JNIEXPORT void JNICALL Java_com_facebook_akira_permissions_PermissionRequestsHelper_nativeOnResult(
    JNIEnv *env, jclass cls, jlong callbackPtr, jint permissionNumber, jboolean granted) {
  stub_print(env, "native PermissionRequestsHelper.nativeOnResult %lld %d %s",
             (long long) callbackPtr, (int) permissionNumber, granted ? "true" : "false");
}
