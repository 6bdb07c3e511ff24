package com.facebook.akira.http.protocol;

import java.util.List;

/**
 * The status and headers of an HTTP response, and its body once one is attached.
 */
public class HttpResponse {
  private final int statusCode;
  private final List<Header> headers;
  private ResponseBody body;

  /** The request and the reason phrase are not kept: nothing reads them. */
  public HttpResponse(HttpRequest request, int statusCode, String reasonPhrase,
      List<Header> headers) {
    this.statusCode = statusCode;
    this.headers = headers;
  }

  public int getStatusCode() {
    return statusCode;
  }

  public List<Header> getAllHeaders() {
    return headers;
  }

  public Header getHeader(String name) {
    return Header.find(headers, name);
  }

  public ResponseBody getBody() {
    return body;
  }

  public void setBody(ResponseBody body) {
    this.body = body;
  }
}
