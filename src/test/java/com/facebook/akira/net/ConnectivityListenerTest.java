/*
 * Checks that connectivity changes reach native code. After an activity is set up and the listener
 * started, each callback registered with the connectivity manager gets one shadow network's
 * availability and then its loss. The test then waits for an update line carrying the active
 * network's type and one carrying -1.
 */
package com.facebook.akira.net;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;

import com.facebook.akira.AkiraActivity;
import com.facebook.akira.testing.OutputCapture;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetwork;

@RunWith(RobolectricTestRunner.class)
public class ConnectivityListenerTest {
  @Rule public final OutputCapture output = new OutputCapture();

  @Test
  public void networkChangesReachNativeCode() throws Exception {
    AkiraActivity activity = Robolectric.buildActivity(AkiraActivity.class).setup().get();
    ConnectivityListener.start();

    ConnectivityManager manager =
        (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
    Network network = ShadowNetwork.newInstance(1);
    // Every callback registered at this point gets both events, available before lost, so the two
    // update lines come in that order.
    for (ConnectivityManager.NetworkCallback callback : shadowOf(manager).getNetworkCallbacks()) {
      callback.onAvailable(network);
      callback.onLost(network);
    }
    // Each await idles the main looper and polls the captured lines for up to 2000 ms, failing the
    // test if none starts with the prefix.
    output.await("native ConnectivityListener.nativeOnUpdate "
        + manager.getActiveNetworkInfo().getType(), 2000);
    output.await("native ConnectivityListener.nativeOnUpdate -1", 2000);
  }
}
