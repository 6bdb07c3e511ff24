/*
 * Reads samples from the text track but never decodes them, so no cue ever reaches the
 * TextRenderer, unlike ExoPlayer v1's TextTrackRenderer, which parses each sample into cues; only
 * format changes are passed on, through the main looper.
 */
package com.google.android.exoplayer.text;

import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.MediaFormatHolder;
import com.google.android.exoplayer.SampleHolder;
import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.SampleSourceTrackRenderer;

import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the fork's TextTrackRenderer of ExoPlayer v1 (not served): one language's text
 * track. It reads the track's format and hands it to the TextRenderer on the main looper, parses
 * no cues, and keeps whether it is selected.
 */
public class TextTrackRenderer extends SampleSourceTrackRenderer {

  private final int textTrackIndex;
  private final TextRenderer textRenderer;
  private final Handler mainHandler;
  private final String language;
  private final MediaFormatHolder formatHolder = new MediaFormatHolder();
  private final SampleHolder sampleHolder =
      new SampleHolder(SampleHolder.BUFFER_REPLACEMENT_MODE_DISABLED);
  private boolean selected;
  private boolean inputEnded;

  public TextTrackRenderer(SampleSource source, int trackIndex, TextRenderer textRenderer,
      Looper mainLooper, Looper textParserLooper, String language) {
    super(source);
    this.textTrackIndex = trackIndex;
    this.textRenderer = textRenderer;
    this.mainHandler = new Handler(mainLooper);
    this.language = language;
  }

  public String getLanguage() {
    return language;
  }

  public void setSelected(boolean selected) {
    this.selected = selected;
  }

  public List<Cue> getLastCues() {
    return Collections.emptyList();
  }

  @Override
  protected boolean handlesSourceTrack(int trackIndex) {
    return trackIndex == textTrackIndex;
  }

  @Override
  protected void doSomeWork(long positionUs, long elapsedRealtimeUs) {
    source.continueBuffering(trackIndex, positionUs);
    int result = inputEnded ? SampleSource.NOTHING_READ
        : source.readData(trackIndex, positionUs, formatHolder, sampleHolder, false);
    if (result == SampleSource.FORMAT_READ) {
      mainHandler.post(() -> textRenderer.onFormat(formatHolder.format));
    } else if (result == SampleSource.END_OF_STREAM) {
      inputEnded = true;
    }
  }

  @Override
  protected boolean isEnded() {
    return inputEnded;
  }

  @Override
  protected boolean isReady() {
    return true;
  }

  @Override
  protected long getBufferedPositionUs() {
    return END_OF_TRACK_US;
  }

  @Override
  protected void seekTo(long positionUs) throws ExoPlaybackException {
    super.seekTo(positionUs);
    inputEnded = false;
  }
}
