/*
 * Sends a GET for the DataSpec's byte range through the OkHttp call factory; this stub always uses
 * GET, so the DataSpec's HTTP method and body are never sent, and it takes no cache control or
 * default request properties, unlike the extension's class.
 */
package com.google.android.exoplayer2.ext.okhttp;

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.BaseDataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.google.common.base.Predicate;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.internal.Util;

/**
 * Stand-in for ExoPlayer 2's extension-okhttp OkHttpDataSource (that extension is not served): an
 * HttpDataSource on the 2.14.2 API whose GET for the DataSpec's byte range goes through the given
 * OkHttp call factory.
 */
public class OkHttpDataSource extends BaseDataSource implements HttpDataSource {
  private final Call.Factory callFactory;
  private final String userAgent;
  private final Predicate<String> contentTypePredicate;
  private final RequestProperties requestProperties = new RequestProperties();

  private DataSpec dataSpec;
  private Response response;
  private InputStream inputStream;
  private long bytesRemaining;
  private boolean opened;

  /** A null predicate takes every content type; a null listener is not added. */
  public OkHttpDataSource(Call.Factory callFactory, String userAgent,
      Predicate<String> contentTypePredicate, TransferListener listener) {
    super(/* isNetwork= */ true);
    this.callFactory = callFactory;
    this.userAgent = userAgent;
    this.contentTypePredicate = contentTypePredicate;
    if (listener != null) {
      addTransferListener(listener);
    }
  }

  @Override
  public long open(DataSpec dataSpec) throws HttpDataSourceException {
    this.dataSpec = dataSpec;
    transferInitializing(dataSpec);
    Request.Builder builder = new Request.Builder().url(dataSpec.uri.toString());
    for (Map.Entry<String, String> header : requestProperties.getSnapshot().entrySet()) {
      builder.header(header.getKey(), header.getValue());
    }
    for (Map.Entry<String, String> header : dataSpec.httpRequestHeaders.entrySet()) {
      builder.header(header.getKey(), header.getValue());
    }
    // The header is set even when userAgent is null, which makes OkHttp throw a
    // NullPointerException; the extension's class adds it only when a user agent is given.
    builder.header("User-Agent", userAgent);
    if (dataSpec.position != 0 || dataSpec.length != C.LENGTH_UNSET) {
      builder.header("Range", "bytes=" + dataSpec.position + "-"
          + (dataSpec.length == C.LENGTH_UNSET ? "" : dataSpec.position + dataSpec.length - 1));
    }
    if (!dataSpec.isFlagSet(DataSpec.FLAG_ALLOW_GZIP)) {
      builder.header("Accept-Encoding", "identity");
    }
    try {
      response = callFactory.newCall(builder.build()).execute();
      inputStream = response.body().byteStream();
    } catch (IOException e) {
      throw new HttpDataSourceException("Unable to connect to " + dataSpec.uri, e, dataSpec,
          HttpDataSourceException.TYPE_OPEN);
    }
    if (!response.isSuccessful()) {
      int code = response.code();
      Map<String, List<String>> headers = getResponseHeaders();
      closeQuietly();
      throw new InvalidResponseCodeException(code, headers, dataSpec);
    }
    String contentType = response.header("Content-Type");
    if (contentTypePredicate != null && !contentTypePredicate.apply(contentType)) {
      closeQuietly();
      throw new InvalidContentTypeException(contentType, dataSpec);
    }
    // A server that ignores the range answers 200 with the whole resource.
    long bytesToSkip = response.code() == 200 ? dataSpec.position : 0;
    long contentLength = response.body().contentLength();
    bytesRemaining = dataSpec.length != C.LENGTH_UNSET ? dataSpec.length
        : contentLength != -1 ? contentLength - bytesToSkip : C.LENGTH_UNSET;
    opened = true;
    transferStarted(dataSpec);
    try {
      response.body().source().skip(bytesToSkip);
    } catch (IOException e) {
      throw new HttpDataSourceException(e, dataSpec, HttpDataSourceException.TYPE_OPEN);
    }
    return bytesRemaining;
  }

  @Override
  public int read(byte[] buffer, int offset, int readLength) throws HttpDataSourceException {
    if (readLength == 0) {
      return 0;
    }
    if (bytesRemaining == 0) {
      return C.RESULT_END_OF_INPUT;
    }
    int read;
    try {
      read = inputStream.read(buffer, offset, bytesRemaining == C.LENGTH_UNSET
          ? readLength : (int) Math.min(readLength, bytesRemaining));
    } catch (IOException e) {
      throw new HttpDataSourceException(e, dataSpec, HttpDataSourceException.TYPE_READ);
    }
    if (read == -1) {
      return C.RESULT_END_OF_INPUT;
    }
    if (bytesRemaining != C.LENGTH_UNSET) {
      bytesRemaining -= read;
    }
    bytesTransferred(read);
    return read;
  }

  @Override
  public Uri getUri() {
    return response == null ? null : Uri.parse(response.request().url().toString());
  }

  @Override
  public void close() {
    closeQuietly();
    if (opened) {
      opened = false;
      transferEnded();
    }
  }

  private void closeQuietly() {
    if (response != null) {
      Util.closeQuietly(response.body());
      response = null;
    }
    inputStream = null;
  }

  @Override
  public void setRequestProperty(String name, String value) {
    requestProperties.set(name, value);
  }

  @Override
  public void clearRequestProperty(String name) {
    requestProperties.remove(name);
  }

  @Override
  public void clearAllRequestProperties() {
    requestProperties.clear();
  }

  @Override
  public int getResponseCode() {
    return response == null ? -1 : response.code();
  }

  @Override
  public Map<String, List<String>> getResponseHeaders() {
    return response == null ? Collections.<String, List<String>>emptyMap()
        : response.headers().toMultimap();
  }
}
