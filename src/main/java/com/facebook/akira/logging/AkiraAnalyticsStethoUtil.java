/*
 * Lets timing marks appear in Stetho's network inspector by reporting each mark as a request and a
 * response whose id, URL and method are all the event name. markStart sends the request. markStop
 * must later be called with the same name, because its response and read-finished notice are
 * matched to the request by that id. When the reporter is disabled, both calls do nothing.
 */
package com.facebook.akira.logging;

import com.facebook.stetho.inspector.network.NetworkEventReporter;
import com.facebook.stetho.inspector.network.NetworkEventReporterImpl;

import java.io.IOException;

/**
 * Reports start and stop marks to Stetho's network inspector as fake requests.
 */
public class AkiraAnalyticsStethoUtil {
  /**
   * Fetched once at class load. isEnabled is checked on every call, so each mark follows the
   * reporter's current state.
   */
  private static final NetworkEventReporter mEventReporter = NetworkEventReporterImpl.get();

  public static final void markStart(final String eventName) {
    if (mEventReporter.isEnabled()) {
      mEventReporter.requestWillBeSent(new MarkStartRequest(eventName));
    }
  }

  public static final void markStop(final String eventName) {
    if (mEventReporter.isEnabled()) {
      // Both calls pass the event name as the request id, so they close the request that markStart
      // opened under the same name.
      mEventReporter.responseHeadersReceived(new MarkStopResponse(eventName));

      // Mark the response as finished
      mEventReporter.responseReadFinished(eventName);
    }
  }

  /**
   * A request with no headers and an empty body, identified everywhere by the event name.
   */
  private static class MarkStartRequest implements NetworkEventReporter.InspectorRequest {

    private final String mEventName;

    public MarkStartRequest(final String eventName) {
      mEventName = eventName;
    }

    @Override
    public Integer friendlyNameExtra() {
      return null;
    }

    @Override
    public String id() {
      return mEventName;
    }

    @Override
    public String friendlyName() {
      return mEventName;
    }

    @Override
    public String url() {
      return mEventName;
    }

    @Override
    public String method() {
      return mEventName;
    }

    @Override
    public int headerCount() {
      return 0;
    }

    @Override
    public String headerName(final int index) {
      return null;
    }

    @Override
    public String headerValue(final int index) {
      return null;
    }

    @Override
    public String firstHeaderValue(final String name) {
      return null;
    }

    @Override
    public byte[] body() throws IOException {
      // An empty array, not null, gives the inspector a zero-length body.
      return new byte[0];
    }
  }

  /**
   * Reports every mark as a successful 200 response with no headers, no reason phrase, no
   * connection reuse and no disk-cache source.
   */
  private static class MarkStopResponse implements NetworkEventReporter.InspectorResponse {
    private final String mEventName;

    public MarkStopResponse(final String eventName) {
      mEventName = eventName;
    }

    @Override
    public String requestId() {
      // Must equal MarkStartRequest.id(), since both are the event name, so that this response
      // pairs with its request.
      return mEventName;
    }

    @Override
    public String url() {
      return mEventName;
    }

    @Override
    public int statusCode() {
      return 200;
    }

    @Override
    public String reasonPhrase() {
      return null;
    }

    @Override
    public int headerCount() {
      return 0;
    }

    @Override
    public String headerName(int index) {
      return null;
    }

    @Override
    public String headerValue(int index) {
      return null;
    }

    @Override
    public String firstHeaderValue(String name) {
      return null;
    }

    @Override
    public boolean connectionReused() {
      return false;
    }

    @Override
    public int connectionId() {
      return 0;
    }

    @Override
    public boolean fromDiskCache() {
      return false;
    }
  }

}
