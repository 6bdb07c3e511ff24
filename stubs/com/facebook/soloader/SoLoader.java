package com.facebook.soloader;

/** Stand-in for SoLoader (not served): a native library loads from java.library.path. */
public class SoLoader {
  public static void loadLibrary(String shortName) {
    System.loadLibrary(shortName);
  }
}
