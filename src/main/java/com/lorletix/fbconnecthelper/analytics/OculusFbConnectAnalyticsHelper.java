/*
 * Turns content-provider outcomes into analytics events. The two public report methods fix the
 * result to success or error and pass through one shared event name. logEvent then either logs a
 * warning and drops the event when analytics is not initialized, or builds and logs an event
 * carrying event, result and optional exception extras.
 */
package com.lorletix.fbconnecthelper.analytics;

import android.text.TextUtils;
import android.util.Log;

import com.facebook.akira.logging.AnalyticsEvent;
import com.facebook.akira.logging.XAnalytics;

public class OculusFbConnectAnalyticsHelper {

  private static final String OCULUS_FBCONNECT_EVENT_NAME = "oculus_fbconnect_events";
  private static final String OCULUS_FBCONNECT_MODULE_NAME =
      "oculus_fbconnect";

  private static final String EVENT_NAME_KEY = "event";
  private static final String RESULT_TYPE_KEY = "result";
  private static final String EXCEPTION_TYPE_KEY = "exception";

  public static void reportFbConnectContentProviderSuccessEvent() {
    reportFbConnectContentProviderEvent("success", null);
  }

  public static void reportFbConnectContentProviderErrorEvent(String exception) {
    reportFbConnectContentProviderEvent("error", exception);
  }

  private static void reportFbConnectContentProviderEvent(String result, String exception) {
    logEvent("FbConnectContentProvider", result, exception);
  }

  private static void logEvent(String eventName, String resultType, String exceptionMessage) {
    // Nothing is queued when analytics is not ready, so the event is lost apart from this warning.
    if (!XAnalytics.isInitialized()) {
      Log.w(
          "OculusFbConnectAnalyticsHelper",
          String.format(
              "No Analytics instance to use for logging; dropping event (event=%s, result=%s, message=\"%s\")",
              eventName,
              resultType,
              exceptionMessage
          )
      );
      return;
    }

    AnalyticsEvent event =
        new AnalyticsEvent(
            OCULUS_FBCONNECT_EVENT_NAME, OCULUS_FBCONNECT_MODULE_NAME)
            .addExtra(EVENT_NAME_KEY, eventName)
            .addExtra(RESULT_TYPE_KEY, resultType);

    // TextUtils.isEmpty covers both the null message that a success passes and an empty error
    // message, so neither adds an exception extra.
    if (!TextUtils.isEmpty(exceptionMessage)) {
      event.addExtra(EXCEPTION_TYPE_KEY, exceptionMessage);
    }

    event.log();
  }
}
