/*
 * The tests load view-prediction JSON in two ways. The first goes through a real ExoPlayer, whose
 * SingleSampleSource reads a temporary file into ViewPredictionTrackRenderer. The others load
 * strings straight into ViewPredictionDataHandler. Each landscape spans pos_start to pos_end in
 * milliseconds and has a global_max in degrees, which predict returns in radians, plus an optional
 * poly55 coefficient list. The tests check lookup by position, finding the next landscape,
 * dropping invalid entries, and how predictions grow with the look-ahead time.
 */
package com.lorletix.vrmediaplayer.adaptive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.MediaFormat;
import com.google.android.exoplayer.SingleSampleSource;
import com.google.android.exoplayer.upstream.DefaultUriDataSource;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ViewPredictionTrackRendererTest {

  /** Two landscapes; in the first the content draws the view to greater yaw. */
  private static final String PREDICTION_DATA = "{\"landscapes\":["
      + "{\"pos_start\":2000,\"pos_end\":3999,\"global_max\":[-90,10]},"
      + "{\"pos_start\":0,\"pos_end\":1999,\"global_max\":[90,0],\"poly55\":"
      + "[0,0.01,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0]}]}";

  @Rule public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void predictionDataLoadsAndPredictsFurtherTheLongerAhead() throws Exception {
    File data = folder.newFile("prediction.json");
    Files.write(data.toPath(), PREDICTION_DATA.getBytes(StandardCharsets.UTF_8));
    // As DashRendererBuilder builds the view prediction track.
    ViewPredictionTrackRenderer renderer = new ViewPredictionTrackRenderer(new SingleSampleSource(
        Uri.fromFile(data), new DefaultUriDataSource(RuntimeEnvironment.getApplication(), "test"),
        MediaFormat.createFormatForMimeType("application/view-prediction", -2)));
    // One renderer, with minimum buffer and rebuffer times of 1000 and 5000 ms.
    ExoPlayer player = ExoPlayer.Factory.newInstance(1, 1000, 5000);
    player.prepare(renderer);
    player.setPlayWhenReady(true);
    long end = System.currentTimeMillis() + 10000;
    // READY means the renderer has taken in the sample. The loop gives up after 10 s, and the
    // lookups below then fail.
    while (player.getPlaybackState() < ExoPlayer.STATE_READY && System.currentTimeMillis() < end) {
      // Advances the clock that the playback thread's work is scheduled by.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
      Thread.sleep(1);
    }
    // The landscapes stay readable on the renderer after the player is released.
    player.release();

    // first covers 0–1999 ms; second is the 2000–3999 ms landscape that follows 500.
    ViewPredictionDataHandler.Landscape first = renderer.getLandscapeByPositionMs(500);
    ViewPredictionDataHandler.Landscape second = renderer.getLandscapeAfterPositionMs(500);
    assertSame(second, renderer.getNextNonOverlapLandscape(first));
    assertSame(second, renderer.getLandscapeByPositionMs(3999));
    // pos_end is inclusive: 3999 finds the landscape, 4000 finds none.
    assertNull(renderer.getLandscapeByPositionMs(4000));

    // The same start point is predicted 100 ms and 1000 ms ahead.
    float[] in100Ms = first.predict(new float[] {0f, 0f}, 100);
    float[] in1000Ms = first.predict(new float[] {0f, 0f}, 1000);
    assertTrue(in100Ms[0] > 0);
    // A ratio of about 10 for 10 times the look-ahead shows the yaw growing in proportion to time
    // here.
    assertEquals(10, in1000Ms[0] / in100Ms[0], 0.5);
    // A landscape without poly55 predicts its global_max: −90° yaw, as radians.
    assertEquals(Math.toRadians(-90), second.predict(new float[] {0f, 0f}, 1000)[0], 1e-6);
  }

  @Test
  public void invalidLandscapesAreDroppedAndNoneLeftFailsTheLoad() {
    ViewPredictionDataHandler handler = new ViewPredictionDataHandler();

    // The entries at 500 and 1500 fall in the first landscape (a three-value poly55) and the third
    // (pitch 100), so the nulls show both were dropped. The second ends before it starts.
    assertTrue(handler.loadPredictionDataFromString("{\"landscapes\":["
        + "{\"pos_start\":0,\"pos_end\":999,\"global_max\":[0,0],\"poly55\":[1,2,3]},"
        + "{\"pos_start\":1000,\"pos_end\":500,\"global_max\":[0,0]},"
        + "{\"pos_start\":1000,\"pos_end\":1999,\"global_max\":[0,100]},"
        + "{\"pos_start\":2000,\"pos_end\":2999,\"global_max\":[45,0]}]}"));
    assertNull(handler.getLandscapeByPositionMs(500));
    assertNull(handler.getLandscapeByPositionMs(1500));
    // predict() with no arguments gives the global_max, 45° → π/4.
    assertEquals(Math.toRadians(45), handler.getLandscapeByPositionMs(2500).predict()[0], 1e-6);

    // A failed load also clears the landscapes loaded before it.
    assertFalse(handler.loadPredictionDataFromString("not json"));
    assertNull(handler.getLandscapeByPositionMs(2500));
  }

  @Test
  public void overlappingAndMixedLandscapesAreFound() {
    ViewPredictionDataHandler handler = new ViewPredictionDataHandler();
    // The landscape at 60–1000 ms contains the three short ones at 100–200, 300–400 and 410–420.
    assertTrue(handler.loadPredictionDataFromString("{\"landscapes\":["
        + "{\"pos_start\":0,\"pos_end\":50,\"global_max\":[0,0],\"poly55\":"
        + "[0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0]},"
        + "{\"pos_start\":60,\"pos_end\":1000,\"global_max\":[30,0]},"
        + "{\"pos_start\":100,\"pos_end\":200,\"global_max\":[0,0]},"
        + "{\"pos_start\":300,\"pos_end\":400,\"global_max\":[0,0]},"
        + "{\"pos_start\":410,\"pos_end\":420,\"global_max\":[0,0]}]}"));

    // The long landscape holds 500, though the last one ends before it.
    assertEquals(Math.toRadians(30), handler.getLandscapeByPositionMs(500).predict()[0], 1e-6);
    // After a polynomial landscape comes a plain one.
    ViewPredictionDataHandler.LandscapePoly55 first =
        (ViewPredictionDataHandler.LandscapePoly55) handler.getLandscapeByPositionMs(10);
    // The landscape after the 0–50 polynomial one is the plain 60–1000 entry.
    assertSame(handler.getLandscapeAfterPositionMs(50), handler.getNextNonOverlapLandscape(first));
  }
}
