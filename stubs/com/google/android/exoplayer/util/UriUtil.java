package com.google.android.exoplayer.util;

import android.net.Uri;

/** Stand-in for the fork's UriUtil of ExoPlayer v1 (not served): the file path a URI names. */
public final class UriUtil {

  private UriUtil() {}

  public static String getFullPath(Uri uri) {
    return uri.getPath();
  }
}
