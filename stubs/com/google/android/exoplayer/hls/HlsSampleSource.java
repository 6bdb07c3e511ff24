package com.google.android.exoplayer.hls;

import com.google.android.exoplayer.LoadControl;
import com.google.android.exoplayer.MediaFormat;
import com.google.android.exoplayer.MediaFormatHolder;
import com.google.android.exoplayer.SampleHolder;
import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.TrackInfo;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.chunk.Format;

/**
 * Stand-in for ExoPlayer v1's HlsSampleSource (ExoPlayer r1.x is not served). It extracts no
 * samples: the stream's muxed H.264 video, sized as the chunk source's variant, and AAC audio
 * tracks each report their format, and the end of their stream once playback reaches the
 * playlist's length.
 */
public final class HlsSampleSource implements SampleSource, SampleSource.SampleSourceReader {

  private final MediaFormat[] formats;
  private final boolean[] formatSent = new boolean[2];

  public HlsSampleSource(HlsChunkSource chunkSource, LoadControl loadControl,
      int bufferSizeContribution) {
    long durationUs = chunkSource.getDurationUs();
    Format variant = chunkSource.getFormat();
    // These formats are fixed, H.264 plus two-channel 44.1 kHz AAC, whereas ExoPlayer's source
    // takes its tracks and formats from the extracted stream.
    formats = new MediaFormat[] {
        MediaFormat.createVideoFormat("video/avc", durationUs,
            variant == null ? MediaFormat.NO_VALUE : variant.width,
            variant == null ? MediaFormat.NO_VALUE : variant.height, MediaFormat.NO_VALUE),
        MediaFormat.createAudioFormat("audio/mp4a-latm", durationUs, 2, 44100, null)};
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
    return formats.length;
  }

  @Override
  public TrackInfo getTrackInfo(int track) {
    return new TrackInfo(formats[track].mimeType, formats[track].durationUs);
  }

  @Override
  public void enable(int track, long positionUs) {
    formatSent[track] = false;
  }

  @Override
  public void disable(int track) {}

  @Override
  public void maybeThrowError() {}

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
    long durationUs = formats[track].durationUs;
    // No sample is ever read here, while ExoPlayer's source returns SAMPLE_READ with the samples
    // it extracts.
    return durationUs >= 0 && positionUs >= durationUs ? END_OF_STREAM : NOTHING_READ;
  }

  @Override
  public void seekToUs(long positionUs) {}

  @Override
  public long getBufferedPositionUs() {
    // Reports everything as buffered, where ExoPlayer gives the position loaded so far.
    return TrackRenderer.END_OF_TRACK_US;
  }

  @Override
  public void release() {}
}
