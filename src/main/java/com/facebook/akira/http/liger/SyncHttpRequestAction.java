package com.facebook.akira.http.liger;

import com.facebook.akira.http.protocol.HttpRequest;

/**
 * A request for LigerHttpClient.perform, which can be aborted from another thread while it runs.
 * Each attempt sets the trigger that aborts it; the last one set is the one abort() pulls.
 */
public class SyncHttpRequestAction {
  public interface RequestAbortTrigger {
    void abortRequest();
  }

  public final HttpRequest httpRequest;
  private RequestAbortTrigger mAbortTrigger;
  private boolean mAborted;

  public SyncHttpRequestAction(HttpRequest httpRequest) {
    this.httpRequest = httpRequest;
  }

  public synchronized void setAbortTrigger(RequestAbortTrigger abortTrigger) {
    mAbortTrigger = abortTrigger;
  }

  public synchronized void abort() {
    mAborted = true;
    if (mAbortTrigger != null) {
      mAbortTrigger.abortRequest();
    }
  }

  synchronized boolean isAborted() {
    return mAborted;
  }
}
