/* Native stand-in of the Unity side: the active network's type, or -1 when a network is lost. */
#include "stub.h"

JNIEXPORT void JNICALL Java_com_facebook_akira_net_ConnectivityListener_nativeOnUpdate(
    JNIEnv *env, jclass cls, jint networkType) {
  stub_print(env, "native ConnectivityListener.nativeOnUpdate %d", (int) networkType);
}
