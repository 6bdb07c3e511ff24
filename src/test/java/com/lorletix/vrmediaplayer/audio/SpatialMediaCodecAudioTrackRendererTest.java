/*
 * A Robolectric ShadowAudioTrack listener collects every byte written to the audio device into
 * played. Each test first sets the channel count through onOutputFormatChanged, then hands PCM
 * buffers straight to processOutputBuffer. The expected values are, per frame, the average of the
 * even-indexed channels for left and the odd-indexed ones for right, over every track mixed.
 * Tracks of one layout share one spatializer, and only the primary track's buffer causes output.
 */
package com.lorletix.vrmediaplayer.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.net.Uri;

import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.extractor.ExtractorSampleSource;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

/** Decoded buffers go in as the MediaCodec renderer hands them on; the audio device's PCM comes out. */
@RunWith(RobolectricTestRunner.class)
public class SpatialMediaCodecAudioTrackRendererTest {

  /**
   * Frames per buffer; assertStereo expects exactly one buffer of stereo output.
   */
  private static final int FRAMES = 1024;

  private final ByteArrayOutputStream played = new ByteArrayOutputStream();
  private final ShadowAudioTrack.OnAudioDataWrittenListener device =
      (track, data, format) -> played.write(data, 0, data.length);
  /**
   * Never read by these tests; the renderers only need a source to be constructed.
   */
  private final SampleSource source =
      new ExtractorSampleSource(Uri.parse("file:///sdcard/movie.mp4"), null, null, 0);
  private MediaCodec codec;

  @BeforeClass
  public static void loadNatives() {
    // VrMediaPlayer loads the library in the app.
    System.loadLibrary("vrmediaplayer");
  }

  @Before
  public void setUp() throws Exception {
    ShadowAudioTrack.addAudioDataListener(device);
    // Passed to processOutputBuffer, while the data arrives in the ByteBuffer argument.
    codec = MediaCodec.createByCodecName("c2.android.aac.decoder");
  }

  @After
  public void tearDown() {
    ShadowAudioTrack.removeAudioDataListener(device);
  }

  @Test
  public void mixesATrackThroughTheSpatializerIntoStereo() throws Exception {
    // With UNKNOWN as the layout the factory must return this renderer type, or the cast fails.
    SpatialMediaCodecAudioTrackRenderer renderer =
        (SpatialMediaCodecAudioTrackRenderer) AudioRendererFactory.getTrackRenderer(source,
            "audio/mp4a-latm", AudioChannelLayout.UNKNOWN, null, false, null);
    renderer.onOutputFormatChanged(null, pcmFormat(4));

    assertTrue(renderer.processOutputBuffer(0, 0, codec, pcm(1000, 2000, 3000, 4000), info(), 0,
        false));

    // For the frame (1000, 2000, 3000, 4000): left = (1000 + 3000) / 2 = 2000, right = (2000 +
    // 4000) / 2 = 3000.
    assertStereo(2000, 3000);
  }

  @Test
  public void tracksOfALayoutMixOnTheAudioDeviceSecondaryFirst() throws Exception {
    AudioSpatializer spatializer = TbeAudioSpatializer.getInstance(AudioChannelLayout.TBE_4_4_2);
    // Track numbers 1–3 share one spatializer, and true marks track 1 as the primary.
    SpatialMediaCodecAudioTrackRenderer primary = new SpatialMediaCodecAudioDeviceTrackRenderer(
        source, null, true, null, null, spatializer, 1, true);
    SpatialMediaCodecAudioTrackRenderer second = new SpatialMediaCodecAudioDeviceTrackRenderer(
        source, null, true, null, null, spatializer, 2, false);
    SpatialMediaCodecAudioTrackRenderer third = new SpatialMediaCodecAudioDeviceTrackRenderer(
        source, null, true, null, null, spatializer, 3, false);
    primary.onOutputFormatChanged(null, pcmFormat(4));
    second.onOutputFormatChanged(null, pcmFormat(4));
    third.onOutputFormatChanged(null, pcmFormat(2));

    // Secondary buffers are accepted but not played: the device stays silent until the primary
    // arrives.
    assertTrue(second.processOutputBuffer(0, 0, codec, pcm(100, 200, 300, 400), info(), 0, false));
    assertTrue(third.processOutputBuffer(0, 0, codec, pcm(500, 700), info(), 0, false));
    assertEquals(0, played.size());
    assertTrue(primary.processOutputBuffer(0, 0, codec, pcm(1000, 2000, 3000, 4000), info(), 0,
        false));

    // Left is 4900 / 5 = 980 and right is 7300 / 5 = 1460, over five even-indexed and five
    // odd-indexed channels.
    assertStereo((1000 + 3000 + 100 + 300 + 500) / 5, (2000 + 4000 + 200 + 400 + 700) / 5);
  }

  @Test
  public void aSeekDropsWhatASecondaryTrackHadLeftOfItsBuffer() throws Exception {
    AudioSpatializer spatializer = TbeAudioSpatializer.getInstance(AudioChannelLayout.TBE_4_4_2);
    // getInstance returns the spatializer for the layout, and reset clears audio buffered in it by
    // earlier use.
    spatializer.reset();
    // The primary is set up but never fed, so nothing is mixed.
    new SpatialMediaCodecAudioDeviceTrackRenderer(source, null, true, null, null, spatializer, 1,
        true).onOutputFormatChanged(null, pcmFormat(4));
    SpatialMediaCodecAudioTrackRenderer second = new SpatialMediaCodecAudioDeviceTrackRenderer(
        source, null, true, null, null, spatializer, 2, false);
    second.onOutputFormatChanged(null, pcmFormat(2));
    // Without the other tracks nothing is mixed, and the spatializer holds 8192 frames of a
    // track: the ninth buffer waits.
    for (int buffer = 0; buffer < 8; buffer++) {
      assertTrue(second.processOutputBuffer(0, 0, codec, pcm(1, 2), info(), 0, false));
    }
    // Eight buffers of 1024 frames fill the 8192 frames, so the ninth is refused.
    assertFalse(second.processOutputBuffer(0, 0, codec, pcm(1, 2), info(), 0, false));

    // Clearing the spatializer and seeking must also drop the leftover from the refused buffer.
    spatializer.reset();
    second.seekTo(0);
    ByteBuffer half = pcm(1, 2);
    half.limit(half.limit() / 2);
    // A fresh 512-frame buffer is accepted once the leftover is gone.
    assertTrue(second.processOutputBuffer(0, 0, codec, half, info(), 0, false));
    // Leaves the spatializer empty for whoever uses it next.
    spatializer.reset();
  }

  private void assertStereo(int left, int right) {
    // Device output is read as little-endian 16-bit samples, alternating left and right.
    ShortBuffer samples = ByteBuffer.wrap(played.toByteArray()).order(ByteOrder.LITTLE_ENDIAN)
        .asShortBuffer();
    assertEquals(FRAMES * 2, samples.remaining());
    for (int frame = 0; frame < FRAMES; frame++) {
      assertEquals(left, samples.get());
      assertEquals(right, samples.get());
    }
  }

  private static MediaFormat pcmFormat(int channels) {
    MediaFormat format = MediaFormat.createAudioFormat("audio/raw", 48000, channels);
    return format;
  }

  /** FRAMES frames of 16-bit PCM, each channel holding its own value. */
  private static ByteBuffer pcm(int... channelValues) {
    // Bytes = frames × channels × 2.
    ByteBuffer buffer = ByteBuffer.allocate(FRAMES * channelValues.length * 2)
        .order(ByteOrder.LITTLE_ENDIAN);
    for (int frame = 0; frame < FRAMES; frame++) {
      for (int value : channelValues) {
        buffer.putShort((short) value);
      }
    }
    // The flip sets the limit to the bytes written and the position to 0, ready for reading.
    buffer.flip();
    return buffer;
  }

  private static MediaCodec.BufferInfo info() {
    MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
    info.set(0, 0, 0, 0);
    return info;
  }
}
