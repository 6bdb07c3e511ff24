package com.google.android.exoplayer.upstream;

/** Stand-in for ExoPlayer v1's UriDataSource (ExoPlayer r1.x is not served). */
public interface UriDataSource extends DataSource {

  /** The URI opened, or null when closed. */
  String getUri();
}
