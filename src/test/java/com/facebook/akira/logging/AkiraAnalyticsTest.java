/*
 * Checks that analytics events reach the native logEventNative call, read back from captured lines
 * of the form prefix, event name, space, JSON. A lifecycle event must carry its extras and the
 * session fields, and perf marks must log only once per start and stop.
 */
package com.facebook.akira.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.facebook.akira.AkiraApplication;
import com.facebook.akira.testing.OutputCapture;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AkiraAnalyticsTest {
  private static final String LOGGED = "native XAnalytics.logEventNative ";

  @Rule public final OutputCapture output = new OutputCapture();

  /**
   * Returns the JSON of the last line for that event. If there is none, substring on null throws,
   * and that becomes an AssertionError listing every captured line.
   */
  private JSONObject lastEvent(String name) {
    String line = null;
    for (String each : output.lines()) {
      if (each.startsWith(LOGGED + name + " ")) {
        line = each;
      }
    }
    try {
      return new JSONObject(line.substring(LOGGED.length() + name.length() + 1));
    } catch (Exception e) {
      throw new AssertionError("no " + name + " event in " + output.lines(), e);
    }
  }

  @Test
  public void aLifecycleEventReachesTheAnalyticsPipelineWithItsExtras() throws Exception {
    // The user id is set before logging, since the event must carry it as fb_user_id.
    AkiraApplication.initAnalytics("1234");
    AkiraAnalytics.logLifecycleEvent("opened", Collections.singletonMap("source", "test"));

    JSONObject event = lastEvent("fbakira_lifecycle");
    assertEquals("opened", event.getString("lifecycle_event"));
    assertEquals("test", event.getString("source"));
    assertEquals("true", event.getString("is_java"));
    assertFalse(event.getBoolean("is_employee"));
    assertEquals("1234", event.getString("fb_user_id"));
    // Only the length of sessionid is fixed here, not its value.
    assertEquals(36, event.getString("sessionid").length());
  }

  @Test
  public void aPerfMarkLogsItsDurationOnceAndAStopWithoutStartNothing() throws Exception {
    // Two starts and two stops of one name are expected to give two perf lines in all, the last
    // one a stop with a duration of zero or more.
    AkiraPerfMarker.markStart("load");
    AkiraPerfMarker.markStart("load");
    AkiraPerfMarker.markStop("load");
    AkiraPerfMarker.markStop("load");

    long perfEvents = output.lines().stream().filter(l -> l.startsWith(LOGGED + "fbakira_perf"))
        .count();
    assertEquals(2, perfEvents);
    JSONObject stop = lastEvent("fbakira_perf");
    assertEquals("stop", stop.getString("marker_event"));
    assertTrue(stop.getLong("duration_ms") >= 0);
  }
}
