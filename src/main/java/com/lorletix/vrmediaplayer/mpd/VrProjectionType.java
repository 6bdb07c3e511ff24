package com.lorletix.vrmediaplayer.mpd;

import java.util.Locale;

/**
 * The projection a representation's frames are laid out in, as the MPD's FBProjection attribute
 * names it: key identifies it, videoLayout is the name the player's controller is told.
 */
public final class VrProjectionType {

  public static final VrProjectionType UNKNOWN = new VrProjectionType("UNKNOWN", "");

  public final String key;
  public final String videoLayout;

  private VrProjectionType(String key, String videoLayout) {
    this.key = key;
    this.videoLayout = videoLayout;
  }

  /** The type an FBProjection value names, UNKNOWN when there is none. */
  public static VrProjectionType fromFBProjection(String fbProjection) {
    return fbProjection == null || fbProjection.isEmpty() ? UNKNOWN
        : new VrProjectionType(fbProjection.toUpperCase(Locale.US), fbProjection);
  }

  @Override
  public String toString() {
    return key;
  }
}
