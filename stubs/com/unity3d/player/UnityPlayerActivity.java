package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

/**
 * Stand-in for Unity's UnityPlayerActivity (the Unity engine is not rebuilt here): the activity
 * that hosts Unity, made UnityPlayer's current activity when it is created.
 */
public class UnityPlayerActivity extends Activity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    UnityPlayer.currentActivity = this;
  }
}
