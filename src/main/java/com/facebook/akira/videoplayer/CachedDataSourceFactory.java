/*
 * Wraps the sources made by a DataSourceFactory in a disk cache shared by the whole app. The first
 * createDataSource call builds one SimpleCache in internal storage with least-recently-used
 * eviction. Every call then returns a CacheDataSource that reads through that cache and falls back
 * to the wrapped factory.
 */
package com.facebook.akira.videoplayer;

import com.facebook.akira.localstorage.AkiraLocalStorageHelper;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;
import com.google.android.exoplayer2.upstream.cache.CacheDataSourceFactory;
import com.google.android.exoplayer2.upstream.cache.LeastRecentlyUsedCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;

import java.io.File;

/**
 * Cached data source factory for the Exo Player
 * to pass in a SimpleCache as a cache dir
 */
public class CachedDataSourceFactory implements DataSource.Factory {

  private static final String CACHE_DIR_NAME = "previewvideocache";
  /**
   * 50 * 1024 * 1024 = 52,428,800 bytes; past this the evictor drops the least recently used
   * cached spans.
   */
  private static final int MAX_CACHE_SIZE_IN_BYTES = 50 * 1024 * 1024; // 50 MB
  private final DataSourceFactory dataSourceFactory;
  /**
   * One for the app: a SimpleCache locks its folder against a second instance.
   */
  private static SimpleCache cache;

  public CachedDataSourceFactory(
      DataSourceFactory dataSourceFactory) {
    this.dataSourceFactory = dataSourceFactory;
  }

  @Override
  public DataSource createDataSource() {
    // Locking on the class means concurrent first calls create only one SimpleCache.
    synchronized (CachedDataSourceFactory.class) {
      if (cache == null) {
        File file = new File(getCacheDirPath());
        cache = new SimpleCache(file, new LeastRecentlyUsedCacheEvictor(MAX_CACHE_SIZE_IN_BYTES));
      }
    }
    // FLAG_BLOCK_ON_CACHE waits when another reader holds the cache span;
    // FLAG_IGNORE_CACHE_ON_ERROR reads from upstream after a cache error.
    CacheDataSourceFactory cacheDataSourceFactory =
        new CacheDataSourceFactory(cache, dataSourceFactory,
            CacheDataSource.FLAG_BLOCK_ON_CACHE | CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR);
    return cacheDataSourceFactory.createDataSource();
  }

  private static String getCacheDirPath() {
    return AkiraLocalStorageHelper.getInternalStorageFilePath() + "/" + CACHE_DIR_NAME;
  }
}
