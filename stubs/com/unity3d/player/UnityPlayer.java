package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for Unity's UnityPlayer (the Unity engine is not rebuilt here). It holds the activity
 * that hosts Unity, prints each message sent to a Unity game object as one line, and loads the
 * native stand-in of the Unity side (stubs/native/unity).
 */
public class UnityPlayer {
  public static Activity currentActivity;

  static {
    System.loadLibrary("unity");
  }

  public static void UnitySendMessage(String gameObject, String method, String message) {
    System.out.println("UnitySendMessage " + gameObject + " " + method + " " + message);
  }
}
