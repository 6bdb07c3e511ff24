/*
 * Holds at most one 320x240 AVC encoder with surface input, started and released under the
 * object's lock; start() does nothing while one exists.
 */
package com.lorletix.vrmediaplayer;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.view.Surface;

import java.io.IOException;

/**
 * A small hardware video encoder kept running, fed nothing, while adaptive viewport video
 * decodes. release() may be called without a start and more than once.
 */
public class FakeEncoder {

  private static final String MIME_TYPE = "video/avc";

  private MediaCodec encoder;
  private Surface inputSurface;

  public synchronized void start() throws IOException {
    if (encoder != null) {
      return;
    }
    // With surface input the codec takes its frames from the surface made by createInputSurface(),
    // which must be called after configure() and before start().
    MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, 320, 240);
    format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
        MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
    format.setInteger(MediaFormat.KEY_BIT_RATE, 125000);
    format.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
    format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 10);
    encoder = MediaCodec.createEncoderByType(MIME_TYPE);
    try {
      encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
      inputSurface = encoder.createInputSurface();
      encoder.start();
    } catch (IllegalStateException e) {
      // A failed configure or start frees the codec and the surface before the error goes out as
      // an IOException, so a later start() can try again.
      release();
      throw new IOException(e);
    }
  }

  public synchronized void release() {
    if (encoder != null) {
      encoder.release();
      encoder = null;
    }
    if (inputSurface != null) {
      inputSurface.release();
      inputSurface = null;
    }
  }
}
