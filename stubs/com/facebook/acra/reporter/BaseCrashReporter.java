package com.facebook.acra.reporter;

import android.app.Application;

/** Stand-in for ACRA's BaseCrashReporter (not served): the app's settings for crash reports. */
public class BaseCrashReporter {
  public BaseCrashReporter(Application application) {
  }

  public boolean checkSSLCertsOnCrashReport() {
    return false;
  }
}
