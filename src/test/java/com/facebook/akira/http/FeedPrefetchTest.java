/*
 * Drives the activity's feed prefetch against one local HTTPS server that is set as the sandbox
 * host, and reads the results back from captured output lines. The dispatcher appends each
 * request's doc_id to the body, so each Unity message shows which query it answers. The cases
 * cover a good answer, an HTTP error, a dropped connection, and a session with an empty token that
 * must fetch nothing.
 */
package com.facebook.akira.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.facebook.akira.AkiraActivity;
import com.facebook.akira.host.AkiraHost;
import com.facebook.akira.testing.OutputCapture;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The feed prefetch that AkiraActivity starts, against a local server as the sandbox host. */
@RunWith(RobolectricTestRunner.class)
public class FeedPrefetchTest {
  /**
   * This is the prefix of a captured line for a message to SceneInitialization; a method name, a
   * space and the payload follow it.
   */
  private static final String UNITY = "UnitySendMessage SceneInitialization ";
  /**
   * METHODS and DOC_IDS pair up by position: bodies() expects the i-th method's payload to end
   * with the i-th doc id, and the lists are compared in that order.
   */
  private static final List<String> METHODS = Arrays.asList("OnJavaTabsPrefetchCompleted",
      "OnJavaSectionsPrefetchCompleted", "OnJavaNavTileSectionsPrefetchCompleted");
  private static final List<String> DOC_IDS =
      Arrays.asList("1493964560711768", "1754995164522962", "1583960181649841");
  /**
   * The settings JSON takes the access token through String.format. It has package visibility
   * because TigonHelperTest formats it too.
   */
  static final String SETTINGS = "{\"pref_access_token\":\"%s\",\"pref_viewer_id\":\"4\","
      + "\"pref_viewer_name\":\"Ada\",\"pref_is_employee\":\"true\"}";
  /** The app keeps its sandbox rewrites for its process, so one server serves every test. */
  private static MockWebServer sServer;

  @Rule
  public final OutputCapture mOutput = new OutputCapture();

  @Before
  public void setUp() throws Exception {
    // The server is created and started once and then reused by every later test, as the field's
    // comment requires.
    if (sServer == null) {
      sServer = AkiraHost.httpsServer();
      sServer.start();
    }
    // A zero wait drains the requests left by earlier tests, so takeRequest() below sees only this
    // test's calls.
    while (sServer.takeRequest(0, TimeUnit.MILLISECONDS) != null) {
      // left by the tests before
    }
  }

  /** Starts the activity with a session of that token; the server answers each query this way. */
  private void start(String token, final MockResponse response) throws Exception {
    sServer.setDispatcher(new Dispatcher() {
      @Override
      public MockResponse dispatch(RecordedRequest request) {
        // Each answer is the template's body, a space and the doc_id. For example, "feed" for doc
        // 1493964560711768 is served as "feed 1493964560711768".
        return response.clone().setBody(response.getBody().readUtf8() + " "
            + request.getRequestUrl().queryParameter("doc_id"));
      }
    });
    // The settings must be in place before the activity is built, because building it is what
    // starts the prefetch.
    AkiraHost.useSettings(String.format(SETTINGS, token), "akira.test:" + sServer.getPort());
    Robolectric.buildActivity(AkiraActivity.class).setup();
  }

  /** Waits for each loader's message to Unity; returns what each one got, in the order above. */
  private List<String> awaitPrefetch() throws InterruptedException {
    List<String> messages = new ArrayList<String>();
    for (String method : METHODS) {
      // Each loader is awaited with the 20000 limit. From the line "...SceneInitialization
      // OnJavaTabsPrefetchCompleted feed 1493964560711768" it keeps "feed 1493964560711768",
      // cutting the prefix, the method and one space.
      messages.add(mOutput.await(UNITY + method + " ", 20000).substring(UNITY.length()
          + method.length() + 1));
    }
    return messages;
  }

  private static List<String> bodies(String prefix) {
    List<String> bodies = new ArrayList<String>();
    for (String docId : DOC_IDS) {
      bodies.add(prefix + " " + docId);
    }
    return bodies;
  }

  @Test
  public void eachLoaderSendsTheServersBodyToUnity() throws Exception {
    start("token-1", new MockResponse().setBody("feed"));

    assertEquals(bodies("feed"), awaitPrefetch());
    // There is one recorded request per loader. Their order isn't checked; each must carry the
    // same path, token and headers.
    for (int i = 0; i < 3; i++) {
      RecordedRequest request = sServer.takeRequest();
      assertEquals("POST /graphql", request.getMethod() + " " + request.getRequestUrl().encodedPath());
      assertEquals("token-1", request.getRequestUrl().queryParameter("access_token"));
      assertEquals("application/json", request.getHeader("Accept"));
      assertEquals("identity", request.getHeader("Accept-Encoding"));
    }
  }

  @Test
  public void anHttpErrorSendsItsBodyToUnity() throws Exception {
    start("token-1", new MockResponse().setResponseCode(400).setBody("error"));

    // A 400 still reaches Unity, with the error body in the same form as a success.
    assertEquals(bodies("error"), awaitPrefetch());
  }

  @Test
  public void aFailedCallIsReportedOnceAndUnityIsStillTold() throws Exception {
    start("token-1", new MockResponse().setBody("unsent")
        .setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST));

    awaitPrefetch();
    // Three ErrorReporter entries means one per loader, and awaitPrefetch() having returned shows
    // Unity still got all three messages.
    assertEquals(3, ShadowLog.getLogsForTag("ErrorReporter").size());
  }

  @Test
  public void withoutATokenNothingIsFetched() throws Exception {
    start("", new MockResponse().setBody("feed"));

    // With an empty token no request arrives within 500 ms, and no output line carries the Unity
    // prefix.
    assertNull(sServer.takeRequest(500, TimeUnit.MILLISECONDS));
    assertTrue(mOutput.lines().stream().noneMatch(line -> line.startsWith(UNITY)));
  }
}
