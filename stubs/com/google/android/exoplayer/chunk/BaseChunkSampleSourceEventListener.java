package com.google.android.exoplayer.chunk;

import java.io.IOException;

/** Stand-in for ExoPlayer v1's chunk loading events (ExoPlayer r1.x is not served); times in ms. */
public interface BaseChunkSampleSourceEventListener {

  void onLoadStarted(int sourceId, long length, int type, int trigger, Format format,
      int mediaStartTimeMs, int mediaEndTimeMs);

  void onLoadCompleted(int sourceId, long bytesLoaded, int type, int trigger, Format format,
      int mediaStartTimeMs, int mediaEndTimeMs, long elapsedRealtimeMs, long loadDurationMs);

  void onLoadCanceled(int sourceId, long bytesLoaded);

  void onLoadError(int sourceId, IOException e);

  void onUpstreamDiscarded(int sourceId, int mediaStartTimeMs, int mediaEndTimeMs);

  void onDownstreamFormatChanged(int sourceId, Format format, int trigger, int mediaTimeMs);
}
