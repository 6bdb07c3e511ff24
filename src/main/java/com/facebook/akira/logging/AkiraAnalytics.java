/*
 * Adds lifecycle, navigation and route analytics events on top of AkiraAnalyticsLogger, giving
 * each name the fbakira_ prefix and a running event index. The cache methods only store navigation
 * and route state. That state is reported when the matching logFinal method runs, which measures
 * the time since the last cache call or since init. init should run first so that both timers
 * start at launch. Otherwise they start at zero, and the first duration is the raw epoch time.
 */
package com.facebook.akira.logging;

import com.facebook.akira.settings.AkiraStartupSharedPreferenceReader;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class AkiraAnalytics {

  // Prefix of our event names.
  private static final String EVENT_NAME_PREFIX = "fbakira_";

  private static final String TAG = "AkiraAnalytics";

  // counter used to apply event index.
  private static int eventCounter = 0;

  // properties of the last cached navigation event
  private static String cachedSourceMediaId = "";
  private static String cachedSource = "";
  private static long navigationTimer = 0;

  // properties of the last route event
  private static String cachedRoute = "";
  private static long routeTimer = 0;

  public static void init() {
    navigationTimer = System.currentTimeMillis();
    routeTimer = navigationTimer;
  }

  public static void logLifecycleEvent(final String lifecycleEvent) {
    logLifecycleEvent(lifecycleEvent, Collections.EMPTY_MAP);
  }

  public static void logLifecycleEvent(
      final String lifecycleEvent,
      final Map extraMap) {
    // Copying into a new HashMap leaves the caller's map unchanged. The copy is needed because the
    // shared EMPTY_MAP passed by the one-argument overload cannot be written to. The
    // lifecycle_event and is_java keys replace any caller entries with the same name.
    final Map<String, String> extra = new HashMap<String, String>(extraMap);
    extra.put("lifecycle_event", lifecycleEvent);
    extra.put("is_java", "true");
    logEventImpl("lifecycle", extra, true);
  }

  public static void logFinalNavigationEvent() {
    final Map<String, String> extra = new HashMap<String, String>();
    extra.put("source", cachedSource);
    extra.put("destination", "java_app_end");
    // Example: cached at 10,000 ms and logged at 12,500 ms gives a time_in_source_ms of 2500.
    extra.put("time_in_source_ms", Long.toString(System.currentTimeMillis() - navigationTimer));
    extra.put("is_java", "true");
    extra.put("source_media_id", cachedSourceMediaId);
    extra.put("click_point", "java_cleanup");
    logEventImpl("navigation", extra, true);
  }

  public static void logFinalRouteEvent() {
    final Map<String, String> extra = new HashMap<String, String>();
    extra.put("source", cachedRoute);
    extra.put("destination", "java_app_end");
    extra.put("time_in_source_ms", Long.toString(System.currentTimeMillis() - routeTimer));
    logEventImpl("route", extra, true);
  }

  public static void cacheLastNavigationEvent(String destination, String destinationMediaId) {
    navigationTimer = System.currentTimeMillis();
    cachedSource = destination;
    cachedSourceMediaId = destinationMediaId;
  }

  public static void cacheLastRouteEvent(String destination) {
    routeTimer = System.currentTimeMillis();
    cachedRoute = destination;
  }

  private static void logEventImpl(
      final String eventName,
      final Map<String, String> extra,
      boolean addPrefix) {
    AnalyticsEvent event = AkiraAnalyticsLogger.newEvent(
        addPrefix? EVENT_NAME_PREFIX + eventName : eventName);
    // Post-increment, so the first event gets index 0, the next gets 1, and so on.
    event.addExtra("event_index", Integer.toString(eventCounter++));
    event.addExtra("is_employee", AkiraStartupSharedPreferenceReader.getIsEmployee());

    // Caller extras are added last. A caller key such as event_index, is_employee or any default
    // from AkiraAnalyticsLogger therefore replaces that default value.
    if (extra != null && extra.size() > 0) {
      for (String key : extra.keySet()) {
        event.addExtra(key, extra.get(key));
      }
    }

    event.log();
  }
}
