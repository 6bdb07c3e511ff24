/*
 * Opens each DataSpec's range over HttpURLConnection and reports it to the listener; unlike
 * ExoPlayer's DefaultHttpDataSource, this stub sets no connect or read timeout, so the platform
 * default applies.
 */
package com.google.android.exoplayer.upstream;

import com.google.android.exoplayer.util.Predicate;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for ExoPlayer v1's DefaultHttpDataSource (ExoPlayer r1.x is not served): an HTTP
 * source over HttpURLConnection, with ranges and a content type check.
 */
public class DefaultHttpDataSource implements HttpDataSource {

  private final String userAgent;
  private final Predicate<String> contentTypePredicate;
  private final TransferListener listener;
  private final Map<String, String> requestProperties = new HashMap<>();
  private HttpURLConnection connection;
  private InputStream inputStream;
  private long bytesRemaining;

  public DefaultHttpDataSource(String userAgent, Predicate<String> contentTypePredicate) {
    this(userAgent, contentTypePredicate, null);
  }

  public DefaultHttpDataSource(String userAgent, Predicate<String> contentTypePredicate,
      TransferListener listener) {
    this.userAgent = userAgent;
    this.contentTypePredicate = contentTypePredicate;
    this.listener = listener;
  }

  @Override
  public synchronized void setRequestProperty(String name, String value) {
    requestProperties.put(name, value);
  }

  @Override
  public String getUri() {
    return connection == null ? null : connection.getURL().toString();
  }

  @Override
  public long open(DataSpec dataSpec) throws IOException {
    connection = (HttpURLConnection) new URL(dataSpec.uri.toString()).openConnection();
    synchronized (this) {
      for (Map.Entry<String, String> property : requestProperties.entrySet()) {
        connection.setRequestProperty(property.getKey(), property.getValue());
      }
    }
    connection.setRequestProperty("User-Agent", userAgent);
    if (dataSpec.position != 0 || dataSpec.length != -1) {
      connection.setRequestProperty("Range", "bytes=" + dataSpec.position + "-"
          + (dataSpec.length == -1 ? "" : dataSpec.position + dataSpec.length - 1));
    }
    if (dataSpec.postBody != null) {
      connection.setDoOutput(true);
      try (OutputStream out = connection.getOutputStream()) {
        out.write(dataSpec.postBody);
      }
    }
    int responseCode = connection.getResponseCode();
    // A bad response code or content type throws a plain IOException here, while ExoPlayer's class
    // throws its InvalidResponseCodeException and InvalidContentTypeException subtypes of
    // HttpDataSourceException.
    if (responseCode < 200 || responseCode > 299) {
      close();
      throw new IOException("Response code: " + responseCode + " for " + dataSpec.uri);
    }
    String contentType = connection.getContentType();
    if (contentTypePredicate != null && !contentTypePredicate.evaluate(contentType)) {
      close();
      throw new IOException("Invalid content type: " + contentType);
    }
    long contentLength = connection.getContentLengthLong();
    bytesRemaining = dataSpec.length != -1 ? dataSpec.length : contentLength;
    inputStream = connection.getInputStream();
    if (responseCode == 200 && dataSpec.position != 0) {
      // A single skip call may pass fewer bytes than asked, whereas ExoPlayer's class keeps
      // skipping until the whole offset is consumed.
      inputStream.skip(dataSpec.position);
    }
    if (listener != null) {
      listener.onTransferStart();
    }
    return bytesRemaining;
  }

  @Override
  public int read(byte[] buffer, int offset, int readLength) throws IOException {
    if (bytesRemaining == 0) {
      return -1;
    }
    int toRead = bytesRemaining == -1 ? readLength : (int) Math.min(readLength, bytesRemaining);
    int read = inputStream.read(buffer, offset, toRead);
    // An early end of stream just returns -1 here, while ExoPlayer's class throws an EOFException
    // when a known length was not fully read.
    if (read == -1) {
      return -1;
    }
    if (bytesRemaining != -1) {
      bytesRemaining -= read;
    }
    if (listener != null) {
      listener.onBytesTransferred(read);
    }
    return read;
  }

  @Override
  public void close() throws IOException {
    try {
      if (inputStream != null) {
        inputStream.close();
        if (listener != null) {
          listener.onTransferEnd();
        }
      }
    } finally {
      inputStream = null;
      if (connection != null) {
        connection.disconnect();
        connection = null;
      }
    }
  }
}
