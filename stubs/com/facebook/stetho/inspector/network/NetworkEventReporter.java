/*
 * Declares four of Stetho's reporter methods; the real interface also has httpExchangeFailed,
 * dataReceived and others.
 */
package com.facebook.stetho.inspector.network;

import java.io.IOException;

/**
 * Stand-in for Stetho's network inspector reporter (Stetho is not served): the members the app
 * calls and implements.
 */
public interface NetworkEventReporter {
  boolean isEnabled();

  void requestWillBeSent(InspectorRequest request);

  void responseHeadersReceived(InspectorResponse response);

  void responseReadFinished(String requestId);

  interface InspectorHeaders {
    int headerCount();

    String headerName(int index);

    String headerValue(int index);

    String firstHeaderValue(String name);
  }

  interface InspectorRequest extends InspectorHeaders {
    Integer friendlyNameExtra();

    String id();

    String friendlyName();

    String url();

    String method();

    byte[] body() throws IOException;
  }

  interface InspectorResponse extends InspectorHeaders {
    String requestId();

    String url();

    int statusCode();

    String reasonPhrase();

    boolean connectionReused();

    int connectionId();

    boolean fromDiskCache();
  }
}
