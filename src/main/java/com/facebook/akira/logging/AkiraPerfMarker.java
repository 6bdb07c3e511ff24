/*
 * Measures named intervals. markStart stores the start time in a static map, and markStop computes
 * the elapsed milliseconds, removes the entry and logs an fbakira_perf event with a stop marker
 * and duration_ms. Each name can have only one open interval: a repeated markStart is ignored and
 * keeps the first time, and markStop without a start does nothing. markValue logs an
 * already-measured duration directly. Marks are mirrored to Stetho only when AkiraStethoEnabler
 * allows it.
 */
package com.facebook.akira.logging;

import android.util.Log;

import com.facebook.akira.AkiraApplication;
import com.facebook.akira.debug.AkiraStethoEnabler;

import java.util.HashMap;

public class AkiraPerfMarker {
  private static final String TAG = "AkiraPerfMarker";

  private static final String EVENT_NAME_FBAKIRA_PERF = "fbakira_perf";

  private static final String EXTRA_EVENT_TYPE = "event_type";
  private static final String EXTRA_MARKER_EVENT = "marker_event";
  private static final String EXTRA_DURATION_MS = "duration_ms";

  private static final HashMap<String, Long> sEventMapping = new HashMap<>();

  public static void markStart(final String eventName) {
    markStart(eventName, true);
  }

  /**
   * With logStart false, the start time is still recorded, but no start event or Stetho mark is
   * sent.
   */
  public static void markStart(final String eventName, boolean logStart) {
    if (!sEventMapping.containsKey(eventName)) {
      sEventMapping.put(eventName, System.currentTimeMillis());

      if (logStart) {
        newEvent()
            .addExtra(EXTRA_EVENT_TYPE, eventName)
            .addExtra(EXTRA_MARKER_EVENT, "start")
            .log();
        if (shouldLogToStetho()) {
          AkiraAnalyticsStethoUtil.markStart(eventName);
        }
      }
    }
  }

  public static void markStop(final String eventName) {
    if (sEventMapping.containsKey(eventName)) {
      // Example: started at 5,000 ms and stopped at 5,750 ms gives a duration of 750.
      long duration = System.currentTimeMillis() - sEventMapping.get(eventName);
      sEventMapping.remove(eventName);

      if (AkiraApplication.IsDebug()) {
        Log.d(TAG, "" + TAG + ": " + eventName + " duration: " + duration + "ms");
      }

      newEvent()
          .addExtra(EXTRA_EVENT_TYPE, eventName)
          .addExtra(EXTRA_MARKER_EVENT, "stop")
          .addExtra(EXTRA_DURATION_MS, duration)
          .log();
      if (shouldLogToStetho()) {
        AkiraAnalyticsStethoUtil.markStop(eventName);
      }
    }
  }

  public static void markValue(final String eventName, final long ms) {
    if (AkiraApplication.IsDebug()) {
      Log.d(TAG, "" + TAG + ": " + eventName + " duration: " + ms + "ms");
    }
    newEvent()
        .addExtra(EXTRA_EVENT_TYPE, eventName)
        .addExtra(EXTRA_DURATION_MS, ms)
        .log();
    if (shouldLogToStetho()) {
      // A start followed at once by a stop shows the value in Stetho as a near-zero entry. The ms
      // value itself is not sent there.
      AkiraAnalyticsStethoUtil.markStart(eventName);
      AkiraAnalyticsStethoUtil.markStop(eventName);
    }
  }

  public static boolean hasEventStarted(final String eventName) {
    return sEventMapping.containsKey(eventName);
  }

  /**
   * Drops the open interval so that a later markStop logs nothing. Unknown names are ignored.
   */
  public static void cancelEvent(final String eventName) {
    sEventMapping.remove(eventName);
  }


  private static AnalyticsEvent newEvent() {
    return AkiraAnalyticsLogger.newEvent(EVENT_NAME_FBAKIRA_PERF);
  }

  private static boolean shouldLogToStetho() {
    return AkiraStethoEnabler.canEnableStetho();
  }
}
