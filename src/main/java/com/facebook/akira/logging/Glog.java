package com.facebook.akira.logging;

public class Glog {

  static {
    // Loaded when the class is first used, so the library is present before enableGlog runs.
    System.loadLibrary("GlogInit");
  }

  // Enables Glog logging in native code.
  public static native void enableGlog();
}
