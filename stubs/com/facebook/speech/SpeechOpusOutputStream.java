package com.facebook.speech;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Stand-in for the speech library's Opus encoder (not served, and no Opus encoder is): it encodes
 * nothing and passes the 16-bit PCM it is given on unchanged, each array write as one write.
 */
public class SpeechOpusOutputStream extends FilterOutputStream {
  public SpeechOpusOutputStream(OutputStream out) {
    super(out);
  }

  @Override
  public void write(byte[] buffer, int offset, int count) throws IOException {
    out.write(buffer, offset, count);
  }
}
