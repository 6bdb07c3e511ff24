package com.facebook.akira;

import android.content.Intent;
import android.os.Bundle;

import com.facebook.akira.http.AkiraAsyncNavTileSectionsLoader;
import com.facebook.akira.http.AkiraAsyncSectionsLoader;
import com.facebook.akira.http.AkiraAsyncTabsLoader;
import com.facebook.akira.logging.AkiraAnalytics;
import com.facebook.akira.logging.XAnalytics;
import com.facebook.akira.settings.AkiraStartupSharedPreferenceReader;
import com.facebook.akira.sso.AkiraSSOHelper;
import com.unity3d.player.UnityPlayerActivity;

/**
 * Hosts Unity. With a logged-in session it starts the feed prefetch, which Unity receives when
 * done. An intent handed over while it runs is started when it leaves.
 */
public class AkiraActivity extends UnityPlayerActivity {
  private static Intent sPendingIntent;

  /** Null clears the intent. */
  public static void setPendingIntent(Intent intent) {
    sPendingIntent = intent;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    AkiraAnalytics.logLifecycleEvent("activity_create");
    if (AkiraStartupSharedPreferenceReader.hasLoggedInSession()) {
      AkiraAsyncTabsLoader.start();
      AkiraAsyncSectionsLoader.start();
      AkiraAsyncNavTileSectionsLoader.start();
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    AkiraAnalytics.logFinalNavigationEvent();
    AkiraAnalytics.logFinalRouteEvent();
    XAnalytics.instance().flush();
    AkiraSSOHelper.reset();
    Intent intent = sPendingIntent;
    sPendingIntent = null;
    if (intent != null) {
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      getApplicationContext().startActivity(intent);
    }
  }
}
