package com.facebook.proxygen;

/**
 * Stand-in for proxygen's JniHandler (Liger, not served): joins a request's handler to the handler
 * of its response.
 */
public class JniHandler {
  final HTTPRequestHandler requestHandler;
  final HTTPResponseHandler responseHandler;

  public JniHandler(HTTPRequestHandler requestHandler, HTTPResponseHandler responseHandler) {
    this.requestHandler = requestHandler;
    this.responseHandler = responseHandler;
  }
}
