/*
 * Renders one Opus audio track from a SampleSource by feeding its samples through a native
 * OpusDecoder and handing the decoded buffers to a subclass. Preparation picks the track, enabling
 * seeks and resets the stream flags, and each doSomeWork call reads the format, lazily creates the
 * decoder, drains one output buffer, then feeds input until none can be queued. Output buffers sit
 * in an inner consumer that holds at most one buffer until the subclass accepts it.
 * Discontinuities flush both the consumer and the decoder, and the next queued input is flagged.
 */
package com.lorletix.vrmediaplayer.audio;

import android.annotation.TargetApi;
import android.os.Handler;

import com.google.android.exoplayer.CodecCounters;
import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.MediaFormat;
import com.google.android.exoplayer.MediaFormatHolder;
import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.ext.opus.OpusDecoder;
import com.google.android.exoplayer.ext.opus.OpusDecoderException;
import com.google.android.exoplayer.ext.opus.OpusOutputBuffer;
import com.google.android.exoplayer.util.extensions.InputBuffer;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Decodes and renders audio using the native Opus decoder.
 */
@TargetApi(16)
public abstract class OpusTrackRenderer extends TrackRenderer {

  /**
   * Interface definition for a callback to be notified of {@link OpusTrackRenderer} events.
   */
  public interface EventListener {

    /**
     * Invoked when a decoder error occurs.
     *
     * @param e The corresponding exception.
     */
    void onDecoderError(OpusDecoderException e);
  }

  /**
   * Passed to the OpusDecoder constructor as its initial input buffer size.
   */
  private static final int INITIAL_INPUT_BUFFER_SIZE = 9600;
  /**
   * Used for both the input and the output buffer counts of the decoder.
   */
  private static final int NUM_BUFFERS = 16;

  public final CodecCounters codecCounters = new CodecCounters();

  private final SampleSource.SampleSourceReader mSource;
  private final MediaFormatHolder mFormatHolder;
  private final Handler mEventHandler;
  private final EventListener mEventListener;
  /**
   * Set by doPrepare to the first matching track; every later source call uses it, so it is only
   * meaningful after preparation succeeds.
   */
  private int mTrackIndex;

  private MediaFormat mFormat;
  private OpusDecoder mDecoder;

  /**
   * Holds the one decoded buffer waiting for processOutputBuffer; while it is loaded, no further
   * output buffer is dequeued.
   */
  private OpusOutputBufferConsumer mOutputBufferConsumer;
  /**
   * An input buffer dequeued from the decoder but not yet queued back; keeping it across calls
   * means a NOTHING_READ result does not lose it.
   */
  private InputBuffer mInputBuffer;
  private boolean mInputStreamEnded;
  private boolean mOutputStreamEnded;
  private boolean mSourceIsReady;
  /**
   * Set by flushDecoder and cleared when the next sample buffer is queued, so exactly that buffer
   * carries the discontinuity flag.
   */
  private boolean mNotifyDiscontinuityToDecoder;

  /**
   * @param source The upstream source from which the renderer obtains samples.
   */
  public OpusTrackRenderer(SampleSource source, Handler eventHandler, EventListener eventListener, boolean useAsyncConsumption) {
    // Registers with the source for a reader of its own; the reader is released in onReleased.
    mSource = source.register();
    mEventHandler = eventHandler;
    mEventListener = eventListener;
    mOutputBufferConsumer = new OpusOutputBufferConsumer(useAsyncConsumption);
    mFormatHolder = new MediaFormatHolder();
  }

  @Override
  protected int doPrepare(long positionUs) {
    // While the source is not prepared the renderer stays unprepared and the player is expected to
    // call doPrepare again.
    boolean sourcePrepared = mSource.prepare(positionUs);
    if (!sourcePrepared) {
      return TrackRenderer.STATE_UNPREPARED;
    }

    int trackCount = mSource.getTrackCount();
    for (int i = 0; i < trackCount; i++) {
      // Matching is case-insensitive and the first matching track wins, so a source with several
      // Opus or WebM audio tracks always plays the lowest-indexed one.
      if (mSource.getTrackInfo(i).mimeType.equalsIgnoreCase("audio/opus") || mSource.getTrackInfo(i).mimeType.equalsIgnoreCase("audio/webm")) {
        mTrackIndex = i;
        return TrackRenderer.STATE_PREPARED;
      }
    }
    // no Opus track found
    return TrackRenderer.STATE_IGNORE;
  }

  @Override
  protected void onEnabled(long positionUs, boolean joining) throws ExoPlaybackException {
    mSource.enable(mTrackIndex, positionUs);
    // seekTo resets the stream flags and reports any discontinuity before the consumer starts.
    seekTo(positionUs);
    mOutputBufferConsumer.enable();
  }

  @Override
  protected void onStarted() {
    // do nothing
  }

  @Override
  protected void onStopped() {
    // do nothing
  }

  @Override
  protected void onDisabled() throws ExoPlaybackException {
    mInputBuffer = null;
    mOutputBufferConsumer.disable();
    mSource.disable(mTrackIndex);
    mFormat = null;
    // The finally block makes sure super.onDisabled runs even if releasing the decoder throws.
    try {
      if (mDecoder != null) {
        mDecoder.release();
        mDecoder = null;
        codecCounters.codecReleaseCount++;
      }
    } finally {
      super.onDisabled();
    }
  }

  @Override
  protected void onReleased() {
    mSource.release();
  }

  @Override
  protected boolean isEnded() {
    return mOutputStreamEnded;
  }

  @Override
  protected boolean isReady() {
    // Ready needs a known format plus either buffered source data or a decoded buffer still
    // waiting to be consumed.
    return (mFormat != null) && (mSourceIsReady || mOutputBufferConsumer.isLoaded());
  }

  @Override
  protected void doSomeWork(long positionUs, long elapsedRealtimeUs) throws ExoPlaybackException {
    if (mOutputStreamEnded) {
      return;
    }

    // Must run every call so the source keeps loading; its result feeds isReady.
    mSourceIsReady = mSource.continueBuffering(mTrackIndex, positionUs);
    checkForDiscontinuity(positionUs);
    // The format has to be known before the decoder can be built from its initialization data, so
    // the work stops until a FORMAT_READ arrives.
    if (mFormat == null && !readFormat(positionUs)) {
      return;
    }

    if (mDecoder == null) {
      List<byte[]> initializationData = mFormat.initializationData;

      if (initializationData.size() < 1) {
        throw new ExoPlaybackException("Missing initialization data");
      }

      try {
        // A construction failure is reported to the listener and then rethrown, so the decoder
        // stays null.
        mDecoder = new OpusDecoder(NUM_BUFFERS, NUM_BUFFERS, INITIAL_INPUT_BUFFER_SIZE, initializationData);
      } catch (OpusDecoderException e) {
        notifyDecoderError(e);
        throw new ExoPlaybackException(e);
      }
      mDecoder.start();
      codecCounters.codecInitCount++;
    }

    try {
      // At most one output buffer is drained per call, before input is fed; the loop then queues
      // inputs until feedInputBuffer returns false (no free buffer, no data, or end of stream).
      drainOutputBuffer();
      while (feedInputBuffer(positionUs)) {
      // no op
      }
    } catch (OpusDecoderException e) {
      notifyDecoderError(e);
      throw new ExoPlaybackException(e);
    }

    codecCounters.ensureUpdated();
  }

  private boolean feedInputBuffer(long positionUs) throws OpusDecoderException {
    if (mInputStreamEnded) {
      return false;
    }

    // Reuses a buffer kept from an earlier call; if the decoder has none free, feeding stops for
    // this call.
    if (mInputBuffer == null) {
      mInputBuffer = mDecoder.dequeueInputBuffer();
      if (mInputBuffer == null) {
        return false;
      }
    }

    int result = mSource.readData(mTrackIndex, positionUs, mFormatHolder, mInputBuffer.sampleHolder, false);
    if (result == SampleSource.NOTHING_READ) {
      return false;
    }

    // A mid-stream format change keeps the same input buffer and returns true so the loop reads
    // again into it.
    if (result == SampleSource.FORMAT_READ) {
      mFormat = mFormatHolder.format;
      return true;
    }

    // The end-of-stream marker is queued as an empty flagged buffer, and mInputStreamEnded then
    // stops all further reads until a seek or discontinuity clears it.
    if (result == SampleSource.END_OF_STREAM) {
      // end of stream flag
      mInputBuffer.setFlag(1);
      mDecoder.queueInputBuffer(mInputBuffer);
      mInputBuffer = null;
      mInputStreamEnded = true;
      return false;
    }

    if (mNotifyDiscontinuityToDecoder) {
      mNotifyDiscontinuityToDecoder = false;
      // tells the decoder a discontinuity happened before this buffer
      mInputBuffer.setFlag(2);
    }
    mDecoder.queueInputBuffer(mInputBuffer);
    mInputBuffer = null;
    return true;
  }

  private void drainOutputBuffer() throws OpusDecoderException, ExoPlaybackException {
    // Rethrows a failure recorded by the consumer, which matters when consumption runs
    // asynchronously.
    mOutputBufferConsumer.maybeThrowLastException();
    if (mOutputStreamEnded) {
      return;
    }

    // Only dequeues when nothing is held, so a buffer that processOutputBuffer refused is offered
    // again on the next call.
    if (!mOutputBufferConsumer.isLoaded()) {
      mOutputBufferConsumer.load(mDecoder.dequeueOutputBuffer());
    }
    mOutputBufferConsumer.consume();
  }

  @Override
  protected void maybeThrowError() throws ExoPlaybackException {
    try {
      mSource.maybeThrowError();
    } catch (IOException e) {
      throw new ExoPlaybackException(e);
    }
  }

  @Override
  protected long getDurationUs() {
    return mSource.getTrackInfo(mTrackIndex).durationUs;
  }

  @Override
  protected long getBufferedPositionUs() {
    return mSource.getBufferedPositionUs();
  }

  @Override
  protected void seekTo(long timeUs) {
    mSource.seekToUs(timeUs);
    // Only has an effect once the decoder exists; before that, there is nothing to flush.
    checkForDiscontinuity(timeUs);
    mInputStreamEnded = false;
    mOutputStreamEnded = false;
    mSourceIsReady = false;
  }

  private void checkForDiscontinuity(long positionUs) {
    if (mDecoder == null) {
      return;
    }

    // Passing a null sample holder with the flag set to true only polls for a pending
    // discontinuity and reads no sample data.
    int result = mSource.readData(mTrackIndex, positionUs, mFormatHolder, null, true);
    if (result == SampleSource.DISCONTINUITY_READ) {
      onDiscontinuity(positionUs);
      // onDiscontinuity already flushes when a decoder exists, and this call flushes again.
      flushDecoder();
    }
  }

  /**
   * Protected so subclasses can hook discontinuities; overriders should keep these resets, since
   * isEnded and feeding depend on them.
   */
  protected void onDiscontinuity(long positionUs) {
    mInputStreamEnded = false;
    mOutputStreamEnded = false;
    mSourceIsReady = false;
    if (mDecoder != null) {
      flushDecoder();
    }
  }

  /**
   * Drops the held input buffer and releases the pending output before flushing the decoder, so no
   * buffer from before the discontinuity is queued or rendered afterwards.
   */
  private void flushDecoder() {
    mInputBuffer = null;
    mOutputBufferConsumer.flush();
    mDecoder.flush();
    mNotifyDiscontinuityToDecoder = true;
  }

  private boolean readFormat(long positionUs) throws ExoPlaybackException {
    int result = mSource.readData(mTrackIndex, positionUs, mFormatHolder, null, false);
    if (result == SampleSource.FORMAT_READ) {
      mFormat = mFormatHolder.format;
      // Subclasses get the framework MediaFormat only here, for the first format; later
      // FORMAT_READ results in feedInputBuffer update mFormat without this callback.
      onOutputFormatChanged(mFormat.getFrameworkMediaFormatV16());
      return true;
    }
    return false;
  }

  /**
   * Invoked with a decoded output buffer.
   *
   * @param buffer The output buffer.
   * @throws ExoPlaybackException Thrown if an error occurs handling the output buffer.
   * @return Whether the output buffer has been consumed and can be released.
   */
  protected abstract boolean processOutputBuffer(OpusOutputBuffer buffer) throws ExoPlaybackException;

  /**
   * Invoked when the output {@link android.media.MediaFormat} of the stream changes.
   *
   * @param format The new output format.
   * @throws ExoPlaybackException Thrown in case of an error.
   */
  protected abstract void onOutputFormatChanged(android.media.MediaFormat format) throws ExoPlaybackException;

  /**
   * Invoked when the output of the stream ends, i.e. after a buffer with the end of stream flag
   * has been processed.
   */
  protected abstract void onOutputStreamEnded();

  private void notifyDecoderError(final OpusDecoderException e) {
    // Errors are delivered on the handler's thread and silently dropped unless both a handler and
    // a listener were supplied.
    if (mEventHandler != null && mEventListener != null) {
      mEventHandler.post(new Runnable() {
        @Override
        public void run() {
          mEventListener.onDecoderError(e);
        }
      });
    }
  }

  /**
   * Holds one decoded buffer in an AtomicReference so the renderer thread and an asynchronous
   * consumer can both see it; the consuming and flushing paths lock on this object.
   */
  private class OpusOutputBufferConsumer extends OutputBufferConsumer<ExoPlaybackException> {

    private final AtomicReference<OpusOutputBuffer> mOutputBufferRef = new AtomicReference<OpusOutputBuffer>();

    OpusOutputBufferConsumer(boolean async) {
      super(async, true);
    }

    void load(OpusOutputBuffer outputBuffer) {
      mOutputBufferRef.set(outputBuffer);
    }

    boolean isLoaded() {
      return mOutputBufferRef.get() != null;
    }

    /**
     * In async mode the null check and the locked update keep a flush from releasing the buffer
     * while it is being processed.
     */
    @Override
    protected void consumeSynchronously() throws ExoPlaybackException {
      if (isAsync()) {
        if (mOutputBufferRef.get() != null) {
          synchronized (this) {
            mOutputBufferRef.set(processAndGetRemaining(mOutputBufferRef.get()));
          }
        }
      } else {
        mOutputBufferRef.set(processAndGetRemaining(mOutputBufferRef.get()));
      }
    }

    /**
     * Returns null when the buffer was released (end of stream or accepted) and the same buffer
     * when the subclass refused it, so it stays loaded for a retry.
     */
    OpusOutputBuffer processAndGetRemaining(OpusOutputBuffer outputBuffer) throws ExoPlaybackException {
      if (outputBuffer == null) {
        return null;
      }

      // end of stream flag
      if (outputBuffer.getFlag(1)) {
        // Setting this makes isEnded true and makes doSomeWork return early until a seek or
        // discontinuity clears it.
        mOutputStreamEnded = true;
        onOutputStreamEnded();
        outputBuffer.release();
        return null;
      }

      if (processOutputBuffer(outputBuffer)) {
        outputBuffer.release();
        return null;
      }

      return outputBuffer;
    }

    /**
     * Releases the held buffer so it returns to the decoder; synchronized to match the async
     * consuming path.
     */
    synchronized void flush() {
      OpusOutputBuffer outputBuffer = mOutputBufferRef.get();
      if (outputBuffer != null) {
        outputBuffer.release();
        mOutputBufferRef.set(null);
      }
    }

    /**
     * The base class is disabled first, then any held buffer is released.
     */
    @Override
    public void disable() {
      super.disable();
      flush();
    }
  }

}
