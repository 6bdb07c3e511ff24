package com.facebook.stetho.inspector.network;

/**
 * Stand-in for Stetho's reporter (Stetho is not served): no inspector is ever attached, so it is
 * never enabled and reports nothing.
 */
public class NetworkEventReporterImpl implements NetworkEventReporter {
  private static final NetworkEventReporterImpl sInstance = new NetworkEventReporterImpl();

  public static NetworkEventReporter get() {
    return sInstance;
  }

  @Override
  public boolean isEnabled() {
    return false;
  }

  @Override
  public void requestWillBeSent(InspectorRequest request) {
  }

  @Override
  public void responseHeadersReceived(InspectorResponse response) {
  }

  @Override
  public void responseReadFinished(String requestId) {
  }
}
