package com.twobigears.audio360;

/** Stand-in for the Audio360 SDK's TBVector (not served): a direction in the listener's space. */
public class TBVector {
  private final float x;
  private final float y;
  private final float z;

  public TBVector(float x, float y, float z) {
    this.x = x;
    this.y = y;
    this.z = z;
  }

  @Override
  public String toString() {
    return x + " " + y + " " + z;
  }
}
