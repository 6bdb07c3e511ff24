/*
 * Lets ExoPlayer read a URI through LigerHttpClient. open() sends one GET with the DataSpec's
 * headers, the user agent and a Range for the wanted bytes. It then checks the status and content
 * type, works out how many bytes to expect and skips any prefix that a 200 reply carries. read()
 * drains the body stream and counts bytesRemaining down, and close() drops the stream. Transfer
 * callbacks run in the order initializing, started, bytes transferred, ended, and ended is
 * reported only after started.
 */
package com.facebook.akira.videoplayer;

import android.net.Uri;

import com.facebook.akira.http.liger.LigerHttpClient;
import com.facebook.akira.http.liger.SyncHttpRequestAction;
import com.facebook.akira.http.protocol.Header;
import com.facebook.akira.http.protocol.HttpRequest;
import com.facebook.akira.http.protocol.HttpResponse;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.BaseDataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.HttpDataSource.HttpDataSourceException;
import com.google.android.exoplayer2.upstream.HttpDataSource.InvalidContentTypeException;
import com.google.android.exoplayer2.upstream.HttpDataSource.InvalidResponseCodeException;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.google.common.base.Predicate;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.internal.Util;

/**
 * An ExoPlayer DataSource over LigerHttpClient: a GET for the DataSpec's byte range, whose 200 or
 * 206 body is read as a stream until close().
 */
public class LigerDataSource extends BaseDataSource {
  private final String userAgent;
  private final Predicate<String> contentTypePredicate;
  private final LigerHttpClient ligerHttpClient;

  private DataSpec dataSpec;
  private HttpResponse response;
  private InputStream inputStream;
  /**
   * Bytes still to deliver, or C.LENGTH_UNSET when neither the DataSpec nor a Content-Length gives
   * a size; read() counts it down, and 0 means end of input.
   */
  private long bytesRemaining;
  /**
   * True from transferStarted until close(), so transferEnded is reported once for each started
   * transfer.
   */
  private boolean opened;

  /** A null predicate takes every content type; a null listener is not added. */
  public LigerDataSource(String userAgent, Predicate<String> contentTypePredicate,
      TransferListener listener, LigerHttpClient ligerHttpClient) {
    super(/* isNetwork= */ true);
    this.userAgent = userAgent;
    this.contentTypePredicate = contentTypePredicate;
    this.ligerHttpClient = ligerHttpClient;
    if (listener != null) {
      addTransferListener(listener);
    }
  }

  @Override
  public long open(DataSpec dataSpec) throws HttpDataSourceException {
    this.dataSpec = dataSpec;
    transferInitializing(dataSpec);
    HttpRequest.Builder builder = new HttpRequest.Builder().setUrl(dataSpec.uri.toString());
    // A copy, so the User-Agent, Range and Accept-Encoding added below replace any header of the
    // same name without touching the DataSpec's own map.
    Map<String, String> headers = new HashMap<String, String>(dataSpec.httpRequestHeaders);
    headers.put("User-Agent", userAgent);
    // Range is sent only when part of the resource is wanted: position 100 and length 50 give
    // bytes=100-149, position 100 with unset length gives bytes=100-, and position 0 with unset
    // length sends no Range.
    if (dataSpec.position != 0 || dataSpec.length != C.LENGTH_UNSET) {
      headers.put("Range", "bytes=" + dataSpec.position + "-"
          + (dataSpec.length == C.LENGTH_UNSET ? "" : dataSpec.position + dataSpec.length - 1));
    }
    // Without the gzip flag the server is asked for the identity encoding, so the body bytes are
    // the resource's own and line up with the requested range and length.
    if (!dataSpec.isFlagSet(DataSpec.FLAG_ALLOW_GZIP)) {
      headers.put("Accept-Encoding", "identity");
    }
    for (Map.Entry<String, String> header : headers.entrySet()) {
      builder.addHeader(header.getKey(), header.getValue());
    }
    try {
      response = ligerHttpClient.perform(new SyncHttpRequestAction(builder.build()));
    } catch (IOException e) {
      throw new HttpDataSourceException("Unable to connect to " + dataSpec.uri, e, dataSpec,
          HttpDataSourceException.TYPE_OPEN);
    }
    inputStream = response.getBody().getByteStream();
    int responseCode = response.getStatusCode();
    if (responseCode < 200 || responseCode > 299) {
      // Headers are read before closeQuietly() because it drops the response, after which
      // getResponseHeaders() returns an empty map.
      Map<String, List<String>> responseHeaders = getResponseHeaders();
      closeQuietly();
      throw new InvalidResponseCodeException(responseCode, responseHeaders, dataSpec);
    }
    Header contentType = response.getHeader("Content-Type");
    if (contentTypePredicate != null
        && !contentTypePredicate.apply(contentType == null ? null : contentType.value)) {
      closeQuietly();
      throw new InvalidContentTypeException(contentType == null ? null : contentType.value,
          dataSpec);
    }
    // A server that ignores the range answers 200 with the whole resource.
    long bytesToSkip = responseCode == 200 ? dataSpec.position : 0;
    Header contentLength = response.getHeader("Content-Length");
    // A requested length wins; otherwise Content-Length less the skipped prefix is used, so a 200
    // with Content-Length 1000 for position 300 leaves 700, while a 206 already covers only the
    // range.
    if (dataSpec.length != C.LENGTH_UNSET) {
      bytesRemaining = dataSpec.length;
    } else if (contentLength != null) {
      bytesRemaining = Long.parseLong(contentLength.value) - bytesToSkip;
    } else {
      bytesRemaining = C.LENGTH_UNSET;
    }
    // opened is set before the skip, so if skipping fails the caller's close() still reports
    // transferEnded.
    opened = true;
    transferStarted(dataSpec);
    try {
      while (bytesToSkip > 0) {
        long skipped = inputStream.skip(bytesToSkip);
        // A skip that makes no progress would loop for ever, so it fails the open instead.
        if (skipped <= 0) {
          throw new IOException("Unable to skip to " + dataSpec.position);
        }
        bytesToSkip -= skipped;
      }
    } catch (IOException e) {
      throw new HttpDataSourceException(e, dataSpec, HttpDataSourceException.TYPE_OPEN);
    }
    return bytesRemaining;
  }

  @Override
  public int read(byte[] buffer, int offset, int readLength) throws HttpDataSourceException {
    // A zero-length request returns 0 even when the input has already ended.
    if (readLength == 0) {
      return 0;
    }
    if (bytesRemaining == 0) {
      return C.RESULT_END_OF_INPUT;
    }
    // A read never goes past the known remaining count; the cast cannot overflow because the
    // minimum is at most readLength.
    int toRead = bytesRemaining == C.LENGTH_UNSET
        ? readLength : (int) Math.min(readLength, bytesRemaining);
    int read;
    try {
      read = inputStream.read(buffer, offset, toRead);
    } catch (IOException e) {
      throw new HttpDataSourceException(e, dataSpec, HttpDataSourceException.TYPE_READ);
    }
    // End of stream is normal only when the size was unknown; with bytes still expected it is
    // reported as an error.
    if (read == -1) {
      if (bytesRemaining != C.LENGTH_UNSET) {
        throw new HttpDataSourceException("Stream ended early", dataSpec,
            HttpDataSourceException.TYPE_READ);
      }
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
    return dataSpec == null ? null : dataSpec.uri;
  }

  @Override
  public void close() {
    // The stream is closed even when open() failed before transferStarted; only a started transfer
    // reports its end.
    closeQuietly();
    if (opened) {
      opened = false;
      transferEnded();
    }
  }

  private void closeQuietly() {
    Util.closeQuietly(inputStream);
    inputStream = null;
    response = null;
  }

  @Override
  public Map<String, List<String>> getResponseHeaders() {
    // Repeated header names are gathered into one list in the order the response gives them; with
    // no response the map is empty.
    Map<String, List<String>> headers = new HashMap<String, List<String>>();
    if (response != null) {
      for (Header header : response.getAllHeaders()) {
        if (!headers.containsKey(header.name)) {
          headers.put(header.name, new ArrayList<String>());
        }
        headers.get(header.name).add(header.value);
      }
    }
    return headers;
  }
}
