/*
 * Resolves app-private storage paths from the application context: the files directory, and named
 * directories created through Context.getDir.
 */
package com.facebook.akira.localstorage;

import com.facebook.akira.AkiraApplication;

public class AkiraLocalStorageHelper {

  /**
   * This is app sandbox private path returning method.
   */
  public static String getInternalStorageFilePath() {
    return AkiraApplication.getAppContext().getFilesDir().getPath();
  }

  public static String getDir(String name, int mode) {
    return AkiraApplication.getAppContext().getDir(name, mode).getAbsolutePath();
  }
}
