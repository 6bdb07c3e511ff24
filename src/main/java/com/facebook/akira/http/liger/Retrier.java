package com.facebook.akira.http.liger;

import com.facebook.akira.http.protocol.HttpResponse;

import java.io.IOException;
import java.net.SocketTimeoutException;

/**
 * Sends a request through LigerHttpClient.singlePerform, and again after each failed attempt, up
 * to maxRetry more times. An aborted request is not sent again; a timed out one only when
 * retryOnTimeout is set.
 */
class Retrier {
  private final int mMaxRetry;
  private final boolean mRetryOnTimeout;

  Retrier(int maxRetry, boolean retryOnTimeout) {
    mMaxRetry = maxRetry;
    mRetryOnTimeout = retryOnTimeout;
  }

  HttpResponse perform(LigerHttpClient client, SyncHttpRequestAction requestAction)
      throws IOException {
    for (int attempt = 0; ; attempt++) {
      try {
        return client.singlePerform(requestAction);
      } catch (IOException e) {
        if (attempt >= mMaxRetry || requestAction.isAborted()
            || (e instanceof SocketTimeoutException && !mRetryOnTimeout)) {
          throw e;
        }
      }
    }
  }
}
