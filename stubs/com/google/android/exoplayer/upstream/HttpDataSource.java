package com.google.android.exoplayer.upstream;

/** Stand-in for ExoPlayer v1's HttpDataSource (ExoPlayer r1.x is not served). */
public interface HttpDataSource extends UriDataSource {

  void setRequestProperty(String name, String value);
}
