package com.google.android.exoplayer.upstream;

import android.net.Uri;

/** Stand-in for ExoPlayer v1's DataSpec (ExoPlayer r1.x is not served): a range of a resource. */
public final class DataSpec {

  public final Uri uri;
  public final byte[] postBody;
  public final long absoluteStreamPosition;
  public final long position;
  /** The length to read, or -1 for all that is there. */
  public final long length;
  public final String key;
  public final int flags;

  public DataSpec(Uri uri) {
    this(uri, 0, -1, null);
  }

  public DataSpec(Uri uri, long absoluteStreamPosition, long length, String key) {
    this(uri, null, absoluteStreamPosition, absoluteStreamPosition, length, key, 0);
  }

  public DataSpec(Uri uri, byte[] postBody, long absoluteStreamPosition, long position,
      long length, String key, int flags) {
    this.uri = uri;
    this.postBody = postBody;
    this.absoluteStreamPosition = absoluteStreamPosition;
    this.position = position;
    this.length = length;
    this.key = key;
    this.flags = flags;
  }
}
