package com.facebook.proxygen;

/**
 * Stand-in for proxygen's TraceEventContext (Liger, not served): the observers of a request's
 * trace events, of which the OkHttp hand-off sends none.
 */
public class TraceEventContext {
  public TraceEventContext(TraceEventObserver[] observers) {
  }
}
