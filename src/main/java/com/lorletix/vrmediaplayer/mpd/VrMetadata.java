package com.lorletix.vrmediaplayer.mpd;

/**
 * What a VR representation is: the viewport direction it favours (yaw and pitch in radians), its
 * constant rate factor, the viewpoint's offset from the sphere's centre (offcenter_z,
 * OFFCENTER_Z_UNSET when not known), whether it is stereoscopic and its projection.
 */
public class VrMetadata {

  public static final float OFFCENTER_Z_UNSET = 1000;

  public final float yaw;
  public final float pitch;
  public final int crf;
  public final float offcenter_z;
  public final boolean is_stereoscopic;
  public final VrProjectionType projectionType;

  public VrMetadata(float yaw, float pitch, int crf, float offcenter_z) {
    this(yaw, pitch, crf, offcenter_z, false, VrProjectionType.UNKNOWN);
  }

  public VrMetadata(float yaw, float pitch, int crf, float offcenter_z, boolean is_stereoscopic,
      VrProjectionType projectionType) {
    this.yaw = yaw;
    this.pitch = pitch;
    this.crf = crf;
    this.offcenter_z = offcenter_z;
    this.is_stereoscopic = is_stereoscopic;
    this.projectionType = projectionType;
  }

  public YawPitch getYawPitch() {
    return new YawPitch(yaw, pitch);
  }

  /** A viewpoint at the centre gives every direction the same quality. */
  public boolean isZeroOffset() {
    return offcenter_z == 0;
  }

  /** Orders by everything but the direction; 0 means the same variant facing elsewhere. */
  public int compareWithoutDirection(VrMetadata other) {
    int result = Integer.compare(crf, other.crf);
    if (result == 0) {
      result = Float.compare(offcenter_z, other.offcenter_z);
    }
    if (result == 0) {
      result = Boolean.compare(is_stereoscopic, other.is_stereoscopic);
    }
    return result != 0 ? result : projectionType.key.compareTo(other.projectionType.key);
  }

  @Override
  public String toString() {
    return "VrMetadata{yaw=" + yaw + ", pitch=" + pitch + ", crf=" + crf + ", offcenter_z="
        + offcenter_z + ", is_stereoscopic=" + is_stereoscopic + ", projection=" + projectionType
        + "}";
  }

  /** A direction in radians. */
  public static class YawPitch {

    public final float yaw;
    public final float pitch;

    public YawPitch(float yaw, float pitch) {
      this.yaw = yaw;
      this.pitch = pitch;
    }
  }
}
