/*
 * Adapts the base class's GET to OkHttp. It builds the request from the URI and the header map,
 * runs the call on the calling thread with execute(), and wraps the status, Content-Type, body
 * length and body stream in a Response.
 */
package com.lorletix.vrmediaplayer;

import com.google.android.exoplayer.upstream.TransferListener;
import com.google.android.exoplayer.util.Predicate;

import java.io.IOException;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * An HttpDataSource over OkHttp.
 */
public class OkHttpDataSource extends HttpClientDataSource {

  private final OkHttpClient client;

  public OkHttpDataSource(String userAgent, Predicate<String> contentTypePredicate,
      TransferListener listener, OkHttpClient client) {
    super(userAgent, contentTypePredicate, listener);
    this.client = client;
  }

  @Override
  Response get(String uri, Map<String, String> headers) throws IOException {
    Request.Builder request = new Request.Builder().url(uri);
    for (Map.Entry<String, String> header : headers.entrySet()) {
      // header() replaces any earlier value of the same name instead of adding a second one.
      request.header(header.getKey(), header.getValue());
    }
    okhttp3.Response response = client.newCall(request.build()).execute();
    return new Response(response.code(), response.header("Content-Type"),
        response.body().contentLength(), response.body().byteStream());
  }
}
