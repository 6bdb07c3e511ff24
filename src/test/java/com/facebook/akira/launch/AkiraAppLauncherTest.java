/*
 * Checks the launcher's two calls. Each hands over an intent that starts only after the activity
 * is finished and destroyed. With the app installed through AkiraHost, launchFB4A starts its MAIN
 * intent; without it, that call starts nothing, while the store-page call still starts a VIEW
 * intent.
 */
package com.facebook.akira.launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.facebook.akira.AkiraActivity;
import com.facebook.akira.host.AkiraHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AkiraAppLauncherTest {
  private final Application mApplication = RuntimeEnvironment.getApplication();

  /**
   * Runs the launch while the activity is up and asserts nothing has started yet. It then finishes
   * and tears down the activity and returns the intent that started, or null.
   */
  private Intent startedWhenTheActivityLeaves(Runnable launch) {
    ActivityController<AkiraActivity> controller =
        Robolectric.buildActivity(AkiraActivity.class).setup();
    launch.run();
    assertNull(shadowOf(mApplication).getNextStartedActivity());
    controller.get().finish();
    controller.pause().stop().destroy();
    return shadowOf(mApplication).getNextStartedActivity();
  }

  @Test
  public void theFacebookAppIsStartedWhenTheActivityLeaves() {
    AkiraHost.installFacebookApp("100.0.0.1.2", null, null, null, null);

    Intent started = startedWhenTheActivityLeaves(AkiraAppLauncher::launchFB4A);
    assertEquals(Intent.ACTION_MAIN, started.getAction());
    assertEquals("com.facebook.katana", started.getComponent().getPackageName());
  }

  @Test
  public void withoutTheFacebookAppOnlyItsStorePageIsHandedOn() {
    // Without the installed package, launchFB4A starts nothing even after the activity leaves.
    assertNull(startedWhenTheActivityLeaves(AkiraAppLauncher::launchFB4A));

    Intent started = startedWhenTheActivityLeaves(AkiraAppLauncher::launchFB4AOnGooglePlayStore);
    assertEquals(Intent.ACTION_VIEW, started.getAction());
    assertEquals("market://details?id=com.facebook.katana", started.getDataString());
  }
}
