package com.lorletix.vrmediaplayer.mpd;

import com.google.android.exoplayer.chunk.Format;

import java.util.Comparator;

/** The format of a VR representation, with its VrMetadata. */
public class VrFormat extends Format {

  /**
   * Best first: larger pictures, then lower constant rate factor, then the rest of the metadata
   * but the direction, then higher bitrate, then the direction. Variants that differ only in
   * direction thus come next to each other.
   */
  public static final Comparator<Format> DECREASING_METADATA_QUALITY_COMPARATOR =
      new Comparator<Format>() {
    @Override
    public int compare(Format a, Format b) {
      int result = Long.compare(area(b), area(a));
      VrMetadata metadataA = ((VrFormat) a).vrMetadata;
      VrMetadata metadataB = ((VrFormat) b).vrMetadata;
      if (result == 0) {
        result = metadataA.compareWithoutDirection(metadataB);
      }
      if (result == 0) {
        result = Integer.compare(b.bitrate, a.bitrate);
      }
      if (result == 0) {
        result = Float.compare(metadataA.yaw, metadataB.yaw);
      }
      return result != 0 ? result : Float.compare(metadataA.pitch, metadataB.pitch);
    }
  };

  /** Larger pictures first, then higher bitrate. */
  public static final Comparator<Format> DECREASING_VIDEO_SIZE_COMPARATOR =
      new Comparator<Format>() {
    @Override
    public int compare(Format a, Format b) {
      int result = Long.compare(area(b), area(a));
      return result != 0 ? result : Integer.compare(b.bitrate, a.bitrate);
    }
  };

  private final VrMetadata vrMetadata;

  public VrFormat(String id, String mimeType, int width, int height, float frameRate,
      int bitrate, String codecs, VrMetadata vrMetadata) {
    super(id, mimeType, width, height, frameRate, -1, -1, bitrate, null, codecs);
    this.vrMetadata = vrMetadata;
  }

  public VrMetadata getVrMetadata() {
    return vrMetadata;
  }

  private static long area(Format format) {
    return (long) format.width * format.height;
  }
}
