/*
 * Passes every DataSource call through to a wrapped source and logs it, optionally with a stack
 * trace. open allocates a capture buffer of at most BUFFER_SIZE bytes, prefilled with FILL_BYTE.
 * read copies the first bytes delivered into it and logs a hex preview of each chunk. close dumps
 * the captured bytes via LoggingUtil and then resets the state. Calls must run open, then reads,
 * then close, since read and close use the spec and buffer that open sets.
 */
package com.google.android.exoplayer.upstream;

import android.util.Log;

import com.google.android.exoplayer.util.LoggingUtil;

import java.io.IOException;
import java.util.Arrays;

/**
 * For debugging purposes, this source passes through reads from another
 * {@link DataSource}, while logging them.
 */
public class TracingDataSource implements DataSource {

  /**
   * Instantiates a new {@link TracingDataSource} instance.
   *
   * @param tag The log tag to use.
   * @param source The {@link DataSource} to delegate to.
   * @param traceStacks Whether to log a stack trace with each message.
   */
  public TracingDataSource(String tag, DataSource source, boolean traceStacks) {
    tag_ = tag;
    source_ = source;
    traceStacks_ = traceStacks;
  }

  /* DataSource implementation */

  @Override
  public long open(DataSpec dataSpec) throws IOException {
    log(String.format("TracingDataSource(%d).open(%s:%d/%d-%d)", System.identityHashCode(this),
        dataSpec.uri == null ? "NULL" : dataSpec.uri.toString(),
        dataSpec.position, dataSpec.absoluteStreamPosition,
        dataSpec.position + dataSpec.length - 1));
    // The buffer is sized from the requested length, so a length of 300 gives a 300-byte buffer
    // and 5000 gives 1024.
    spec_ = dataSpec;
    // An unbounded (negative) length captures a full buffer.
    data_ = new byte[dataSpec.length < 0 ? BUFFER_SIZE
                                         : Math.min(BUFFER_SIZE, (int) dataSpec.length)];
    Arrays.fill(data_, FILL_BYTE);
    dataOffset_ = 0;
    return source_.open(dataSpec);
  }

  @Override
  public int read(byte[] buffer, int offset, int readLength) throws IOException {
    int ret = source_.read(buffer, offset, readLength);
    // Only the first data_.length bytes of the stream are captured. For example, with a 1024-byte
    // buffer, dataOffset_ at 1000 and a 100-byte read, 24 bytes are copied and dataOffset_ reaches
    // 1024, after which copying stops. A negative ret copies nothing.
    if (dataOffset_ < data_.length && ret >= 0) {
      System.arraycopy(buffer, offset, data_, dataOffset_,
                       Math.min(ret, data_.length - dataOffset_));
      dataOffset_ += Math.min(ret, data_.length - dataOffset_);
    }
    if (ret >= 0) {
      StringBuilder sb = new StringBuilder();
      for (int i = 0; i < ret && i < 8; i++) {
        if (i > 0) sb.append(" ");
        sb.append(String.format("%02x", buffer[offset + i]));
      }
      if (ret >= 8) sb.append(" ...");
      // The logged range is inclusive and offset from spec_.position by totalRead_, which grows
      // after each non-negative read.
      log(String.format("TracingDataSource(%d).read(%d-%d): %s", System.identityHashCode(this),
                spec_.position + totalRead_, spec_.position + totalRead_ + ret - 1, sb.toString()));
      totalRead_ += ret;

    } else {
      log(String.format("TracingDataSource(%d).read(%d)", System.identityHashCode(this), ret));
    }
    return ret;
  }

  @Override
  public void close() throws IOException {
    log(String.format(
            "TracingDataSource(%d).close(); read %d bytes for %s:%d/%d-%d",
            System.identityHashCode(this), totalRead_,
            spec_.uri == null ? "NULL" : spec_.uri.toString(),
            spec_.position, spec_.absoluteStreamPosition,
            spec_.position + spec_.length - 1));
    LoggingUtil.log(tag_, "BYTES", data_, 0, dataOffset_);
    // totalRead_ is not reset by open, so clearing it here is what makes byte counts start from
    // zero when the instance is opened again.
    spec_ = null;
    data_ = null;
    dataOffset_ = 0;
    totalRead_ = 0;

    source_.close();
  }

  private void log(String message) {
    if (traceStacks_) {
      Log.d(tag_, message, new Throwable());
    } else {
      Log.d(tag_, message);
    }
  }

  private byte[] data_;
  int dataOffset_;
  int totalRead_;
  private DataSpec spec_;
  private DataSource source_;
  private final String tag_;
  private final boolean traceStacks_;

  public static final int BUFFER_SIZE = 1024;
  public static final byte FILL_BYTE = (byte)0x5d;
}
