package com.google.android.exoplayer.extractor;

import android.media.MediaExtractor;
import android.net.Uri;

import com.google.android.exoplayer.MediaFormat;
import com.google.android.exoplayer.MediaFormatHolder;
import com.google.android.exoplayer.SampleHolder;
import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.TrackInfo;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.upstream.Allocator;
import com.google.android.exoplayer.upstream.DataSource;

import java.io.IOException;

/**
 * Stand-in for the fork's ExtractorSampleSource of ExoPlayer v1 (not served). It extracts no
 * samples: Android's MediaExtractor lists the tracks of a local file or URL, and each enabled
 * track reports its format, and the end of its stream once playback reaches its duration. The file's movie metadata (a fork
 * method) is not read: there is none.
 */
public final class ExtractorSampleSource implements SampleSource, SampleSource.SampleSourceReader {

  private final Uri uri;
  private TrackInfo[] tracks;
  private MediaFormat[] formats;
  private boolean[] formatSent;
  private IOException error;

  /**
   * dataSource, allocator and requestedBufferSize are ignored, unlike ExoPlayer, which loads
   * through dataSource into the allocator's memory; prepare opens the URI itself with
   * MediaExtractor.
   */
  public ExtractorSampleSource(Uri uri, DataSource dataSource, Allocator allocator,
      int requestedBufferSize) {
    this.uri = uri;
  }

  public String getMovieMetadataXml() {
    return null;
  }

  @Override
  public SampleSourceReader register() {
    return this;
  }

  @Override
  public boolean prepare(long positionUs) {
    if (tracks != null) {
      return true;
    }
    MediaExtractor extractor = new MediaExtractor();
    try {
      extractor.setDataSource(uri.toString());
      tracks = new TrackInfo[extractor.getTrackCount()];
      formats = new MediaFormat[tracks.length];
      formatSent = new boolean[tracks.length];
      for (int i = 0; i < tracks.length; i++) {
        android.media.MediaFormat format = extractor.getTrackFormat(i);
        String mime = format.getString(android.media.MediaFormat.KEY_MIME);
        long durationUs = format.containsKey(android.media.MediaFormat.KEY_DURATION)
            ? format.getLong(android.media.MediaFormat.KEY_DURATION) : TrackRenderer.UNKNOWN_TIME_US;
        tracks[i] = new TrackInfo(mime, durationUs);
        formats[i] = format.containsKey(android.media.MediaFormat.KEY_WIDTH)
            ? MediaFormat.createVideoFormat(mime, durationUs,
                format.getInteger(android.media.MediaFormat.KEY_WIDTH),
                format.getInteger(android.media.MediaFormat.KEY_HEIGHT), MediaFormat.NO_VALUE)
            : format.containsKey(android.media.MediaFormat.KEY_SAMPLE_RATE)
                ? MediaFormat.createAudioFormat(mime, durationUs,
                    format.getInteger(android.media.MediaFormat.KEY_CHANNEL_COUNT),
                    format.getInteger(android.media.MediaFormat.KEY_SAMPLE_RATE), null)
                : MediaFormat.createFormatForMimeType(mime, durationUs);
      }
      return true;
    } catch (IOException e) {
      error = e;
      return false;
    } finally {
      extractor.release();
    }
  }

  @Override
  public int getTrackCount() {
    return tracks.length;
  }

  @Override
  public TrackInfo getTrackInfo(int track) {
    return tracks[track];
  }

  @Override
  public void enable(int track, long positionUs) {
    formatSent[track] = false;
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
    return true;
  }

  @Override
  public int readData(int track, long positionUs, MediaFormatHolder formatHolder,
      SampleHolder sampleHolder, boolean onlyReadDiscontinuity) {
    if (onlyReadDiscontinuity) {
      return NOTHING_READ;
    } else if (!formatSent[track]) {
      formatSent[track] = true;
      formatHolder.format = formats[track];
      return FORMAT_READ;
    }
    // With no samples read, a track ends only by position: at a 5000000 µs duration, a position of
    // 5000000 gives END_OF_STREAM and 4999999 gives NOTHING_READ.
    long durationUs = tracks[track].durationUs;
    return durationUs >= 0 && positionUs >= durationUs ? END_OF_STREAM : NOTHING_READ;
  }

  @Override
  public void seekToUs(long positionUs) {}

  @Override
  public long getBufferedPositionUs() {
    // The whole track is always reported as buffered, and continueBuffering always reports ready,
    // unlike ExoPlayer, where both follow the data loaded.
    return TrackRenderer.END_OF_TRACK_US;
  }

  @Override
  public void release() {}
}
