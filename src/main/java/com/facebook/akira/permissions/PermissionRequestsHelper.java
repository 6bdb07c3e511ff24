/*
 * Checks and requests runtime permissions on behalf of native code, which refers to each
 * permission by its index in a fixed list. If the permission is already granted, the result goes
 * back through nativeOnResult at once. Otherwise a headless fragment is attached to the Unity
 * activity; it asks the platform in onStart, reports each result to the same callback pointer, and
 * then removes itself. A failure while setting up the request is reported as denied.
 */
package com.facebook.akira.permissions;

import android.Manifest;
import android.app.Fragment;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.Arrays;
import java.util.List;

/** Helps show the platform permission request dialogs in Android M+. */
public class PermissionRequestsHelper {
  private static final String TAG = "PermissionRequestsHelper";
  private static final String ARGS_PERMISSION = "PERMISSION";
  private static final String ARGS_CALLBACK_PTR = "CALLBACK_PTR";

  /**
   * The list index is the permission number used across the native boundary: 0 is record audio and
   * 1 is camera, so reordering the list changes what callers get.
   */
  private static final List<String> PERMISSIONS =
      Arrays.asList(
          Manifest.permission.RECORD_AUDIO,
          Manifest.permission.CAMERA);

  /** Returns an indicator whether an app has been granted a particular permission. */
  public static boolean hasPermission(int permissionNumber) {
    boolean hasPermission = false;

    // A number outside the list logs a warning and counts as not granted.
    if (permissionNumber < 0 || permissionNumber >= PERMISSIONS.size()) {
      Log.w(TAG, "Invalid permission number given: " + permissionNumber);
    } else {
      String permission = PERMISSIONS.get(permissionNumber);
      hasPermission = UnityPlayer.currentActivity.checkCallingOrSelfPermission(permission)
          == PackageManager.PERMISSION_GRANTED;
    }

    return hasPermission;
  }



  /** Requests a permission from the user. */
  public static void requestPermission(int permissionNumber, long callbackPtr) {
    try {
      if (permissionNumber < 0 || permissionNumber >= PERMISSIONS.size()) {
        Log.w(TAG, "Invalid permission number given: " + permissionNumber);
        // Returns without calling nativeOnResult, so the native side gets no result for an invalid
        // number.
        return;
      } else {
        String permission = PERMISSIONS.get(permissionNumber);
        if (hasPermission(permissionNumber)) {
          Log.i(TAG, String.format("Permission %s already granted.", permission));
          nativeOnResult(callbackPtr, permissionNumber, true /* granted */);
          return;
        }

        // The fragment has no view and is added with container id 0. It exists only to call
        // requestPermissions and receive the result.
        Fragment fragment = new PermissionsRequestFragment();

        Bundle args = new Bundle();
        args.putString(ARGS_PERMISSION, permission);
        args.putLong(ARGS_CALLBACK_PTR, callbackPtr);
        fragment.setArguments(args);

        UnityPlayer.currentActivity
            .getFragmentManager()
            .beginTransaction()
            .add(0, fragment)
            .commit();
      }
    } catch (Exception e) {
      // An exception from the fragment transaction is reported as denied, so the callback still
      // fires.
      Log.w(TAG, String.format("Unable to request permission: %s", e.getMessage()));
      nativeOnResult(callbackPtr, permissionNumber, false /* granted */);
    }
  }

  /** Native callback that informs Unity of the permission request results. */
  public static native void nativeOnResult(long callbackPtr, int permissionNumber, boolean granted);

  public static class PermissionsRequestFragment extends Fragment {
    @Override
    public void onStart() {
      super.onStart();

      String permission = getArguments().getString(ARGS_PERMISSION);
      // Arguments that are missing or name an unknown permission end the fragment without making a
      // request.
      if (permission == null || !PERMISSIONS.contains(permission)) {
        close();
        return;
      }

      String[] permissions = new String[] {permission};
      requestPermissions(permissions, 0);
    }

    @Override
    public void onRequestPermissionsResult(
        int requestCode, String[] permissions, int[] grantResults) {
      if (permissions.length == 0 || grantResults.length == 0) {
        return;
      }
      // Zero means no callback pointer was stored, so there is nowhere to report the result.
      long callbackPtr = getArguments().getLong(ARGS_CALLBACK_PTR, 0);
      if (callbackPtr == 0) {
        return;
      }
      // indexOf maps each returned permission back to its number. A string that is not in the list
      // reports -1.
      for (int i = 0; i < Math.min(permissions.length, grantResults.length); i++) {
        nativeOnResult(
            callbackPtr,
            PERMISSIONS.indexOf(permissions[i]),
            grantResults[i] == PackageManager.PERMISSION_GRANTED);
      }
      // The fragment is removed only after every result has been reported.
      close();
    }

    private void close() {
      getActivity()
          .getFragmentManager()
          .beginTransaction()
          .remove(this)
          .commit();
    }
  }
}
