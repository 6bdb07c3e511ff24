package com.google.android.exoplayer.ext.opus;

import com.google.android.exoplayer.util.extensions.InputBuffer;

import java.util.ArrayDeque;
import java.util.List;

/**
 * Stand-in for ExoPlayer v1's Opus extension decoder (not served; the real one is libopus through
 * JNI). It decodes nothing: each queued input comes out as an empty output buffer with the input's
 * timestamp and end-of-stream flag.
 */
public final class OpusDecoder {

  private final ArrayDeque<InputBuffer> availableInputs = new ArrayDeque<>();
  private final ArrayDeque<OpusOutputBuffer> availableOutputs = new ArrayDeque<>();
  private final ArrayDeque<OpusOutputBuffer> decoded = new ArrayDeque<>();

  public OpusDecoder(int numInputBuffers, int numOutputBuffers, int initialInputBufferSize,
      List<byte[]> initializationData) throws OpusDecoderException {
    if (initializationData.isEmpty() || initializationData.get(0).length < 19) {
      throw new OpusDecoderException("Header size is too small.");
    }
    for (int i = 0; i < numInputBuffers; i++) {
      InputBuffer inputBuffer = new InputBuffer();
      inputBuffer.sampleHolder.replaceBuffer(initialInputBufferSize);
      availableInputs.add(inputBuffer);
    }
    for (int i = 0; i < numOutputBuffers; i++) {
      availableOutputs.add(new OpusOutputBuffer(this));
    }
  }

  public void start() {}

  public synchronized InputBuffer dequeueInputBuffer() throws OpusDecoderException {
    InputBuffer inputBuffer = availableInputs.poll();
    if (inputBuffer != null) {
      inputBuffer.reset();
    }
    return inputBuffer;
  }

  /**
   * Each input is answered at once and goes straight back to the free pool, so this throws when
   * every output buffer has been dequeued and not yet released.
   */
  public synchronized void queueInputBuffer(InputBuffer inputBuffer) throws OpusDecoderException {
    OpusOutputBuffer outputBuffer = availableOutputs.poll();
    if (outputBuffer == null) {
      throw new OpusDecoderException("No output buffer free");
    }
    outputBuffer.reset();
    outputBuffer.init(0);
    outputBuffer.timestampUs = inputBuffer.sampleHolder.timeUs;
    if (inputBuffer.getFlag(1)) {
      outputBuffer.setFlag(1);
    }
    decoded.add(outputBuffer);
    availableInputs.add(inputBuffer);
  }

  public synchronized OpusOutputBuffer dequeueOutputBuffer() throws OpusDecoderException {
    return decoded.poll();
  }

  synchronized void releaseOutputBuffer(OpusOutputBuffer outputBuffer) {
    availableOutputs.add(outputBuffer);
  }

  public synchronized void flush() {
    availableOutputs.addAll(decoded);
    decoded.clear();
  }

  public void release() {
    flush();
  }
}
