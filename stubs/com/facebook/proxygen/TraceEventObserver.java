package com.facebook.proxygen;

/**
 * Stand-in for proxygen's TraceEventObserver (Liger, not served): an observer of a request's trace
 * events, of which the OkHttp hand-off sends none.
 */
public interface TraceEventObserver {
}
