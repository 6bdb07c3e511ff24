package com.google.android.exoplayer.dash.mpd;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer.upstream.DataSpec;
import com.google.android.exoplayer.upstream.UriDataSource;
import com.google.android.exoplayer.util.ManifestFetcher;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.format.DateTimeParseException;

/**
 * Stand-in for ExoPlayer v1's UtcTimingElementResolver (ExoPlayer r1.x is not served): resolves
 * the direct and the http-xsdate/http-iso schemes on a thread of its own and calls back on the
 * calling thread's looper with the server's clock less the elapsedRealtime clock.
 */
public final class UtcTimingElementResolver {

  public interface UtcTimingCallback {

    void onTimestampResolved(UtcTimingElement utcTiming, long elapsedRealtimeOffset);

    void onTimestampError(UtcTimingElement utcTiming, IOException e);
  }

  private UtcTimingElementResolver() {}

  public static void resolveTimingElement(UriDataSource uriDataSource,
      UtcTimingElement timingElement, long timingElementElapsedRealtime,
      UtcTimingCallback callback) {
    // Callbacks are posted to the calling thread's looper, or to the main looper when the caller
    // has none; the work itself runs on a new thread for each call.
    Looper looper = Looper.myLooper();
    Handler handler = new Handler(looper != null ? looper : Looper.getMainLooper());
    new Thread(() -> {
      try {
        String scheme = timingElement.schemeIdUri;
        String time;
        long elapsedRealtime = timingElementElapsedRealtime;
        if ("urn:mpeg:dash:utc:direct:2012".equals(scheme)) {
          time = timingElement.value;
        } else if ("urn:mpeg:dash:utc:http-xsdate:2012".equals(scheme)
            || "urn:mpeg:dash:utc:http-iso:2014".equals(scheme)) {
          time = new String(ManifestFetcher.readAll(uriDataSource,
              new DataSpec(Uri.parse(timingElement.value))), StandardCharsets.UTF_8).trim();
          elapsedRealtime = SystemClock.elapsedRealtime();
        } else {
          throw new IOException("Unsupported utc timing scheme: " + scheme);
        }
        // Instant.parse takes only an ISO-8601 instant, so any other time text reaches
        // onTimestampError wrapped in an IOException.
        long offset = Instant.parse(time).toEpochMilli() - elapsedRealtime;
        handler.post(() -> callback.onTimestampResolved(timingElement, offset));
      } catch (IOException | DateTimeParseException e) {
        IOException error = e instanceof IOException ? (IOException) e : new IOException(e);
        handler.post(() -> callback.onTimestampError(timingElement, error));
      }
    }, "UtcTimingElementResolver").start();
  }
}
