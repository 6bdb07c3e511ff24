/*
 * Holds a byte array with a read position and a limit, and reads big-endian unsigned values as
 * ExoPlayer v1's class does.
 */
package com.google.android.exoplayer.util;

/** Stand-in for ExoPlayer v1's ParsableByteArray (ExoPlayer r1.x is not served): big-endian reads. */
public final class ParsableByteArray {

  public byte[] data;
  private int position;
  private int limit;

  public ParsableByteArray(int limit) {
    this.data = new byte[limit];
    this.limit = limit;
  }

  public void reset(byte[] data, int limit) {
    this.data = data;
    this.limit = limit;
    position = 0;
  }

  public int limit() {
    return limit;
  }

  public void setPosition(int position) {
    Assertions.checkArgument(position >= 0 && position <= limit);
    this.position = position;
  }

  public void readBytes(byte[] buffer, int offset, int length) {
    System.arraycopy(data, position, buffer, offset, length);
    position += length;
  }

  public int readUnsignedShort() {
    return (data[position++] & 0xFF) << 8 | (data[position++] & 0xFF);
  }

  public int readUnsignedIntToInt() {
    long value = (data[position++] & 0xFFL) << 24 | (data[position++] & 0xFFL) << 16
        | (data[position++] & 0xFFL) << 8 | (data[position++] & 0xFFL);
    if (value > Integer.MAX_VALUE) {
      throw new IllegalStateException("Top bit not zero: " + value);
    }
    return (int) value;
  }
}
