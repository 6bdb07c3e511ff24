/*
 * Runs one HTTP GET per open() through the subclass's get() and then streams the body. open()
 * merges the stored request properties with the user agent and a Range, and brackets the request
 * with the meter's sent, answered or failed events. It rejects a non-2xx status or a refused
 * content type after closing the body, and skips the prefix of a 200 reply to a ranged request.
 * read() caps each read at the bytes left, and close() ends the transfer once for each opened
 * stream.
 */
package com.lorletix.vrmediaplayer;

import com.google.android.exoplayer.upstream.BandwidthMeter;
import com.google.android.exoplayer.upstream.DataSpec;
import com.google.android.exoplayer.upstream.HttpDataSource;
import com.google.android.exoplayer.upstream.TransferListener;
import com.google.android.exoplayer.util.Predicate;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * What OkHttpDataSource and LigerDataSource share: the request's headers and range, the checks of
 * the response, and the reports of the transfer to the listener. A BandwidthMeter listener also
 * hears when each request is sent and answered, for its response time estimate.
 */
abstract class HttpClientDataSource implements HttpDataSource {

  /** A response whose body is open. */
  static final class Response {
    final int status;
    final String contentType;
    final long contentLength;
    final InputStream body;

    Response(int status, String contentType, long contentLength, InputStream body) {
      this.status = status;
      this.contentType = contentType;
      this.contentLength = contentLength;
      this.body = body;
    }
  }

  private final String userAgent;
  private final Predicate<String> contentTypePredicate;
  private final TransferListener listener;
  /**
   * Guarded by its own lock; open() takes a copy, so a property set later applies from the next
   * open().
   */
  private final Map<String, String> requestProperties = new HashMap<String, String>();
  private String uri;
  private InputStream responseStream;
  /**
   * -1 when the length is unknown; read() reports the end when it reaches 0.
   */
  private long bytesRemaining;

  HttpClientDataSource(String userAgent, Predicate<String> contentTypePredicate,
      TransferListener listener) {
    this.userAgent = userAgent;
    this.contentTypePredicate = contentTypePredicate;
    this.listener = listener;
  }

  /** Sends a GET of the URI with the headers. */
  abstract Response get(String uri, Map<String, String> headers) throws IOException;

  @Override
  public void setRequestProperty(String name, String value) {
    synchronized (requestProperties) {
      requestProperties.put(name, value);
    }
  }

  @Override
  public String getUri() {
    return uri;
  }

  @Override
  public long open(DataSpec dataSpec) throws IOException {
    uri = dataSpec.uri.toString();
    Map<String, String> headers;
    synchronized (requestProperties) {
      headers = new HashMap<String, String>(requestProperties);
    }
    headers.put("User-Agent", userAgent);
    // For example, position 10 and length 5 give bytes=10-14.
    if (dataSpec.position != 0 || dataSpec.length != -1) {
      headers.put("Range", "bytes=" + dataSpec.position + "-"
          + (dataSpec.length == -1 ? "" : dataSpec.position + dataSpec.length - 1));
    }
    BandwidthMeter meter = listener instanceof BandwidthMeter ? (BandwidthMeter) listener : null;
    // requestId ties together the sent, answered and failed events of one request; it is 0 when
    // there is no meter.
    int requestId = meter != null ? meter.onRequestSent() : 0;
    Response response;
    try {
      response = get(uri, headers);
    } catch (IOException e) {
      if (meter != null) {
        meter.onRequestFailed(requestId);
      }
      // The failure is reported to the meter before the error is rethrown, so the meter hears how
      // each request ended.
      throw e;
    }
    if (meter != null) {
      meter.onResponseReceived(requestId);
    }
    if (response.status < 200 || response.status > 299) {
      response.body.close();
      throw new IOException("Response code: " + response.status + " for " + dataSpec.uri);
    } else if (contentTypePredicate != null
        && !contentTypePredicate.evaluate(response.contentType)) {
      response.body.close();
      throw new IOException("Invalid content type: " + response.contentType);
    }
    responseStream = response.body;
    // A requested length takes precedence over Content-Length.
    bytesRemaining = dataSpec.length != -1 ? dataSpec.length : response.contentLength;
    if (response.status == 200 && dataSpec.position != 0) {
      // The server ignored the range: skip to its start.
      responseStream.skip(dataSpec.position);
    }
    if (listener != null) {
      listener.onTransferStart();
    }
    return bytesRemaining;
  }

  @Override
  public int read(byte[] buffer, int offset, int readLength) throws IOException {
    // Once the known length has been read, -1 is returned at once without touching the stream.
    if (bytesRemaining == 0) {
      return -1;
    }
    int read = responseStream.read(buffer, offset,
        bytesRemaining == -1 ? readLength : (int) Math.min(readLength, bytesRemaining));
    // Only positive reads are counted; -1 or 0 goes straight back to the caller.
    if (read > 0) {
      if (bytesRemaining != -1) {
        bytesRemaining -= read;
      }
      if (listener != null) {
        listener.onBytesTransferred(read);
      }
    }
    return read;
  }

  @Override
  public void close() throws IOException {
    uri = null;
    if (responseStream != null) {
      InputStream stream = responseStream;
      // The field is cleared before closing, so a close() that throws cannot report the end twice,
      // and a second close() does nothing.
      responseStream = null;
      stream.close();
      if (listener != null) {
        listener.onTransferEnd();
      }
    }
  }
}
