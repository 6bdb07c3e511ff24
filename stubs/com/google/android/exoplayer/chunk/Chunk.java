package com.google.android.exoplayer.chunk;

import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DataSpec;
import com.google.android.exoplayer.upstream.Loader;

/** Stand-in for ExoPlayer v1's Chunk (ExoPlayer r1.x is not served): one loadable range. */
public abstract class Chunk implements Loader.Loadable {

  public static final int TYPE_MEDIA = 1;
  public static final int TYPE_MEDIA_INITIALIZATION = 2;
  public static final int TRIGGER_INITIAL = 1;
  public static final int TRIGGER_ADAPTIVE = 3;
  public static final int TRIGGER_CUSTOM_BASE = 10000;

  public final int type;
  public final int trigger;
  public final Format format;
  public final DataSpec dataSpec;
  protected final DataSource dataSource;
  private volatile boolean loadCanceled;

  public Chunk(DataSource dataSource, DataSpec dataSpec, int type, int trigger, Format format) {
    this.dataSource = dataSource;
    this.dataSpec = dataSpec;
    this.type = type;
    this.trigger = trigger;
    this.format = format;
  }

  public abstract long bytesLoaded();

  @Override
  public void cancelLoad() {
    loadCanceled = true;
  }

  @Override
  public boolean isLoadCanceled() {
    return loadCanceled;
  }
}
