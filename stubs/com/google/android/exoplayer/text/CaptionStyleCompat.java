package com.google.android.exoplayer.text;

import android.graphics.Typeface;

/** Stand-in for ExoPlayer v1's CaptionStyleCompat (ExoPlayer r1.x is not served). */
public final class CaptionStyleCompat {

  /**
   * Only two edge types, where ExoPlayer also defines drop shadow, raised and depressed.
   */
  public static final int EDGE_TYPE_NONE = 0;
  public static final int EDGE_TYPE_OUTLINE = 1;

  public final int foregroundColor;
  public final int backgroundColor;
  public final int windowColor;
  public final int edgeType;
  public final int edgeColor;
  public final Typeface typeface;

  public CaptionStyleCompat(int foregroundColor, int backgroundColor, int windowColor,
      int edgeType, int edgeColor, Typeface typeface) {
    this.foregroundColor = foregroundColor;
    this.backgroundColor = backgroundColor;
    this.windowColor = windowColor;
    this.edgeType = edgeType;
    this.edgeColor = edgeColor;
    this.typeface = typeface;
  }
}
