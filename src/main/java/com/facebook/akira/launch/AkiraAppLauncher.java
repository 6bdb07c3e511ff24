/*
 * Builds intents that open the FB4A app or its store listing and hands them to
 * AkiraActivity.setPendingIntent instead of starting them here. Each attempt is logged as a
 * lifecycle event.
 */
package com.facebook.akira.launch;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.facebook.akira.AkiraActivity;
import com.facebook.akira.AkiraApplication;
import com.facebook.akira.logging.AkiraAnalytics;
import com.facebook.akira.sso.AkiraSSOHelper;

public class AkiraAppLauncher {

  public static void launchFB4A() {
    // When the app is reported as not installed, this returns before anything is logged.
    if (!AkiraSSOHelper.isFacebookAppInstalled()) {
      return;
    }

    // launch FB4A
    AkiraAnalytics.logLifecycleEvent("launching_fb4a");
    Context context = AkiraApplication.getAppContext();
    String fb4aPackageName = null;
    try {
      fb4aPackageName = AkiraApplication.IsDebug()
          ? "com.facebook.wakizashi" : "com.facebook.katana";

      PackageManager manager = context.getPackageManager();
      Intent intent = manager.getLaunchIntentForPackage(fb4aPackageName);

      AkiraActivity.setPendingIntent(intent);
      AkiraAnalytics.logLifecycleEvent("launching fb4a: " + fb4aPackageName);
    } catch (Exception e) {
      // Any exception in the lookup is caught and logged with the package name. The name is still
      // null only if the failure came before it was chosen.
      AkiraAnalytics.logLifecycleEvent("failed to launch fb4a: " + fb4aPackageName);
    }
  }

  public static void launchFB4AOnGooglePlayStore() {
    AkiraAnalytics.logLifecycleEvent("launching_fb4a_on_play_store");
    Intent intent = new Intent(Intent.ACTION_VIEW);
    // This always targets the release package, even in debug builds.
    intent.setData(Uri.parse("market://details?id=com.facebook.katana"));
    AkiraActivity.setPendingIntent(intent);
  }
}
