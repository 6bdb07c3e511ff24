/*
 * Shared by the native stand-ins (stubs/native/<library>/): the app's native libraries are not
 * served, so each native method prints one line with its arguments through System.out.
 */
#ifndef AKIRA_STUB_H
#define AKIRA_STUB_H

#include <jni.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>

static inline void stub_print(JNIEnv *env, const char *format, ...) {
  char line[8192];
  va_list args;
  va_start(args, format);
  vsnprintf(line, sizeof(line), format, args);
  va_end(args);
  jclass system = (*env)->FindClass(env, "java/lang/System");
  jfieldID outField = (*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;");
  jobject out = (*env)->GetStaticObjectField(env, system, outField);
  jclass printStream = (*env)->GetObjectClass(env, out);
  jmethodID println = (*env)->GetMethodID(env, printStream, "println", "(Ljava/lang/String;)V");
  jstring text = (*env)->NewStringUTF(env, line);
  (*env)->CallVoidMethod(env, out, println, text);
  (*env)->DeleteLocalRef(env, text);
}

#endif
