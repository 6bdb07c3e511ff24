package com.facebook.proxygen;

/**
 * Stand-in for proxygen's RequestStatsObserver (Liger, not served): observes a request's trace
 * events, of which the OkHttp hand-off sends none.
 */
public class RequestStatsObserver implements TraceEventObserver {
}
