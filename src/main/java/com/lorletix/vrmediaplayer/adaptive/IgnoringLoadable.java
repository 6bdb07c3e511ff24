/*
 * Preloads a byte range by opening the data source on the given spec and reading through it while
 * discarding every byte, so a loader can run it like any other loadable task. Cancelling only sets
 * a flag that isLoadCanceled reports back.
 */
package com.lorletix.vrmediaplayer.adaptive;

import com.google.android.exoplayer.extractor.DefaultExtractorInput;
import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DataSpec;
import com.google.android.exoplayer.upstream.Loader;

import java.io.IOException;

/**
 * {@link Loader.Loadable} implementation that just reads the DataSource without doing anything
 * with it, effectively preloading it.
 */
public class IgnoringLoadable implements Loader.Loadable {
  private final DataSpec dataSpec;
  private final DataSource dataSource;
  private boolean loadCanceled = false;

  public IgnoringLoadable(DataSource dataSource, DataSpec dataSpec) {
    this.dataSource = dataSource;
    this.dataSpec = dataSpec;
  }

  @Override
  public final void cancelLoad() {
    loadCanceled = true;
  }

  @Override
  public final boolean isLoadCanceled() {
    return loadCanceled;
  }

  @Override
  public final void load() throws IOException, InterruptedException {
    try {
      DefaultExtractorInput extractorInput =
          new DefaultExtractorInput(
              dataSource, dataSpec.absoluteStreamPosition, dataSource.open(dataSpec));
      // The bytes are read through the source and thrown away; the input starts at the spec's
      // absolute position.
      extractorInput.skipFully((int) dataSpec.length);
    } finally {
      // Closing in finally releases the source even when open or the skip throws.
      dataSource.close();
    }
  }
}
