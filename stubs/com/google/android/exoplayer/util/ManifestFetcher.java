package com.google.android.exoplayer.util;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DataSpec;
import com.google.android.exoplayer.upstream.UriDataSource;
import com.google.android.exoplayer.upstream.UriLoadable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Stand-in for ExoPlayer v1's ManifestFetcher (ExoPlayer r1.x is not served): fetches a manifest
 * through the data source on a thread of its own, parses it, and calls back on the given looper.
 */
public class ManifestFetcher<T> {

  public interface ManifestCallback<T> {

    void onSingleManifest(T manifest);

    void onSingleManifestError(IOException e);
  }

  private final String manifestUri;
  private final UriDataSource uriDataSource;
  private final UriLoadable.Parser<T> parser;
  private volatile T manifest;
  private volatile long manifestLoadCompleteTimestamp;

  public ManifestFetcher(String manifestUri, UriDataSource uriDataSource,
      UriLoadable.Parser<T> parser) {
    this.manifestUri = manifestUri;
    this.uriDataSource = uriDataSource;
    this.parser = parser;
  }

  public void singleLoad(Looper callbackLooper, ManifestCallback<T> callback) {
    Handler handler = new Handler(callbackLooper);
    new Thread(() -> {
      try {
        T loaded = parser.parse(manifestUri, new ByteArrayInputStream(
            readAll(uriDataSource, new DataSpec(Uri.parse(manifestUri)))));
        manifest = loaded;
        manifestLoadCompleteTimestamp = SystemClock.elapsedRealtime();
        handler.post(() -> callback.onSingleManifest(loaded));
      } catch (IOException e) {
        handler.post(() -> callback.onSingleManifestError(e));
      }
    }, "ManifestFetcher").start();
  }

  public T getManifest() {
    return manifest;
  }

  /** When the last manifest was loaded, on the elapsedRealtime clock. */
  public long getManifestLoadCompleteTimestamp() {
    return manifestLoadCompleteTimestamp;
  }

  /** Reads the whole range of a data source. */
  public static byte[] readAll(DataSource dataSource, DataSpec dataSpec) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try {
      dataSource.open(dataSpec);
      byte[] buffer = new byte[8192];
      int read;
      while ((read = dataSource.read(buffer, 0, buffer.length)) != -1) {
        out.write(buffer, 0, read);
      }
    } finally {
      dataSource.close();
    }
    return out.toByteArray();
  }
}
