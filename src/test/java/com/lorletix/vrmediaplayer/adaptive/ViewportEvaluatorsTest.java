/*
 * Setup prepares a UnityVrMediaPlayer and parses the pyramid MPD. It keeps a RepresentationHolder
 * per format id and sorts the video formats. The tests set the head orientation on the player and
 * run the evaluators. They check which way the chosen format faces and how a stale queue gets
 * trimmed. They also check that head prediction leaves its input array unchanged and that the
 * angular distance from a point to itself is zero. The last test checks that AdaptiveViewportProxy
 * still saves a frame when stop is called in the middle of recording it.
 */
package com.lorletix.vrmediaplayer.adaptive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.net.Uri;

import com.google.android.exoplayer.MediaFormat;
import com.google.android.exoplayer.SingleSampleSource;
import com.google.android.exoplayer.chunk.ContainerMediaChunk;
import com.google.android.exoplayer.chunk.Format;
import com.google.android.exoplayer.chunk.FormatEvaluator;
import com.google.android.exoplayer.chunk.MediaChunk;
import com.google.android.exoplayer.dash.DashChunkSource.RepresentationHolder;
import com.google.android.exoplayer.dash.mpd.Representation;
import com.google.android.exoplayer.upstream.DataSpec;
import com.google.android.exoplayer.upstream.DefaultBandwidthMeter;
import com.lorletix.vrmediaplayer.AdaptiveViewportProxy;
import com.lorletix.vrmediaplayer.UnityVrMediaPlayer;
import com.lorletix.vrmediaplayer.VrMediaPlayer;
import com.lorletix.vrmediaplayer.mpd.VrFormat;
import com.lorletix.vrmediaplayer.mpd.VrMediaPresentationDescriptionParserTest;
import com.lorletix.vrmediaplayer.mpd.VrMetadata;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The evaluators choose among the pyramid MPD's formats, sorted as AdaptiveDashChunkSource sorts them. */
@RunWith(RobolectricTestRunner.class)
public class ViewportEvaluatorsTest {

  /**
   * 90° in radians, compared exactly against the metadata yaw in format().
   */
  private static final float RIGHT = (float) (Math.PI / 2);

  @Rule public TemporaryFolder folder = new TemporaryFolder();

  private UnityVrMediaPlayer player;
  private Format[] formats;
  /**
   * Keyed by format id, so the sort that follows does not affect lookups.
   */
  private final HashMap<String, RepresentationHolder> holders = new HashMap<>();

  @Before
  public void setUp() throws Exception {
    player = new UnityVrMediaPlayer(RuntimeEnvironment.getApplication());
    player.prepare();
    List<Representation> video = VrMediaPresentationDescriptionParserTest.parsePyramid()
        .periods.get(0).adaptationSets.get(0).representations;
    formats = new Format[video.size()];
    for (int i = 0; i < formats.length; i++) {
      formats[i] = video.get(i).format;
      holders.put(formats[i].id, new RepresentationHolder(video.get(i)));
    }
    // Sorted after the holders are filled; format() and the evaluators see this order.
    Arrays.sort(formats, VrFormat.DECREASING_METADATA_QUALITY_COMPARATOR);
  }

  @Test
  public void eachEvaluatorPicksTheFormatFacingTheHeadAndMovesWhenItTurns() {
    AdaptiveViewportEvaluator[] evaluators = {
        new ViewportOptimizedEvaluator(player, new DefaultBandwidthMeter(null, null), 8000000,
            0.75, 1.0, 0),
        new TimeBasedViewportOptimizedEvaluator(player, new DefaultBandwidthMeter(null, null),
            new HeadOrientationAccuracyMeter(), new LoadTimeAccuracyMeter(), 8000000, 0.75, 1.0,
            0)};
    for (AdaptiveViewportEvaluator evaluator : evaluators) {
      evaluator.setRepresentationHolders(holders);
      FormatEvaluator.Evaluation evaluation = new FormatEvaluator.Evaluation();

      // The evaluators turn the head's yaw around: looking left faces the format at yaw 90°.
      player.setHeadOrientation(-RIGHT, 0);
      // Empty queue, playback at position 0.
      evaluator.evaluate(Collections.<MediaChunk>emptyList(), 0, formats, evaluation);
      assertFacing(RIGHT, evaluation.format);

      player.setHeadOrientation(RIGHT, 0);
      evaluator.evaluate(Collections.<MediaChunk>emptyList(), 0, formats, evaluation);
      assertFacing(-RIGHT, evaluation.format);
      assertEquals(10001, evaluation.trigger);
    }
  }

  @Test
  public void queuedChunkThatCanBeLoadedAgainInTime() {
    ViewportOptimizedEvaluator evaluator = new ViewportOptimizedEvaluator(player,
        new DefaultBandwidthMeter(null, null), 8000000, 0.75, 1.0, 0);
    evaluator.setRepresentationHolders(holders);
    // The 1024-wide format facing yaw −90°.
    Format facingLeft = format(-RIGHT);
    List<MediaChunk> queue = new ArrayList<>();
    // Two chunks of 2 s each, with times in microseconds: 0–2 s and 2–4 s.
    queue.add(chunk(facingLeft, 0));
    queue.add(chunk(facingLeft, 1));
    FormatEvaluator.Evaluation evaluation = new FormatEvaluator.Evaluation();
    evaluation.format = facingLeft;
    evaluation.queueSize = queue.size();

    // Looking left points at the yaw +90° format, so both queued chunks face the wrong way.
    player.setHeadOrientation(-RIGHT, 0);
    evaluator.evaluate(queue, 0, formats, evaluation);

    // The chunk already playing stays; the next one is loaded again facing the head.
    assertEquals(1, evaluation.queueSize);
    // assertSame works because format() returns an element of the same sorted array.
    assertSame(format(RIGHT), evaluation.format);
  }

  @Test
  public void landscapePredictionLeavesTheKnownOrientationAsItWas() {
    ViewportOptimizedEvaluator evaluator = new ViewportOptimizedEvaluator(player,
        new DefaultBandwidthMeter(null, null), 8000000, 0.75, 1.0, 0);
    // Both setters return the evaluator, so the calls chain.
    evaluator.setContentBasedHeadPrediction(true).setLandscapeViewPrediction(true);
    // No landscape yet, so the prediction fades towards the origin.
    player.viewPredictionRenderer = new ViewPredictionTrackRenderer(new SingleSampleSource(
        Uri.parse("http://localhost/prediction.json"), null,
        MediaFormat.createFormatForMimeType("application/view-prediction", -2)));
    float[] known = {0.6f, 0.3f};

    // With these times the result is half the known angles: 0.6 → 0.3 and 0.3 → 0.15.
    float[] predicted = evaluator.getHeadOrientationPrediction(1000, known, 1500);

    assertArrayEquals(new float[] {0.3f, 0.15f}, predicted, 1e-6f);
    // A delta of zero requires the caller's array to be exactly unchanged.
    assertArrayEquals(new float[] {0.6f, 0.3f}, known, 0f);
  }

  @Test
  public void lookingAtTheViewportIsNoDistanceFromIt() {
    float pitch = (float) Math.toRadians(9);
    // A point compared with itself must give a distance within 1e-6 of zero, even with a nonzero
    // pitch.
    assertEquals(0, AdaptiveViewportMath.angularDistance(0f, pitch, 0f, pitch), 1e-6);
  }

  @Test
  public void stoppingWhileAFrameIsRecordedSavesThatFrame() throws Exception {
    final File sessions = folder.newFolder();
    // A one-element array lets the thread refer to a proxy that is assigned after the thread is
    // created.
    final AdaptiveViewportProxy[] proxy = new AdaptiveViewportProxy[1];
    final Thread stop = new Thread() {
      @Override
      public void run() {
        proxy[0].onStop();
      }
    };
    // The player's thread stops playback while the render thread records the second frame.
    proxy[0] = new AdaptiveViewportProxy(sessions, player,
        new VrMediaPlayer.AdaptiveViewportController() {
          private int frames;

          @Override
          public float[] getHeadOrientationPrediction(double predictionTimeS) {
            // On the second prediction, during the second rendered frame, onStop starts on another
            // thread. This frame waits for it, but for at most 500 ms.
            if (++frames == 2) {
              stop.start();
              try {
                stop.join(500);
              } catch (InterruptedException e) {
                throw new AssertionError(e);
              }
            }
            // The frame count goes in the first element, so each recorded line differs.
            return new float[] {frames, 0f, 0f};
          }

          @Override
          public void onViewportChange(String id, VrMetadata metadata, long videoPtsNs) { }
        });
    proxy[0].startRecording("race");
    proxy[0].onTextureRendered(0);
    proxy[0].onTextureRendered(1);
    // The stop thread must finish before the session file is read.
    stop.join();

    // The file is named after the recording name. Two lines means the frame interrupted by the
    // stop was still written.
    assertEquals(2, Files.readAllLines(new File(sessions, "session_race").toPath()).size());
  }

  private Format format(float yaw) {
    for (Format format : formats) {
      // Picks the first 1024-wide format, in sorted order, whose yaw equals the given float
      // exactly. If there is none, it throws.
      if (format.width == 1024 && ((VrFormat) format).getVrMetadata().yaw == yaw) {
        return format;
      }
    }
    throw new AssertionError("no format at yaw " + yaw);
  }

  private static MediaChunk chunk(Format format, int index) {
    // A chunk with no data source, covering index × 2 s to (index + 1) × 2 s in microseconds, with
    // chunk index equal to index.
    return new ContainerMediaChunk(null, new DataSpec(Uri.parse("http://localhost/" + index)), 1,
        format, index * 2000000L, (index + 1) * 2000000L, index, false, null);
  }

  private static void assertFacing(float yaw, Format format) {
    assertEquals(1024, format.width);
    assertEquals(yaw, ((VrFormat) format).getVrMetadata().yaw, 1e-6);
  }
}
