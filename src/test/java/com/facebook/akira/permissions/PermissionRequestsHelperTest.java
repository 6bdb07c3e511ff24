/*
 * Drives the permission helper through a set-up activity and checks the result lines. Asking for
 * permission number 1 opens the system request for CAMERA. A denial delivered to the helper's
 * fragment comes back with request id 42, number 1 and false, and the fragment is then gone. A
 * RECORD_AUDIO permission granted beforehand, asked for as number 0, comes back true without any
 * result being handed to a fragment.
 */
package com.facebook.akira.permissions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Fragment;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.facebook.akira.AkiraActivity;
import com.facebook.akira.testing.OutputCapture;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PermissionRequestsHelperTest {
  @Rule public final OutputCapture output = new OutputCapture();

  @Test
  public void grantAndDenialReachNativeCodeWithThePermissionNumber() throws Exception {
    AkiraActivity activity = Robolectric.buildActivity(AkiraActivity.class).setup().get();

    // The first argument picks the permission, 1 giving CAMERA as asserted below; the second is a
    // request id echoed first in the result line.
    PermissionRequestsHelper.requestPermission(1, 42);
    // The request is handled on the main looper, so it must be idled before the started activity
    // can be inspected.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getNextStartedActivityForResult()
        .intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)[0]);
    Fragment fragment = activity.getFragmentManager().getFragments().get(0);
    // It is the denied entry in the grant array, not request code 0, that the false at the end of
    // the result line reflects.
    fragment.onRequestPermissionsResult(0, new String[] {Manifest.permission.CAMERA},
        new int[] {PackageManager.PERMISSION_DENIED});
    output.await("native PermissionRequestsHelper.nativeOnResult 42 1 false", 1000);
    // Idling again runs the pending main-looper work, so the fragment is removed before the
    // emptiness check.
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(activity.getFragmentManager().getFragments().isEmpty());

    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    PermissionRequestsHelper.requestPermission(0, 7);
    output.await("native PermissionRequestsHelper.nativeOnResult 7 0 true", 1000);
  }
}
