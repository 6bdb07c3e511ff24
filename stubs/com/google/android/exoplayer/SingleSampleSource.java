package com.google.android.exoplayer;

import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DataSpec;
import com.google.android.exoplayer.util.ManifestFetcher;

import java.io.IOException;

/**
 * Stand-in for ExoPlayer v1's SingleSampleSource (ExoPlayer r1.x is not served): one track whose
 * only sample is the whole resource at the URI, loaded on a thread of its own once enabled.
 */
public final class SingleSampleSource implements SampleSource, SampleSource.SampleSourceReader {

  private final android.net.Uri uri;
  private final DataSource dataSource;
  private final MediaFormat format;
  private volatile byte[] sample;
  private volatile IOException error;
  private Thread loader;
  private boolean formatRead;
  private boolean sampleRead;

  public SingleSampleSource(android.net.Uri uri, DataSource dataSource, MediaFormat format) {
    this.uri = uri;
    this.dataSource = dataSource;
    this.format = format;
  }

  @Override
  public SampleSourceReader register() {
    return this;
  }

  @Override
  public boolean prepare(long positionUs) {
    return true;
  }

  @Override
  public int getTrackCount() {
    return 1;
  }

  @Override
  public TrackInfo getTrackInfo(int track) {
    return new TrackInfo(format.mimeType, format.durationUs);
  }

  @Override
  public void enable(int track, long positionUs) {
    if (loader == null) {
      // Loads on a bare thread that release leaves running, and maybeThrowError throws the first
      // failure; ExoPlayer's source loads through a Loader that it releases, and retries a failed
      // load before it throws.
      loader = new Thread(() -> {
        try {
          sample = ManifestFetcher.readAll(dataSource, new DataSpec(uri));
        } catch (IOException e) {
          error = e;
        }
      }, "SingleSampleSource");
      loader.start();
    }
  }

  @Override
  public void disable(int track) {}

  @Override
  public void maybeThrowError() throws IOException {
    if (error != null) {
      throw error;
    }
  }

  @Override
  public boolean continueBuffering(int track, long positionUs) {
    return sample != null;
  }

  @Override
  public int readData(int track, long positionUs, MediaFormatHolder formatHolder,
      SampleHolder sampleHolder, boolean onlyReadDiscontinuity) {
    if (onlyReadDiscontinuity) {
      return NOTHING_READ;
    }
    if (!formatRead) {
      formatHolder.format = format;
      // formatRead is never cleared, so the format goes out once per source; ExoPlayer's source
      // sends it again after each enable.
      formatRead = true;
      return FORMAT_READ;
    }
    byte[] data = sample;
    if (sampleRead) {
      return END_OF_STREAM;
    } else if (data == null) {
      return NOTHING_READ;
    }
    sampleHolder.size = data.length;
    sampleHolder.timeUs = 0;
    sampleHolder.flags = android.media.MediaExtractor.SAMPLE_FLAG_SYNC;
    if (sampleHolder.data == null || sampleHolder.data.capacity() < data.length) {
      sampleHolder.replaceBuffer(data.length);
    }
    if (sampleHolder.data != null) {
      sampleHolder.data.put(data);
    }
    sampleRead = true;
    return SAMPLE_READ;
  }

  @Override
  public void seekToUs(long positionUs) {
    sampleRead = false;
  }

  @Override
  public long getBufferedPositionUs() {
    return sample != null ? TrackRenderer.END_OF_TRACK_US : 0;
  }

  @Override
  public void release() {}
}
