package com.lorletix.vrmediaplayer.analytics;

import android.os.Build;

/** Values the analytics events share. */
public final class FacebookAnalyticsHelper {

  private FacebookAnalyticsHelper() {}

  /** The device's maker and model, such as "samsung SM-G930F". */
  public static String getDeviceName() {
    return Build.MANUFACTURER + " " + Build.MODEL;
  }
}
