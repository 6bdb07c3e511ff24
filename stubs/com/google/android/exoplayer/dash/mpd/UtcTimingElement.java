package com.google.android.exoplayer.dash.mpd;

/** Stand-in for ExoPlayer v1's UtcTimingElement (ExoPlayer r1.x is not served). */
public final class UtcTimingElement {

  public final String schemeIdUri;
  public final String value;

  public UtcTimingElement(String schemeIdUri, String value) {
    this.schemeIdUri = schemeIdUri;
    this.value = value;
  }

  @Override
  public String toString() {
    return schemeIdUri + ", " + value;
  }
}
