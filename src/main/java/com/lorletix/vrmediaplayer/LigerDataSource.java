/*
 * Adapts the base class's GET to the Liger client. The header map becomes a list of Header
 * objects, the request runs through the client as a synchronous action, and the reply's status,
 * Content-Type, Content-Length and body stream are packed into a Response.
 */
package com.lorletix.vrmediaplayer;

import com.facebook.akira.http.liger.LigerHttpClient;
import com.facebook.akira.http.liger.SyncHttpRequestAction;
import com.facebook.akira.http.protocol.Header;
import com.facebook.akira.http.protocol.HttpMethod;
import com.facebook.akira.http.protocol.HttpRequest;
import com.facebook.akira.http.protocol.HttpResponse;
import com.google.android.exoplayer.upstream.TransferListener;
import com.google.android.exoplayer.util.Predicate;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * An HttpDataSource over the Liger client, which follows redirects and retries.
 */
public class LigerDataSource extends HttpClientDataSource {

  private final LigerHttpClient client;

  public LigerDataSource(String userAgent, Predicate<String> contentTypePredicate,
      TransferListener listener, LigerHttpClient client) {
    super(userAgent, contentTypePredicate, listener);
    this.client = client;
  }

  @Override
  Response get(String uri, Map<String, String> headers) throws IOException {
    List<Header> requestHeaders = new ArrayList<Header>();
    // Each map entry becomes one Header, and map keys are unique, so each header name is sent at
    // most once.
    for (Map.Entry<String, String> header : headers.entrySet()) {
      requestHeaders.add(new Header(header.getKey(), header.getValue()));
    }
    HttpResponse response = client.perform(new SyncHttpRequestAction(
        new HttpRequest(uri, HttpMethod.GET, null, requestHeaders)));
    Header contentType = response.getHeader("Content-Type");
    Header contentLength = response.getHeader("Content-Length");
    // A missing Content-Type gives null and a missing Content-Length gives -1 for an unknown
    // length. A Content-Length that is not a number throws NumberFormatException out of get.
    return new Response(response.getStatusCode(), contentType == null ? null : contentType.value,
        contentLength == null ? -1 : Long.parseLong(contentLength.value),
        response.getBody().getByteStream());
  }
}
