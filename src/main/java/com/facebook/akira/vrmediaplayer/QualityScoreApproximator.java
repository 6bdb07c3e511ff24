/*
 * Scores how well a representation serves a 96-degree view at a given rotation. It splits the view
 * into a center cone, a middle ring and an outer ring, and weights each ring's share of the
 * effective ratios from AdaptiveViewportMath, counting the center most.
 */
package com.facebook.akira.vrmediaplayer;

import com.lorletix.vrmediaplayer.adaptive.AdaptiveViewportMath;
import com.lorletix.vrmediaplayer.mpd.VrFormat;

class QualityScoreApproximator {
  private final static double FOV = Math.toRadians(96.0);

  /**
   * Each area is a spherical cap, 2π(1 − cos θ), with a half-angle of a sixth, a third and a half
   * of FOV, matching the full cone angles passed to getEffectiveRatio; the two outer areas
   * subtract the caps inside them.
   */
  private final static double CENTER_AREA =
    2.0 * Math.PI *
    (1.0 - Math.cos(FOV / 6.0));
  private final static double MIDDLE_AREA =
    2.0 * Math.PI *
    (1.0 - Math.cos(FOV / 3.0)) -
    CENTER_AREA;
  private final static double OUTSIDE_AREA =
    2.0 * Math.PI *
    (1.0 - Math.cos(FOV / 2.0)) -
    MIDDLE_AREA - CENTER_AREA;

  private final static double RELATIVE_SCORE_COEF_CENTER = 10.0;
  private final static double RELATIVE_SCORE_COEF_MIDDLE = 8.0;
  private final static double RELATIVE_SCORE_COEF_OUTSIDE = 5.0;

  private final static double RELATIVE_SCORE_SUM =
    RELATIVE_SCORE_COEF_CENTER * CENTER_AREA +
      RELATIVE_SCORE_COEF_MIDDLE * MIDDLE_AREA +
      RELATIVE_SCORE_COEF_OUTSIDE * OUTSIDE_AREA;

  /**
   * Dividing by the area-weighted sum normalizes the weights so that each coefficient times its
   * ring area, summed over all three rings, totals 1.
   */
  private final static double SCORE_COEF_CENTER = RELATIVE_SCORE_COEF_CENTER / RELATIVE_SCORE_SUM;
  private final static double SCORE_COEF_MIDDLE = RELATIVE_SCORE_COEF_MIDDLE / RELATIVE_SCORE_SUM;
  private final static double SCORE_COEF_OUTSIDE = RELATIVE_SCORE_COEF_OUTSIDE / RELATIVE_SCORE_SUM;

  public static double getScore(float[] sampleRotation, VrFormat currentRepresentation) {
    final double edgeRatio = AdaptiveViewportMath.getEffectiveRatio(
      sampleRotation, currentRepresentation, FOV);
    final double middleRatio = AdaptiveViewportMath.getEffectiveRatio(
      sampleRotation, currentRepresentation, 2.0 * FOV / 3.0);
    final double innerRatio = AdaptiveViewportMath.getEffectiveRatio(
      sampleRotation, currentRepresentation, FOV / 3.0);

    final double spherFov96FovScore =
      SCORE_COEF_CENTER * innerRatio +
        SCORE_COEF_MIDDLE * (middleRatio - innerRatio) +
        SCORE_COEF_OUTSIDE * (edgeRatio - middleRatio);

    // Adjustment to account for sphere wrapped in cube
    final double cubeFov96FovScore =
      6.0 * (spherFov96FovScore * FOV * FOV) /
        (Math.PI * 2.0 * (1.0 - Math.cos(FOV / 2.0))) / Math.PI;

    return cubeFov96FovScore;
  }
}
