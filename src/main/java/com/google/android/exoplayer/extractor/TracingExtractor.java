/*
 * Wraps another Extractor and forwards every call to it. Each call is logged under the given tag,
 * along with the wrapper's identity hash, so separate instances can be told apart in the log.
 * Reads also log the inclusive byte range of input they consumed.
 */
package com.google.android.exoplayer.extractor;

import android.util.Log;

import java.io.IOException;

public class TracingExtractor implements Extractor {
  public TracingExtractor(String tag, String extractorName, Extractor extractor) {
    tag_ = tag;
    extractor_ = extractor;

    Log.d(tag_, String.format("TracingExtractor(%d).<init>(%s)",
                              System.identityHashCode(this), extractorName));
  }

  @Override
  public void init(ExtractorOutput extractorOutput) {
    Log.d(tag_, String.format("TracingExtractor(%d).init()", System.identityHashCode(this)));
    extractor_.init(extractorOutput);
  }

  @Override
  public int read(ExtractorInput input, PositionHolder seekPosition)
      throws IOException, InterruptedException {
    // The position is captured before delegating so the finally block can log the consumed range
    // even when read throws. Subtracting one makes the range inclusive, so a read that consumes
    // nothing from position 100 logs 100-99.
    long startPos = input.getPosition();
    try {
      return extractor_.read(input, seekPosition);
    } finally {
      long endPos = input.getPosition();
      Log.d(tag_, String.format("TracingExtractor(%d).read(%d-%d)",
                                System.identityHashCode(this), startPos, endPos - 1));
    }
  }

  @Override
  public void seek() {
    Log.d(tag_, String.format("TracingExtractor(%d).seek()", System.identityHashCode(this)));
    extractor_.seek();
  }

  @Override
  public boolean sniff(ExtractorInput input) throws IOException, InterruptedException {
    Log.d(tag_, String.format("TracingExtractor(%d).sniff(%d)", System.identityHashCode(this),
                              input.getPosition()));
    return extractor_.sniff(input);
  }

  private final String tag_;
  private Extractor extractor_;
}
