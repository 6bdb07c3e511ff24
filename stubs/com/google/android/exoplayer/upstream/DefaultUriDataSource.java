/*
 * Sends http and https URIs to the HTTP source and reads local files itself; this stub throws for
 * any other scheme, while ExoPlayer's DefaultUriDataSource also reads asset and content URIs and
 * hands other schemes to its HTTP source.
 */
package com.google.android.exoplayer.upstream;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Stand-in for ExoPlayer v1's DefaultUriDataSource (ExoPlayer r1.x is not served): http(s) URIs
 * go to the HTTP source, local files are read here and reported to the listener.
 */
public final class DefaultUriDataSource implements UriDataSource {

  private final TransferListener listener;
  private final UriDataSource httpDataSource;
  private UriDataSource httpOpened;
  private RandomAccessFile file;
  private String uri;
  private long bytesRemaining;

  public DefaultUriDataSource(Context context, String userAgent) {
    this(context, null, userAgent);
  }

  public DefaultUriDataSource(Context context, TransferListener listener, String userAgent) {
    this(context, listener, new DefaultHttpDataSource(userAgent, null, listener));
  }

  public DefaultUriDataSource(Context context, TransferListener listener,
      UriDataSource httpDataSource) {
    this.listener = listener;
    this.httpDataSource = httpDataSource;
  }

  @Override
  public long open(DataSpec dataSpec) throws IOException {
    String scheme = dataSpec.uri.getScheme();
    uri = dataSpec.uri.toString();
    if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
      httpOpened = httpDataSource;
      return httpOpened.open(dataSpec);
    }
    if (scheme != null && !"file".equalsIgnoreCase(scheme)) {
      throw new IOException("Unsupported URI scheme: " + uri);
    }
    file = new RandomAccessFile(Uri.decode(dataSpec.uri.getPath()), "r");
    file.seek(dataSpec.position);
    bytesRemaining = dataSpec.length == -1 ? file.length() - dataSpec.position : dataSpec.length;
    if (listener != null) {
      listener.onTransferStart();
    }
    return bytesRemaining;
  }

  @Override
  public int read(byte[] buffer, int offset, int readLength) throws IOException {
    if (httpOpened != null) {
      return httpOpened.read(buffer, offset, readLength);
    }
    if (bytesRemaining == 0) {
      return -1;
    }
    int read = file.read(buffer, offset, (int) Math.min(readLength, bytesRemaining));
    if (read > 0) {
      bytesRemaining -= read;
      if (listener != null) {
        listener.onBytesTransferred(read);
      }
    }
    return read;
  }

  @Override
  public String getUri() {
    return uri;
  }

  @Override
  public void close() throws IOException {
    uri = null;
    if (httpOpened != null) {
      UriDataSource opened = httpOpened;
      httpOpened = null;
      opened.close();
    } else if (file != null) {
      try {
        file.close();
      } finally {
        file = null;
        if (listener != null) {
          listener.onTransferEnd();
        }
      }
    }
  }
}
