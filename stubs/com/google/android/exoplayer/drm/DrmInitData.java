package com.google.android.exoplayer.drm;

import java.util.UUID;

/**
 * Stand-in for ExoPlayer v1's DrmInitData (ExoPlayer r1.x is not served): the initialization data
 * of each DRM scheme.
 */
public interface DrmInitData {

  /** The scheme's data, or null. */
  SchemeInitData get(UUID schemeUuid);

  final class SchemeInitData {

    public final String mimeType;
    public final byte[] data;

    public SchemeInitData(String mimeType, byte[] data) {
      this.mimeType = mimeType;
      this.data = data;
    }
  }
}
