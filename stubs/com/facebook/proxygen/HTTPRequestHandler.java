package com.facebook.proxygen;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;

/**
 * Stand-in for proxygen's HTTPRequestHandler (Liger, not served): sends one request, body in one
 * piece, through the OkHttp client that HTTPClient.make joined it to. The response comes to the
 * response handler on OkHttp's thread, its body stays in the NativeReadBuffer.
 */
public class HTTPRequestHandler {
  private OkHttpClient mClient;
  private HTTPResponseHandler mResponseHandler;
  private NativeReadBuffer mReadBuffer;
  private Call mCall;

  void bind(OkHttpClient client, HTTPResponseHandler responseHandler, NativeReadBuffer readBuffer) {
    mClient = client;
    mResponseHandler = responseHandler;
    mReadBuffer = readBuffer;
  }

  public void executeWithDefragmentation(HttpUriRequest request) throws IOException {
    Request.Builder builder = new Request.Builder().url(request.getURI().toString());
    for (Header header : request.getAllHeaders()) {
      builder.addHeader(header.getName(), header.getValue());
    }
    RequestBody body = null;
    if (request instanceof HttpEntityEnclosingRequest) {
      HttpEntity entity = ((HttpEntityEnclosingRequest) request).getEntity();
      body = RequestBody.create(null, entity == null ? new byte[0] : EntityUtils.toByteArray(entity));
    }
    builder.method(request.getMethod(), body);
    synchronized (this) {
      mCall = mClient.newCall(builder.build());
    }
    mCall.enqueue(new Callback() {
      @Override
      public void onFailure(Call call, IOException e) {
        mResponseHandler.onError(e);
      }

      @Override
      public void onResponse(Call call, Response response) {
        mReadBuffer.setInputStream(response.body().byteStream());
        Header[] headers = new Header[response.headers().size()];
        for (int i = 0; i < headers.length; i++) {
          headers[i] = new BasicHeader(response.headers().name(i), response.headers().value(i));
        }
        mResponseHandler.onResponse(response.code(), response.message(), headers);
      }
    });
  }

  public synchronized void cancel() {
    if (mCall != null) {
      mCall.cancel();
    }
  }
}
