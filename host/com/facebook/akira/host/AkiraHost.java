package com.facebook.akira.host;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.facebook.akira.AkiraActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The host example: plays the part of Unity's scripts. It starts the app from its manifest under
 * Robolectric, makes the calls that Unity makes for the job named on the command line, lets the
 * loopers run, and leaves; what Unity and the native side receive is printed as it arrives.
 *
 * <p>Jobs: {@code start}.
 */
@RunWith(RobolectricTestRunner.class)
public class AkiraHost {
  private static final String ARGS_PROPERTY = "akira.host.args";

  public static void main(String[] args) {
    System.setProperty(ARGS_PROPERTY, String.join("\n", args));
    Result result = new JUnitCore().run(AkiraHost.class);
    for (Failure failure : result.getFailures()) {
      System.out.println(failure.getTrace());
    }
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  @Test
  public void run() throws Exception {
    String[] args = System.getProperty(ARGS_PROPERTY, "start").split("\n");
    ActivityController<AkiraActivity> controller =
        Robolectric.buildActivity(AkiraActivity.class).setup();
    System.out.println("started " + controller.get().getClass().getName());
    switch (args[0]) {
      case "start":
        break;
      default:
        throw new IllegalArgumentException("unknown job: " + args[0]);
    }
    shadowOf(Looper.getMainLooper()).idle();
    controller.get().finish();
    controller.pause().stop().destroy();
    System.out.println("left");
  }
}
