/*
 * Crash reporter on the inherited reporter base class that keeps certificate checks on for report
 * uploads and builds per-app upload addresses from a fixed base.
 */
package com.lorletix.crashreporter;

import android.app.Application;
import android.net.Uri;

import com.facebook.acra.reporter.BaseCrashReporter;

public class OculusCrashReporter extends BaseCrashReporter {
  private static final boolean VERIFY_SSL_CERTS = true;
  public static final String URI_UPLOAD_CRASH = "https://www.facebook.com/mobile/generic_android_crash_logs/";

  public OculusCrashReporter(Application application) {
    super(application);
  }

  @Override
  public boolean checkSSLCertsOnCrashReport() {
    return VERIFY_SSL_CERTS;
  }

    /**
     * appendPath encodes appID as a single extra path segment under the fixed base, so a slash in
     * the ID does not add levels.
     */
    public static Uri getErrorUploadURI(String appID) {
      return Uri.parse(URI_UPLOAD_CRASH)
              .buildUpon()
              .appendPath(appID)
              .build();
    }
}
