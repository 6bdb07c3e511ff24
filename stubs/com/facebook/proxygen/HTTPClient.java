package com.facebook.proxygen;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;

import okhttp3.OkHttpClient;

/**
 * Stand-in for proxygen's HTTPClient (Liger, not served): each request is handed to OkHttp, with
 * OkHttp's own redirects and retries off (LigerHttpClient does those, and its cookies, itself) and
 * the proxies set here. proxygen's transport tuning (DNS, TLS and zero-protocol caches, flow
 * control, zstd) has no counterpart in OkHttp and is not kept.
 */
public class HTTPClient {
  private OkHttpClient mOkHttpClient;
  private String mProxyHost;
  private int mProxyPort;
  private String mSecureProxyHost;
  private int mSecureProxyPort;
  private String mBypassProxyDomains;

  public HTTPClient(EventBase eventBase) {
  }

  public HTTPClient setPersistentDNSCacheSettings(PersistentSSLCacheSettings settings) {
    return this;
  }

  public HTTPClient setPersistentSSLCacheSettings(PersistentSSLCacheSettings settings) {
    return this;
  }

  public HTTPClient setDNSCacheEnabled(boolean enabled) {
    return this;
  }

  public HTTPClient setUseZRRedirectFilter(boolean enabled) {
    return this;
  }

  public HTTPClient setAllowZstd(boolean allowed) {
    return this;
  }

  public HTTPClient setFlowControl(boolean enabled, int initialWindow, boolean autoUpdate) {
    return this;
  }

  public HTTPClient setZeroProtocolSettings(ZeroProtocolSettings settings) {
    return this;
  }

  public void init() {
    mOkHttpClient = new OkHttpClient.Builder()
        .followRedirects(false)
        .followSslRedirects(false)
        .retryOnConnectionFailure(false)
        .build();
    reInitializeIfNeeded();
  }

  public HTTPClient setProxy(String host, int port, String user, String password) {
    mProxyHost = host;
    mProxyPort = port;
    return this;
  }

  public HTTPClient setSecureProxy(String host, int port, String user, String password) {
    mSecureProxyHost = host;
    mSecureProxyPort = port;
    return this;
  }

  /** Host names separated by '|', each may start or end with '*', as in http.nonProxyHosts. */
  public HTTPClient setBypassProxyDomains(String domains) {
    mBypassProxyDomains = domains;
    return this;
  }

  /** Takes the proxy settings into use; the connections already made stay pooled. */
  public void reInitializeIfNeeded() {
    final Proxy proxy = proxy(mProxyHost, mProxyPort);
    final Proxy secureProxy = proxy(mSecureProxyHost, mSecureProxyPort);
    final String bypassDomains = mBypassProxyDomains == null ? "" : mBypassProxyDomains;
    mOkHttpClient = mOkHttpClient.newBuilder().proxySelector(new ProxySelector() {
      @Override
      public List<Proxy> select(URI uri) {
        String host = uri.getHost().toLowerCase();
        for (String domain : bypassDomains.toLowerCase().split("\\|")) {
          if (!domain.isEmpty() && (domain.startsWith("*") ? host.endsWith(domain.substring(1))
              : domain.endsWith("*") ? host.startsWith(domain.substring(0, domain.length() - 1))
              : host.equals(domain))) {
            return Collections.singletonList(Proxy.NO_PROXY);
          }
        }
        return Collections.singletonList("https".equals(uri.getScheme()) ? secureProxy : proxy);
      }

      @Override
      public void connectFailed(URI uri, SocketAddress address, IOException e) {
      }
    }).build();
  }

  private static Proxy proxy(String host, int port) {
    return host == null || host.isEmpty() || port <= 0 ? Proxy.NO_PROXY
        : new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved(host, port));
  }

  /** Joins the handler's request to this client and to the buffer its body will be read from. */
  public void make(JniHandler handler, NativeReadBuffer readBuffer, TraceEventContext context) {
    handler.requestHandler.bind(mOkHttpClient, handler.responseHandler, readBuffer);
  }

  public void close() {
    mOkHttpClient.connectionPool().evictAll();
  }
}
