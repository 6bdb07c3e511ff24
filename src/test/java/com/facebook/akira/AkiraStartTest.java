/*
 * Checks under Robolectric that the manifest's application class starts with its app context and a
 * default CookieHandler. It also checks that the built activity becomes UnityPlayer's current
 * activity, and that a pending intent is started only after that activity is finished and torn
 * down.
 */
package com.facebook.akira;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.unity3d.player.UnityPlayer;

import java.net.CookieHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AkiraStartTest {
  @Test
  public void appStartsFromItsManifestAndStartsThePendingIntentWhenTheActivityLeaves() {
    Application application = RuntimeEnvironment.getApplication();
    assertSame(AkiraApplication.class, application.getClass());
    assertSame(application, AkiraApplication.getAppContext());
    assertNotNull(CookieHandler.getDefault());

    ActivityController<AkiraActivity> controller =
        Robolectric.buildActivity(AkiraActivity.class).setup();
    assertSame(controller.get(), UnityPlayer.currentActivity);

    // Any VIEW intent will do, since the test only compares it with what the application was asked
    // to start.
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=x"));
    AkiraActivity.setPendingIntent(intent);
    // While the activity is still up, the pending intent must not have been started yet.
    assertNull(shadowOf(application).getNextStartedActivity());
    controller.get().finish();
    // The intent is expected only once the lifecycle has run through pause, stop and destroy after
    // finish().
    controller.pause().stop().destroy();
    assertEquals(intent, shadowOf(application).getNextStartedActivity());
  }
}
