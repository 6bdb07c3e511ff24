package com.google.android.exoplayer.adaptive;

import com.google.android.exoplayer.MediaFormat;
import com.google.android.exoplayer.SampleHolder;
import com.google.android.exoplayer.chunk.BaseMediaChunk;
import com.google.android.exoplayer.extractor.DataTrackOutput;
import com.google.android.exoplayer.extractor.ExtractorInput;
import com.google.android.exoplayer.upstream.Allocator;
import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.util.ParsableByteArray;

import java.io.IOException;
import java.util.List;

/**
 * The track output of the adaptive sample source: chunks write their samples into a
 * TreeSampleBuffer, which keeps them by chunk index so that a chunk loaded again in another format
 * replaces the one queued. It also keeps the largest sample timestamp written.
 */
public final class TreeTrackOutput implements DataTrackOutput {

  private final TreeSampleBuffer sampleBuffer;
  private final SampleHolder scratchHolder =
      new SampleHolder(SampleHolder.BUFFER_REPLACEMENT_MODE_DISABLED);
  private volatile long largestParsedTimestampUs = Long.MIN_VALUE;
  private volatile boolean writing;

  public TreeTrackOutput(Allocator allocator) {
    sampleBuffer = new TreeSampleBuffer(allocator);
  }

  public void setCanReadWritingGroup(boolean canReadWritingGroup) {
    sampleBuffer.setCanReadWritingGroup(canReadWritingGroup);
  }

  public List<BaseMediaChunk> getMediaChunks() {
    return sampleBuffer.getMediaChunks();
  }

  public boolean isEmpty() {
    return !sampleBuffer.peekSample(scratchHolder);
  }

  public boolean lockReadingGroup() {
    return sampleBuffer.lockReadingGroup();
  }

  public boolean getSample(SampleHolder holder) {
    return sampleBuffer.readSample(holder);
  }

  public boolean skipToKeyframeBefore(long timeUs) {
    return sampleBuffer.skipToKeyframeBefore(timeUs);
  }

  /** Long.MIN_VALUE until a sample is written. */
  public long getLargestParsedTimestampUs() {
    return largestParsedTimestampUs;
  }

  /** Starts the chunk's group; a chunk calls it when it begins to write. */
  public void prepareNewWriting(BaseMediaChunk mediaChunk) {
    sampleBuffer.prepareNewWriting(mediaChunk);
    writing = true;
  }

  /** Commits the chunk being written; false when there is none or it came too late. */
  public boolean maybeCommitChunk() {
    if (!writing) {
      return false;
    }
    writing = false;
    return sampleBuffer.maybeCommitChunk();
  }

  public void cancelCurrentWritingSample() {
    writing = false;
    sampleBuffer.cancelCurrentWritingSample();
  }

  public void clear() {
    writing = false;
    sampleBuffer.clear();
    largestParsedTimestampUs = Long.MIN_VALUE;
  }

  @Override
  public void format(MediaFormat format) {}

  @Override
  public int sampleData(ExtractorInput input, int length, boolean allowEndOfInput)
      throws IOException, InterruptedException {
    return sampleBuffer.appendData(input, length, allowEndOfInput);
  }

  @Override
  public void sampleData(ParsableByteArray data, int length) {
    sampleBuffer.appendData(data, length);
  }

  @Override
  public int sampleData(DataSource source, int length, boolean allowEndOfInput)
      throws IOException {
    return sampleBuffer.appendData(source, length, allowEndOfInput);
  }

  @Override
  public void sampleMetadata(long timeUs, int flags, int size, int offset, byte[] encryptionKey) {
    sampleBuffer.commitSample(timeUs, flags, offset, size, encryptionKey);
    largestParsedTimestampUs = Math.max(largestParsedTimestampUs, timeUs);
  }
}
