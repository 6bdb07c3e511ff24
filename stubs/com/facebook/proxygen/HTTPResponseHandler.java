package com.facebook.proxygen;

import java.io.IOException;

import org.apache.http.Header;

/**
 * Stand-in for the response side of proxygen's JniHandler (Liger, not served): told the status and
 * headers of a response, whose body is in the request's NativeReadBuffer, or the error that ended
 * the request.
 */
public interface HTTPResponseHandler {
  void onResponse(int statusCode, String reasonPhrase, Header[] headers);

  void onError(IOException error);
}
