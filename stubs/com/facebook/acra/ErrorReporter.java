package com.facebook.acra;

import android.net.Uri;
import android.util.Log;

import com.facebook.acra.reporter.BaseCrashReporter;

import java.util.Map;

/**
 * Stand-in for ACRA's ErrorReporter (not served): reports are logged through android.util.Log,
 * with the upload address and crash reporter the app set it up with; nothing is uploaded.
 */
public class ErrorReporter {
  private static final String TAG = "ErrorReporter";
  private static final ErrorReporter sInstance = new ErrorReporter();

  private BaseCrashReporter mCrashReporter;
  private Uri mUploadUri;

  public static ErrorReporter getInstance() {
    return sInstance;
  }

  /** Uncaught exceptions are reported too, then handed to the handler that was there before. */
  public void init(BaseCrashReporter crashReporter, Uri uploadUri) {
    mCrashReporter = crashReporter;
    mUploadUri = uploadUri;
    final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
    Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
      handleException(throwable);
      if (previous != null) {
        previous.uncaughtException(thread, throwable);
      }
    });
  }

  public void handleException(Throwable throwable) {
    handleException(throwable, null);
  }

  public void handleException(Throwable throwable, Map<String, String> extraData) {
    Log.e(TAG, "report to " + mUploadUri
        + (mCrashReporter != null && mCrashReporter.checkSSLCertsOnCrashReport()
            ? " (TLS checked)" : "")
        + (extraData != null ? " " + extraData : ""), throwable);
  }
}
