package com.facebook.akira.http.liger;

import android.content.Context;
import android.os.Process;
import android.util.Log;

import com.facebook.akira.http.protocol.Header;
import com.facebook.akira.http.protocol.HttpMethod;
import com.facebook.akira.http.protocol.HttpRequest;
import com.facebook.akira.http.protocol.HttpResponse;
import com.facebook.proxygen.HTTPClient;
import com.facebook.proxygen.HTTPRequestHandler;
import com.facebook.proxygen.HTTPThread;
import com.facebook.proxygen.JniHandler;
import com.facebook.proxygen.NativeReadBuffer;
import com.facebook.proxygen.PersistentSSLCacheSettings;
import com.facebook.proxygen.RequestStatsObserver;
import com.facebook.proxygen.TraceEventContext;
import com.facebook.proxygen.TraceEventObserver;
import com.facebook.proxygen.ZeroProtocolSettings;
import com.facebook.proxygen.utils.LigerInitializationException;
import com.facebook.soloader.SoLoader;

import java.io.File;
import java.io.IOException;
import java.net.CookieHandler;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HTTP;

/**
 * An HTTP client that sends requests through the native proxygen (Liger) stack.
 *
 * Send HTTP requests using {@link #perform}, which blocks until the call has completed
 * and follows redirects. The client keeps a long-lived event base thread until it is shut down.
 */
public class LigerHttpClient {

  private static final String TAG = "LigerHttpClient";

  /**
   * Up to 10 redirects are followed. A redirect response that arrives after that raises
   * IOException.
   */
  private static final int REDIRECT_LIMIT = 10;
  private static final String LOCATION_HEADER_NAME = "Location";

  static {
    // Both libraries are loaded when the class is initialized, before any proxygen object is
    // built.
    SoLoader.loadLibrary("fb");
    SoLoader.loadLibrary("xliger");
  }

  private String mUserAgent;

  private Thread mEventBaseThread;

  private HTTPThread mHttpThread;
  private HTTPClient mHttpClient;

  private final Retrier mRetrier;

  /**
   * This Java priority is applied before start(). ThreadPriorityRunnable then sets the Android
   * priority on the thread itself.
   */
  private static final int LEGACY_EVENT_BASE_THREAD_PRIORITY = 5;

  private boolean mZeroEnabled;
  private boolean mZeroRetryEnabled;
  private boolean mShutDown;

  private String mBypassProxyDomains;
  private String mProxyAddress;
  private int mProxyPort;
  private String mSecureProxyAddress;
  private int mSecureProxyPort;

  /**
   * The LigerHttpClient is the central class for sending requests to the native proxygen stack.
   *
   * @param context      The context object used for accessing persistent storage
   * @param userAgent    User agent string to add to all HTTP requests that don't already have one
   * @param maxRetry     maximum number of retry to be made on a failing connection
   * @param zeroEnabled  Indicates whether zero (FbZero-FbTls protocols) is enabled
   * @throws LigerInitializationException on any exception during initialization
   */
  public LigerHttpClient(
      final Context context,
      final String userAgent,
      final int maxRetry,
      final boolean zeroEnabled,
      final boolean zeroRetryEnabled,
      final boolean useLiteHTTP,
      final int flowControlInitWindow)
          throws LigerInitializationException {
    Log.d(TAG, "Initializing LigerHttpClient!");

    mHttpThread = new HTTPThread();
    mShutDown = false;

    mRetrier = new Retrier(maxRetry, false);

    this.mUserAgent = userAgent;

    initLigerNative(
        context,
        zeroEnabled,
        zeroRetryEnabled,
        useLiteHTTP,
        flowControlInitWindow);
  }

  /**
   * Synchronized, and refused after shutdown. Any Throwable during setup is rethrown wrapped in
   * LigerInitializationException.
   */
  private synchronized void initLigerNative(
      final Context context,
      final boolean zeroEnabled,
      final boolean zeroRetryEnabled,
      final boolean useLiteHTTP,
      final int flowControlInitWindow) throws LigerInitializationException {

    if (mShutDown) {
      throw new LigerInitializationException("Cannot initialize Liger after shutdown!");
    }

    try {

      mEventBaseThread = new Thread(
          new ThreadPriorityRunnable(
              mHttpThread,
              useLiteHTTP));
      mEventBaseThread.setPriority(LEGACY_EVENT_BASE_THREAD_PRIORITY);
      mEventBaseThread.start();
      // wait till the inner thread is ready
      mHttpThread.waitForInitialization();

      // Both fields must be set before getZeroProtocolSettings() runs, since it reads
      // mZeroRetryEnabled. convertRequest() reads mZeroEnabled later.
      mZeroEnabled = zeroEnabled;
      mZeroRetryEnabled = zeroRetryEnabled;

      // The event base exists only once the event base thread has finished initializing, so this
      // has to follow the wait above.
      mHttpClient = new HTTPClient(mHttpThread.getEventBase())
          .setPersistentDNSCacheSettings(getPersistentDNSCacheSettings(context))
          .setPersistentSSLCacheSettings(getPersistentSSLCacheSettings(context))
          .setDNSCacheEnabled(true)
          .setUseZRRedirectFilter(false)
          .setAllowZstd(true);

      // flow control is only enabled when a positive window size is given
      if (flowControlInitWindow > 0) {
        mHttpClient.setFlowControl(true, flowControlInitWindow, false);
      }

      mHttpClient.setZeroProtocolSettings(
          getZeroProtocolSettings(
                  context,
                  mZeroEnabled)
      );

      // Called after every setting is applied, so init sees the full configuration.
      mHttpClient.init();

    } catch (Throwable e) {
      throw new LigerInitializationException(e);
    }
  }

  private ZeroProtocolSettings getZeroProtocolSettings(Context context, boolean zeroEnabled) {
    ZeroProtocolSettings.Builder builder = new ZeroProtocolSettings.Builder()
        .setEnabled(zeroEnabled)
        .setEnforceExpiration(false)
        .setZeroRttEnabled(true)
        .setRetryEnabled(mZeroRetryEnabled)
        .setTlsFallback(3)
        .setPersistentCacheEnabled(true)
        .setPersistentCacheSettings(getZeroCacheSettings(context));
    return builder.build();
  }

  /**
   * The zero, DNS and TLS stores each use their own file under the cache dir, so their names must
   * stay distinct. They share a sync interval of 150 and differ in capacity: 30, 200 and 50.
   */
  private PersistentSSLCacheSettings getZeroCacheSettings(Context context) {
    File cacheFile = new File(context.getCacheDir(), "fbzeroscfg.store");
    return new PersistentSSLCacheSettings
        .Builder(cacheFile.toString())
        .capacity(30)
        .syncInterval(150)
        .build();
  }

  private PersistentSSLCacheSettings getPersistentDNSCacheSettings(Context context) {
    File dnsCacheFile = new File(context.getCacheDir(), "fbdns.store");
    return new PersistentSSLCacheSettings.Builder(dnsCacheFile.toString())
        .capacity(200)
        .syncInterval(150)
        .build();
  }

  private PersistentSSLCacheSettings getPersistentSSLCacheSettings(Context context) {
    File sslCacheFile = new File(context.getCacheDir(),
        "fbtlsx.store");
    PersistentSSLCacheSettings persistentSSLCacheSettings
        = new PersistentSSLCacheSettings.Builder(sslCacheFile.toString())
        .capacity(50)
        .syncInterval(150)
        .enableCrossDomainTickets(true)
        .build();
    return persistentSSLCacheSettings;
  }

  /**
   * Only 301, 302 and 303 are followed. Every other status, including 307 and 308, is returned as
   * the final response.
   */
  private boolean needRedirect(HttpResponse response) {
    switch (response.getStatusCode()) {
      case 301: /* Moved permanently */
      case 302: /* Found */
      case 303: /* See other */
        return true;
    }

    return false;
  }

  public HttpRequest makeRedirectRequest(HttpResponse response, HttpRequest request)
      throws IOException {

    if (mShutDown) {
      throw new IOException("Liger client has shutdown!");
    }

    Header locationHeader = response.getHeader(LOCATION_HEADER_NAME);
    String locationValue = "";

    if (locationHeader != null) {
      locationValue = locationHeader.value;
    } else {
      throw new IOException("Redirect required, but Location header missing from response");
    }

    URI newURI;
    try {
      newURI = URI.create(locationValue);
    } catch (IllegalArgumentException iae) {
      throw new IOException("Invalid redirect URI: " + locationValue);
    }
    if (!newURI.isAbsolute()) {
      newURI = request.uri.resolve(newURI);
    }

    // The redirect response is discarded, so its body is closed here. This assumes the response
    // has a body.
    response.getBody().close();

    // A 303 (See Other) is followed with a GET without the body. On 301 and 302, method, body and
    // headers are reused unchanged, so a redirected POST is resent as POST with the same body.
    // That body has to be readable more than once.
    if (response.getStatusCode() == 303) {
      return new HttpRequest(newURI.toString(), HttpMethod.GET, null, request.getHeaders());
    }
    return new HttpRequest(newURI.toString(), request.method, request.body, request.getHeaders());
  }

  private HttpResponse performWithRedirect(SyncHttpRequestAction requestAction) throws IOException {
    HttpResponse response = mRetrier.perform(this, requestAction);
    HttpRequest request = requestAction.httpRequest;
    int redirectCount = 0;
    // The post-increment runs only while a redirect is needed, so redirectCount counts the
    // redirects actually followed. Each redirect is made from the request that it answered.
    while (needRedirect(response) && redirectCount++ < REDIRECT_LIMIT) {
      request = makeRedirectRequest(response, request);

      final SyncHttpRequestAction redirectRequestAction = new SyncHttpRequestAction(request);
      // Aborting the caller's action now cancels whichever redirect is in flight.
      requestAction.setAbortTrigger(new SyncHttpRequestAction.RequestAbortTrigger() {
        @Override
        public void abortRequest() {
          redirectRequestAction.abort();
        }
      });

      response = mRetrier.perform(this, redirectRequestAction);
    }

    if (needRedirect(response)) {
      response.getBody().close();
      throw new IOException("Reached redirect limit = " + REDIRECT_LIMIT);
    }

    return response;
  }

  public synchronized HTTPClient getHTTPClient() {
    return mHttpClient;
  }

  // visible for testing
  protected HttpResponse singlePerform(SyncHttpRequestAction requestAction)
      throws IOException {

    HttpRequest request = requestAction.httpRequest;

    String host = request.uri.getHost();

    final NativeReadBuffer nativeReadBuffer = new NativeReadBuffer();
    nativeReadBuffer.init();

    RequestStatsObserver requestStatsObs = new RequestStatsObserver();

    // Create a trace event context and an observer to listen to events that happen per request.
    final TraceEventContext traceEventContext = new TraceEventContext(
        new TraceEventObserver[] { requestStatsObs }
    );

    // The response handler for this request that will be used to construct the response object
    final LigerResponseHandler responseHandler =
        new LigerResponseHandler(host, request, nativeReadBuffer, requestStatsObs);

    final HTTPRequestHandler requestHandler = new HTTPRequestHandler();

    final JniHandler requestHandlerWrapper = new JniHandler(requestHandler, responseHandler);

    try {
      mHttpClient.make(requestHandlerWrapper, nativeReadBuffer, traceEventContext);

      // Extra headers go into a copy of the list, so the request's own header list is left
      // unchanged.
      ArrayList<Header> finalHeaders = new ArrayList<Header>(request.getHeaders());

      // Add the client's User-Agent if the request doesn't set one.
      if (!request.containsHeader(HTTP.USER_AGENT)) {
        final Header uaHeader = new Header(HTTP.USER_AGENT, mUserAgent);
        finalHeaders.add(uaHeader);
      }

      if (!request.containsHeader(HTTP.CONN_DIRECTIVE)) {
        final Header connectionDirective = new Header(HTTP.CONN_DIRECTIVE, HTTP.CONN_KEEP_ALIVE);
        finalHeaders.add(connectionDirective);
      }

      // A default CookieHandler has to be installed. getDefault() returns null when none is set.
      CookieHandler cookieManager = CookieHandler.getDefault();
      Map<String, List<String>> cookieHeaders = cookieManager.get(request.uri, new HashMap<String, List<String>>());

      for (Map.Entry<String, List<String>> header : cookieHeaders.entrySet()) {
        for (String value : header.getValue()) {
          Header cookieHeader = new Header(header.getKey(), value);
          finalHeaders.add(cookieHeader);
        }
      }

      // The trigger is set before sending, so an abort during the exchange cancels the native
      // request.
      requestAction.setAbortTrigger(new SyncHttpRequestAction.RequestAbortTrigger() {
        @Override
        public void abortRequest() {
          requestHandler.cancel();
        }
      });

      // Send the request
      requestHandler.executeWithDefragmentation(convertRequest(request, finalHeaders));

      HttpResponse response = responseHandler.getResponse();

      // Response headers are stored back so that Set-Cookie values apply to later requests.
      cookieManager.put(request.uri, responseHandler.getHeaderMap());

      return response;
    } catch (IOException e) {
      throw e;
    }
  }

  /**
   * The client is reconfigured only when a proxy property has changed. Locking on mHttpClient
   * serializes concurrent reconfigurations.
   */
  public void updateProxySettingsAndReinitHttpClient() throws IOException {

    if (mShutDown) {
      throw new IOException("Liger client has shutdown!");
    }

    synchronized (mHttpClient) {
      if (updateProxySettings()) {
        mHttpClient
            .setProxy(mProxyAddress, mProxyPort, "", "")
            .setSecureProxy(mSecureProxyAddress, mSecureProxyPort, "", "")
            .setBypassProxyDomains(mBypassProxyDomains)
            .reInitializeIfNeeded();
      }
    }
  }

  /**
   * Executes the given request, following redirects, and returns the resulting HTTP response object.
   * Blocks until the request has finished.
   *
   * @param httpRequest The request to execute
   *
   * @return HttpResponse the HTTP response of the request
   *
   * @throws IOException if any I/O error occurred during the request
   */
  public HttpResponse perform(
      final SyncHttpRequestAction httpRequest) throws IOException {
    // Proxy properties are read again on every call, so a changed system setting applies to the
    // next request.
    updateProxySettingsAndReinitHttpClient();
    return performWithRedirect(httpRequest);
  }

  private HttpUriRequest convertRequest(HttpRequest request, ArrayList<Header> headers)
      throws IOException {

    if (mShutDown) {
      throw new IOException("Liger client has shutdown!");
    }

    // Only body-less GETs qualify. Any other request is never marked replay safe.
    final boolean isZeroRequest = mZeroEnabled && request.method == HttpMethod.GET && request.body == null;

    HttpUriRequest httpUriRequest = null;
    switch (request.method) {
      case GET:
        httpUriRequest = new HttpGet(request.uri);
        break;
      case POST:
        httpUriRequest = new HttpPost(request.uri);
        break;
      case DELETE:
        httpUriRequest = new HttpDelete(request.uri);
        break;
      default:
        // Methods other than GET, POST and DELETE throw an unchecked exception, not IOException.
        throw new UnsupportedOperationException();
    }

    Header currentHeader;
    for (int i = 0; i < headers.size(); i++) {
      currentHeader = headers.get(i);
      httpUriRequest.addHeader(new BasicHeader(currentHeader.name, currentHeader.value));
    }

    if (isZeroRequest) {
      // Mark body-less GET requests as replay safe when zero is enabled.
      httpUriRequest.getParams().setBooleanParameter("replay_safe", true);
    }

    // Only POST may carry a body here. HttpGet and HttpDelete fail this cast.
    if (request.body != null) {
      ((HttpEntityEnclosingRequest) httpUriRequest).setEntity(
          new InputStreamEntity(request.body.openInputStream(), request.body.getContentLength()));

      httpUriRequest.addHeader(request.body.getContentType().name, request.body.getContentType().value);
      httpUriRequest.addHeader(HTTP.CONTENT_LEN, String.valueOf(request.body.getContentLength()));
    }

    return httpUriRequest;
  }

  /**
   * Returns true if any proxy setting changed. The http.* keys come first, then the generic
   * proxyHost and proxyPort, and https.* falls back to the plain values. A missing or non-numeric
   * port gives port 0 and address "". For example, http.proxyHost "p" with no http.proxyPort
   * clears the address, so the generic keys are tried next.
   */
  private boolean updateProxySettings() {
    boolean ret = false;

    String proxyAddress, secureProxyAddress, bypassProxyDomains;
    int proxyPort, secureProxyPort;

    // Get the bypass rule
    bypassProxyDomains = System.getProperty("http.nonProxyHosts");

    // Non-https proxy host and port
    proxyAddress = System.getProperty("http.proxyHost");
    try {
        proxyPort = Integer.parseInt(System.getProperty("http.proxyPort"));
    } catch (NumberFormatException e) {
        proxyPort = 0;
        proxyAddress = "";
    }

    // secure proxy host and port
    secureProxyAddress = System.getProperty("https.proxyHost");
    try {
        secureProxyPort = Integer.parseInt(System.getProperty("https.proxyPort"));
    } catch (NumberFormatException e) {
        secureProxyPort= 0;
        secureProxyAddress = "";
    }


    // If http keys aren't available, retrieve the generic keys
    if (proxyAddress == null || proxyAddress.equals("")) {
        proxyAddress = System.getProperty("proxyHost");

        try {
            proxyPort = Integer.parseInt(System.getProperty("proxyPort"));
        } catch (NumberFormatException e) {
            proxyPort = 0;
            proxyAddress = "";
        }
    }

    // Fill https host and port with the non-https proxy host and port if not set explicitly.
    if (secureProxyAddress == null || secureProxyAddress.equals("")) {
        secureProxyAddress = proxyAddress;
        secureProxyPort = proxyPort;
    }

    if (bypassProxyDomains != null && !bypassProxyDomains.equalsIgnoreCase(mBypassProxyDomains)) {
      ret = true;
      mBypassProxyDomains = bypassProxyDomains;
    }

    // A null address leaves the stored value as it was. Addresses compare without regard to case.
    if (proxyAddress != null && !proxyAddress.equalsIgnoreCase(mProxyAddress)) {
      ret = true;
      mProxyAddress = proxyAddress;
    }
    // regardless of the address, the proxy port can change
    ret = ret || mProxyPort != proxyPort;
    mProxyPort = proxyPort;

    if (secureProxyAddress != null && !secureProxyAddress.equalsIgnoreCase(mSecureProxyAddress)) {
      ret = true;
      mSecureProxyAddress = secureProxyAddress;
    }
    // regardless of the address, the proxy port can change
    ret = ret || mSecureProxyPort != secureProxyPort;
    mSecureProxyPort = secureProxyPort;

    return ret;
  }

  /**
   * Only the first call has any effect. The client is closed before its event base is terminated,
   * and later perform() calls throw IOException.
   */
  public void shutdown() {
    if (!mShutDown) {
      mShutDown = true;

      try {
        mHttpClient.close();

        // Terminate the event base after closing the client.
        mHttpThread.getEventBase().terminate();
      } catch (Throwable t) {
        Log.e(TAG, "Error shutting down : ", t);
      }
    }
  }

  /**
   * Makes sure the native client and thread are released if shutdown() was never called.
   */
  @Override
  protected void finalize() throws Throwable {
    try {
      shutdown();
    } catch (Throwable e) {
      Log.e(TAG, "Error finalizing : ", e);
    } finally {
      super.finalize();
    }
  }

    /**
     * Sets the Android priority from inside the event base thread, since Process.setThreadPriority
     * applies to the calling thread. It uses background priority for lite HTTP and the fixed value
     * 9 otherwise.
     */
    private class ThreadPriorityRunnable implements Runnable {
        private final Runnable mDelegate;
        private final boolean mBgThread;

        ThreadPriorityRunnable(Runnable delegate, boolean bgThread) {
            mDelegate = delegate;
            mBgThread = bgThread;
        }

        @Override
        public void run() {
            if (mBgThread) {
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            } else {
                Process.setThreadPriority(9);
            }
            mDelegate.run();
        }
    }
}
