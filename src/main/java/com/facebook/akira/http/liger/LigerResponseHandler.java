/*
 * Bridges proxygen's callbacks to a blocking caller. onResponse or onError records the outcome and
 * opens a one-shot latch. getResponse waits on that latch, then throws the error wrapped with the
 * host or returns the response. The latch also makes the fields written on the proxygen thread
 * visible to the waiting thread. Header values are kept twice: as an ordered list for HttpResponse
 * and in a map keyed by name.
 */
package com.facebook.akira.http.liger;

import com.facebook.akira.http.protocol.Header;
import com.facebook.akira.http.protocol.HttpRequest;
import com.facebook.akira.http.protocol.HttpResponse;
import com.facebook.akira.http.protocol.ResponseBody;
import com.facebook.proxygen.HTTPResponseHandler;
import com.facebook.proxygen.NativeReadBuffer;
import com.facebook.proxygen.RequestStatsObserver;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * Receives one request's response from proxygen, on its own thread. getResponse() waits for the
 * status and headers; the body is then read from the request's NativeReadBuffer.
 */
public class LigerResponseHandler implements HTTPResponseHandler {
  private final String mHost;
  private final HttpRequest mRequest;
  private final NativeReadBuffer mReadBuffer;
  /**
   * A count of one lets whichever callback runs first release getResponse; a later countDown has
   * no effect.
   */
  private final CountDownLatch mDone = new CountDownLatch(1);
  private final Map<String, List<String>> mHeaderMap = new HashMap<String, List<String>>();
  private HttpResponse mResponse;
  private IOException mError;

  public LigerResponseHandler(String host, HttpRequest request, NativeReadBuffer readBuffer,
      RequestStatsObserver requestStatsObserver) {
    mHost = host;
    mRequest = request;
    mReadBuffer = readBuffer;
  }

  @Override
  public void onResponse(int statusCode, String reasonPhrase, org.apache.http.Header[] headers) {
    List<Header> headerList = new ArrayList<Header>();
    for (org.apache.http.Header header : headers) {
      headerList.add(new Header(header.getName(), header.getValue()));
      // Keys are names as sent, so names that differ only in case get separate entries. A repeated
      // header appends to one list in arrival order.
      List<String> values = mHeaderMap.get(header.getName());
      if (values == null) {
        values = new ArrayList<String>();
        mHeaderMap.put(header.getName(), values);
      }
      values.add(header.getValue());
    }
    mResponse = new HttpResponse(mRequest, statusCode, reasonPhrase, headerList);
    // The body is attached before the latch opens, so the response the caller gets already has it.
    mResponse.setBody(new ResponseBody(mReadBuffer.getInputStream()));
    mDone.countDown();
  }

  @Override
  public void onError(IOException error) {
    mError = error;
    mDone.countDown();
  }

  public HttpResponse getResponse() throws IOException {
    try {
      mDone.await();
    } catch (InterruptedException e) {
      // Interruption surfaces as an InterruptedIOException, so callers handle a single exception
      // type.
      throw new InterruptedIOException("Interrupted while waiting for " + mHost);
    }
    if (mError != null) {
      throw new IOException("Request to " + mHost + " failed", mError);
    }
    return mResponse;
  }

  /** The response's headers by name, as CookieHandler.put takes them. */
  public Map<String, List<String>> getHeaderMap() {
    return mHeaderMap;
  }
}
