package com.google.android.exoplayer.drm;

/** Stand-in for ExoPlayer v1's DrmSessionManager (ExoPlayer r1.x is not served): a type only. */
public interface DrmSessionManager {
}
