/*
 * Exercises TigonHelper.perform against a fresh local server per test. It covers a retry after a
 * dropped attempt, a redirect carrying its cookie, HTTP errors returned as responses, an error
 * after repeated drops, a POST followed across a 303 and a 302, a proxy taken from system
 * properties, and a gzipped body from the sandbox host. setUp resets the startup preference reader
 * and the endpoint overrider before each test.
 */
package com.facebook.akira.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.facebook.akira.host.AkiraHost;
import com.facebook.akira.http.protocol.HttpMethod;
import com.facebook.akira.http.protocol.HttpRequest;
import com.facebook.akira.settings.AkiraStartupSharedPreferenceReader;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;
import okio.BufferedSink;
import okio.GzipSink;
import okio.Okio;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The native side's requests, through LigerHttpClient (no sandbox is set). */
@RunWith(RobolectricTestRunner.class)
public class TigonHelperTest {
  private final MockWebServer mServer = new MockWebServer();

  @Before
  public void setUp() throws Exception {
    AkiraStartupSharedPreferenceReader.reset();
    AkiraHttpEndpointOverrider.init();
    mServer.start();
  }

  @After
  public void tearDown() throws Exception {
    mServer.shutdown();
  }

  /**
   * Sends a request with the builder's defaults to the given path on graph.akira.test, at the
   * local server's port.
   */
  private TigonHelper.Response get(String path) {
    return TigonHelper.perform(
        new HttpRequest.Builder().setUrl("http://graph.akira.test:" + mServer.getPort() + path));
  }

  @Test
  public void retriesAFailedAttemptAndFollowsARedirectWithItsCookie() throws Exception {
    // The queue order drives the scenario: a dropped connection, then a 302 that sets a cookie,
    // then the final body.
    mServer.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST));
    mServer.enqueue(new MockResponse().setResponseCode(302)
        .setHeader("Location", "/next").setHeader("Set-Cookie", "session=42"));
    mServer.enqueue(new MockResponse().setBody("feed"));

    TigonHelper.Response response = get("/start");

    assertFalse(response.hasError());
    assertEquals(200, response.getStatusCode());
    assertEquals("feed", new String(response.getBody()));
    // Both the first and the retried attempt hit /start, so the drop was retried before the
    // redirect was followed.
    assertEquals("/start", mServer.takeRequest().getPath());
    RecordedRequest retried = mServer.takeRequest();
    assertEquals("/start", retried.getPath());
    // The retried attempt carries the app's user agent string.
    assertEquals(AkiraUserAgentHelper.GetUserAgentString(), retried.getHeader("User-Agent"));
    RecordedRequest redirected = mServer.takeRequest();
    assertEquals("/next", redirected.getPath());
    // The cookie set on the 302 is sent with the request to its Location.
    assertEquals("session=42", redirected.getHeader("Cookie"));
  }

  @Test
  public void anHttpErrorComesBackWithItsBodyAndEndlessFailuresAsAnError() throws Exception {
    mServer.enqueue(new MockResponse().setResponseCode(500).setBody("down"));
    TigonHelper.Response error = get("/a");
    // A 500 does not count as an error for hasError(); its status and body come back as they are.
    assertFalse(error.hasError());
    assertEquals(500, error.getStatusCode());
    assertEquals("down", new String(error.getBody()));

    // Four drops in a row end in hasError(), and "too late" is never served. The server thus
    // counts five requests: the earlier 500 plus four attempts at /b.
    for (int i = 0; i < 4; i++) {
      mServer.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST));
    }
    mServer.enqueue(new MockResponse().setBody("too late"));
    assertTrue(get("/b").hasError());
    assertEquals(5, mServer.getRequestCount());
  }

  @Test
  public void aPostCarriesItsBodyAndContentTypeAndIsSeenOtherWithGets() throws Exception {
    // The relative Location "2" resolves against "/seen/1" to "/seen/2".
    mServer.enqueue(new MockResponse().setResponseCode(303).setHeader("Location", "/seen/1"));
    mServer.enqueue(new MockResponse().setResponseCode(302).setHeader("Location", "2"));
    mServer.enqueue(new MockResponse().setResponseCode(204));

    TigonHelper.Response response = TigonHelper.perform(new HttpRequest.Builder()
        .setUrl("http://graph.akira.test:" + mServer.getPort() + "/events")
        .setMethod(HttpMethod.POST)
        .setBody(new TigonRequestBody("event 1".getBytes(), "text/plain")));

    assertEquals(204, response.getStatusCode());
    RecordedRequest request = mServer.takeRequest();
    assertEquals("POST", request.getMethod());
    assertEquals("text/plain", request.getHeader("Content-Type"));
    assertEquals("event 1", request.getBody().readUtf8());
    // A 303 is followed with a GET, and the redirect after it from the address it led to.
    assertEquals("GET /seen/1 0", line(mServer.takeRequest()));
    // The 302 after the 303 is followed from /seen/1 and stays a GET.
    assertEquals("GET /seen/2 0", line(mServer.takeRequest()));
  }

  private static String line(RecordedRequest request) {
    return request.getMethod() + " " + request.getPath() + " " + request.getBodySize();
  }

  @Test
  public void aProxyOfTheSystemPropertiesCarriesTheRequest() throws Exception {
    // The proxy properties are cleared in finally, so later tests in the process connect directly.
    System.setProperty("http.proxyHost", "localhost");
    System.setProperty("http.proxyPort", String.valueOf(mServer.getPort()));
    try {
      mServer.enqueue(new MockResponse().setBody("proxied"));
      TigonHelper.Response response =
          TigonHelper.perform(new HttpRequest.Builder().setUrl("http://elsewhere.akira.test/x"));
      assertEquals("proxied", new String(response.getBody()));
      // An absolute URL in the request line shows the request went to the proxy rather than to the
      // named host.
      assertEquals("GET http://elsewhere.akira.test/x HTTP/1.1",
          mServer.takeRequest().getRequestLine());
    } finally {
      System.clearProperty("http.proxyHost");
      System.clearProperty("http.proxyPort");
    }
  }

  @Test
  public void theSandboxPathReturnsTheBodyGunzipped() throws Exception {
    // A separate HTTPS server takes the sandbox role here. useSettings points the app at its port,
    // so the request to the graph host is served by it.
    MockWebServer sandbox = AkiraHost.httpsServer();
    sandbox.start();
    AkiraHost.useSettings(String.format(FeedPrefetchTest.SETTINGS, "token-1"),
        "akira.test:" + sandbox.getPort());
    Buffer gzipped = new Buffer();
    // Closing the sink through try-with-resources finishes the gzip stream before the buffer
    // becomes the body.
    try (BufferedSink sink = Okio.buffer(new GzipSink(gzipped))) {
      sink.writeUtf8("feed");
    }
    sandbox.enqueue(new MockResponse().setHeader("Content-Encoding", "gzip").setBody(gzipped));

    TigonHelper.Response response = TigonHelper.perform(new HttpRequest.Builder()
        .setUrl("https://graph.facebook.com/tigon").addHeader("Accept-Encoding", "gzip"));
    sandbox.shutdown();

    assertEquals("feed", new String(response.getBody()));
  }
}
