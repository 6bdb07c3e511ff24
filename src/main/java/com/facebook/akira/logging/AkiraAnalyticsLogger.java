/*
 * Creates AnalyticsEvent objects pre-filled with session-wide and device extras. These are the
 * milliseconds since launch, the user and session ids stored by init, and the Build model, brand,
 * device, manufacturer and SDK level.
 */
package com.facebook.akira.logging;

import android.os.Build;

import com.facebook.akira.AkiraApplication;

import java.util.UUID;

public final class AkiraAnalyticsLogger {

  private static final String EXTRA_FB_USER_ID = "fb_user_id";

  private static final String EXTRA_SESSION_ID = "sessionid";
  private static final String EXTRA_TIME_FROM_LAUNCH_MS = "time_from_launch_ms";

  public static final String MANUFACTURER = "manufacturer";
  public static final String DEVICE = "device";
  public static final String MODEL = "model";
  public static final String BRAND = "brand";
  public static final String OS_VER = "os_ver";

  private static String mFbUserId = null;
  private static String mSessionId = null;

  private AkiraAnalyticsLogger() {}

  /**
   * Must run before events are built, or fb_user_id and sessionid are sent as null. session_id
   * must be non-null, because toString is called on it.
   */
  public static void init(String fb_user_id, UUID session_id) {
    mFbUserId = fb_user_id;
    mSessionId = session_id.toString();
  }

  static AnalyticsEvent newEvent(final String event) {
    final AnalyticsEvent analyticsEvent = new AnalyticsEvent(event);
    long now = System.currentTimeMillis();
    // Stored as a long, unlike the string-valued extras. Example: launched at 1,000 ms and now
    // 4,000 ms gives 3000.
    analyticsEvent.addExtra(
        EXTRA_TIME_FROM_LAUNCH_MS,
        now - AkiraApplication.getLaunchTime());
    analyticsEvent.addExtra(EXTRA_FB_USER_ID, mFbUserId);
    analyticsEvent.addExtra(EXTRA_SESSION_ID, mSessionId);
    analyticsEvent.addExtra(MODEL, Build.MODEL);
    analyticsEvent.addExtra(BRAND, Build.BRAND);
    analyticsEvent.addExtra(DEVICE, Build.DEVICE);
    analyticsEvent.addExtra(MANUFACTURER, Build.MANUFACTURER);
    analyticsEvent.addExtra(
        OS_VER,
        String.valueOf(Build.VERSION.SDK_INT));
    return analyticsEvent;
  }
}
