package com.google.android.exoplayer.drm;

/**
 * Stand-in for ExoPlayer v1's DrmSessionManager (ExoPlayer r1.x is not served): the renderers
 * that are given one open it as they are enabled and close it as they are disabled.
 */
public interface DrmSessionManager {

  /** drmInitData is null when the stream gave none. */
  void open(DrmInitData drmInitData);

  void close();
}
