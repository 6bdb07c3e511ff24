package com.lorletix.vrmediaplayer.adaptive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.net.Uri;

import com.google.android.exoplayer.chunk.ContainerMediaChunk;
import com.google.android.exoplayer.chunk.Format;
import com.google.android.exoplayer.chunk.FormatEvaluator;
import com.google.android.exoplayer.chunk.MediaChunk;
import com.google.android.exoplayer.dash.DashChunkSource.RepresentationHolder;
import com.google.android.exoplayer.dash.mpd.Representation;
import com.google.android.exoplayer.upstream.DataSpec;
import com.google.android.exoplayer.upstream.DefaultBandwidthMeter;
import com.lorletix.vrmediaplayer.UnityVrMediaPlayer;
import com.lorletix.vrmediaplayer.mpd.VrFormat;
import com.lorletix.vrmediaplayer.mpd.VrMediaPresentationDescriptionParserTest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The evaluators choose among the pyramid MPD's formats, sorted as AdaptiveDashChunkSource sorts them. */
@RunWith(RobolectricTestRunner.class)
public class ViewportEvaluatorsTest {

  private static final float RIGHT = (float) (Math.PI / 2);

  private UnityVrMediaPlayer player;
  private Format[] formats;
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
    Format facingLeft = format(-RIGHT);
    List<MediaChunk> queue = new ArrayList<>();
    queue.add(chunk(facingLeft, 0));
    queue.add(chunk(facingLeft, 1));
    FormatEvaluator.Evaluation evaluation = new FormatEvaluator.Evaluation();
    evaluation.format = facingLeft;
    evaluation.queueSize = queue.size();

    player.setHeadOrientation(-RIGHT, 0);
    evaluator.evaluate(queue, 0, formats, evaluation);

    // The chunk already playing stays; the next one is loaded again facing the head.
    assertEquals(1, evaluation.queueSize);
    assertSame(format(RIGHT), evaluation.format);
  }

  private Format format(float yaw) {
    for (Format format : formats) {
      if (format.width == 1024 && ((VrFormat) format).getVrMetadata().yaw == yaw) {
        return format;
      }
    }
    throw new AssertionError("no format at yaw " + yaw);
  }

  private static MediaChunk chunk(Format format, int index) {
    return new ContainerMediaChunk(null, new DataSpec(Uri.parse("http://localhost/" + index)), 1,
        format, index * 2000000L, (index + 1) * 2000000L, index, false, null);
  }

  private static void assertFacing(float yaw, Format format) {
    assertEquals(1024, format.width);
    assertEquals(yaw, ((VrFormat) format).getVrMetadata().yaw, 1e-6);
  }
}
