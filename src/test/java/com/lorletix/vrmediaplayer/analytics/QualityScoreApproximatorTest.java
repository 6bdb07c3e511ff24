/*
 * The first test scores three pyramid representations against a head looking right (yaw π/2). The
 * one facing that way must score highest, the one to the side next, and the one behind lowest but
 * still above zero. The second test passes if a rendered frame reaches the analytics before any
 * movie is loaded without throwing.
 */
package com.lorletix.vrmediaplayer.analytics;

import static org.junit.Assert.assertTrue;

import com.google.android.exoplayer.dash.mpd.Representation;
import com.lorletix.vrmediaplayer.UnityVrMediaPlayer;
import com.lorletix.vrmediaplayer.mpd.VrFormat;
import com.lorletix.vrmediaplayer.mpd.VrMediaPresentationDescriptionParserTest;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class QualityScoreApproximatorTest {

  @Test
  public void scoreRanksFormatsByHowTheyFaceTheHead() throws Exception {
    List<Representation> video = VrMediaPresentationDescriptionParserTest.parsePyramid()
        .periods.get(0).adaptationSets.get(0).representations;
    // Yaw π/2 and pitch 0.
    float[] lookingRight = {(float) (Math.PI / 2), 0f};

    // Representation indexes 1, 0 and 3 are taken in the pyramid MPD's own order, not sorted.
    double facing = QualityScoreApproximator.getScore(lookingRight, format(video, 1));
    double aside = QualityScoreApproximator.getScore(lookingRight, format(video, 0));
    double behind = QualityScoreApproximator.getScore(lookingRight, format(video, 3));

    assertTrue(facing + " > " + aside, facing > aside);
    assertTrue(aside + " > " + behind, aside > behind);
    assertTrue(behind > 0);
  }

  @Test
  public void adaptiveViewportAnalyticsTakeAFrameBeforeTheFirstMovie() {
    FacebookAdaptiveViewportAnalytics analytics = new FacebookAdaptiveViewportAnalytics(
        new UnityVrMediaPlayer(RuntimeEnvironment.getApplication()), "test");
    // Passes as long as no exception is thrown.
    analytics.onTextureRendered(0, new float[] {0f, 0f, 0f});
  }

  private static VrFormat format(List<Representation> representations, int index) {
    return (VrFormat) representations.get(index).getFormat();
  }
}
