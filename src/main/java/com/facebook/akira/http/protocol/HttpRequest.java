/*
 * Holds a request as final fields, made directly or through the Builder, which defaults to GET and
 * collects headers in order. The constructor parses the URL and copies the header list. Because of
 * that copy, later Builder calls leave an already built request unchanged.
 */
package com.facebook.akira.http.protocol;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * An HTTP request: URI, method, headers and an optional body.
 */
public class HttpRequest {
  public final URI uri;
  public final HttpMethod method;
  public final RequestBody body;
  private final List<Header> headers;

  public HttpRequest(String url, HttpMethod method, RequestBody body, List<Header> headers) {
    // A malformed URL fails here with IllegalArgumentException, not when the request is sent.
    this.uri = URI.create(url);
    this.method = method;
    this.body = body;
    this.headers = new ArrayList<Header>(headers);
  }

  public List<Header> getHeaders() {
    return headers;
  }

  public boolean containsHeader(String name) {
    // The lookup ignores case, so containsHeader("content-type") finds a "Content-Type" header.
    return Header.find(headers, name) != null;
  }

  public static class Builder {
    private String url;
    private HttpMethod method = HttpMethod.GET;
    private RequestBody body;
    private final List<Header> headers = new ArrayList<Header>();

    public Builder setUrl(String url) {
      this.url = url;
      return this;
    }

    public Builder setMethod(HttpMethod method) {
      this.method = method;
      return this;
    }

    public Builder setBody(RequestBody body) {
      this.body = body;
      return this;
    }

    public Builder addHeader(String name, String value) {
      headers.add(new Header(name, value));
      return this;
    }

    public HttpRequest build() {
      return new HttpRequest(url, method, body, headers);
    }
  }
}
