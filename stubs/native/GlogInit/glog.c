/* Native stand-in of libGlogInit: native logging is turned on by name only. */
#include "stub.h"

JNIEXPORT void JNICALL Java_com_facebook_akira_logging_Glog_enableGlog(JNIEnv *env, jclass cls) {
  stub_print(env, "native Glog.enableGlog");
}
