package com.lorletix.vrmediaplayer;

import android.util.Log;

/**
 * The VR media player's log, a thin facade over android.util.Log: tag first, then, where given,
 * the throwable, then the message.
 */
public final class VrLog {

  private VrLog() {}

  public static void v(String tag, String message) {
    Log.v(tag, message);
  }

  public static void d(String tag, String message) {
    Log.d(tag, message);
  }

  public static void d(String tag, Throwable throwable, String message) {
    Log.d(tag, message, throwable);
  }

  public static void w(String tag, String message) {
    Log.w(tag, message);
  }

  public static void w(String tag, Throwable throwable, String message) {
    Log.w(tag, message, throwable);
  }

  public static void e(String tag, String message) {
    Log.e(tag, message);
  }

  public static void e(String tag, Throwable throwable, String message) {
    Log.e(tag, message, throwable);
  }
}
