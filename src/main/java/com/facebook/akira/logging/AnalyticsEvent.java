package com.facebook.akira.logging;

import java.util.HashMap;
import java.util.Map;

public final class AnalyticsEvent {

  private String eventName;
  private Map<String, Object> extraMap;

  public AnalyticsEvent(final String eventName) {
    this.eventName = eventName;
    extraMap = new HashMap<String, Object>();
  }

  /** An event of a module of the app, which goes out as the "module" extra. */
  public AnalyticsEvent(final String eventName, final String moduleName) {
    this(eventName);
    addExtra("module", moduleName);
  }

  /**
   * A repeated key replaces the earlier value. Returns this for chaining.
   */
  public AnalyticsEvent addExtra(final String key, final Object val) {
    extraMap.put(key, val);
    return this;
  }

  public void log() {
    // Goes through the XAnalytics singleton, which is created on first use.
    XAnalytics.instance().logEvent(eventName, extraMap);
  }

  @Override
  public String toString() {
    return eventName + " " + extraMap;
  }
}
