package com.google.android.exoplayer.util;

/** Stand-in for ExoPlayer v1's MimeTypes (ExoPlayer r1.x is not served): MIME type families. */
public final class MimeTypes {

  private MimeTypes() {}

  public static boolean isAudio(String mimeType) {
    return mimeType != null && mimeType.startsWith("audio/");
  }

  public static boolean isVideo(String mimeType) {
    return mimeType != null && mimeType.startsWith("video/");
  }

  public static boolean isText(String mimeType) {
    return mimeType != null && (mimeType.startsWith("text/")
        || mimeType.equals("application/ttml+xml") || mimeType.equals("application/x-subrip")
        || mimeType.equals("application/x-quicktime-tx3g"));
  }
}
