package com.google.android.exoplayer;

import com.google.android.exoplayer.drm.DrmInitData;

/** Stand-in for ExoPlayer v1's MediaFormatHolder (ExoPlayer r1.x is not served). */
public final class MediaFormatHolder {

  public MediaFormat format;
  public DrmInitData drmInitData;
}
