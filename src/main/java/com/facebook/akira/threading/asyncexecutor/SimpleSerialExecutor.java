/*
 * Wraps an executor that lives in native code. The constructor creates it through JNI from the
 * akasyncexecutor library, and getNativeExecutor passes its handle to other native code. shutdown
 * hands that handle to the native delete.
 */
package com.facebook.akira.threading.asyncexecutor;

// Single thread executor
public class SimpleSerialExecutor {
  private long nativeExecutor;

  public SimpleSerialExecutor() {
    nativeExecutor = createSimpleSerialExecutor();
  }

  public void shutdown() {
    deleteSimpleSerialExecutor(nativeExecutor);
  }

  // getter for native executor
  public long getNativeExecutor() {
    return nativeExecutor;
  }

  private native long createSimpleSerialExecutor();

  private native void deleteSimpleSerialExecutor(long executor);

  private native void shutdownSimpleSerialExecutor(long executor);

  static {
    System.loadLibrary("akasyncexecutor");
  }
}
