/*
 * Computes an approximate quality score for one head orientation and VR format. It asks
 * AdaptiveViewportMath for the effective ratio of three concentric view cones: the full 96° field
 * of view, two thirds of it, and one third of it. It then weights the rings between those cones
 * and rescales the weighted sum from a round view on the sphere to a square view. The coefficients
 * are computed once, statically, and normalised so that each weight times its ring area sums to 1.
 */
package com.lorletix.vrmediaplayer.analytics;

import com.lorletix.vrmediaplayer.adaptive.AdaptiveViewportMath;
import com.lorletix.vrmediaplayer.mpd.VrFormat;

class QualityScoreApproximator {

  /**
   * Relative weights: the centre ring counts twice as much as the outside ring, and the middle
   * ring counts 1.6 times as much.
   */
  private static final double RELATIVE_SCORE_COEF_CENTER = 10.0;
  private static final double RELATIVE_SCORE_COEF_MIDDLE = 8.0;
  private static final double RELATIVE_SCORE_COEF_OUTSIDE = 5.0;

  // field of view of 96 degrees
  private final static double FOV = Math.toRadians(96.0);

  // spherical cap areas of the center, middle and outside rings of the field of view
  private static final double CENTER_AREA = (1.0 - Math.cos(FOV / 6.0)) * 2.0 * Math.PI;
  /**
   * Cap half-angles are FOV/6, FOV/3 and FOV/2 (16°, 32° and 48°), so each ring is a larger cap
   * minus the smaller caps inside it.
   */
  private static final double MIDDLE_AREA = (1.0 - Math.cos(FOV / 3.0)) * 2.0 * Math.PI -
      CENTER_AREA;
  private static final double OUTSIDE_AREA = (1.0 - Math.cos(FOV / 2.0)) * 2.0 * Math.PI -
      MIDDLE_AREA -
      CENTER_AREA;

  /**
   * Dividing by this sum makes SCORE_COEF_CENTER*CENTER_AREA + SCORE_COEF_MIDDLE*MIDDLE_AREA +
   * SCORE_COEF_OUTSIDE*OUTSIDE_AREA equal exactly 1.
   */
  private static final double RELATIVE_SCORE_SUM = (RELATIVE_SCORE_COEF_CENTER * CENTER_AREA) +
      (RELATIVE_SCORE_COEF_MIDDLE * MIDDLE_AREA) + (RELATIVE_SCORE_COEF_OUTSIDE * OUTSIDE_AREA);

  private static final double SCORE_COEF_CENTER = RELATIVE_SCORE_COEF_CENTER / RELATIVE_SCORE_SUM;
  private static final double SCORE_COEF_MIDDLE = RELATIVE_SCORE_COEF_MIDDLE / RELATIVE_SCORE_SUM;
  private static final double SCORE_COEF_OUTSIDE = RELATIVE_SCORE_COEF_OUTSIDE / RELATIVE_SCORE_SUM;

  public static double getScore(float[] headOrientation, VrFormat format) {
    double outsideAreaRatio = AdaptiveViewportMath.getEffectiveRatio(headOrientation, format, FOV);
    // Full cone angles 64° and 32° match the cap half-angles of 32° and 16° used for the ring
    // areas.
    double middleAreaRatio =
        AdaptiveViewportMath.getEffectiveRatio(headOrientation, format, FOV * 2.0 / 3.0);
    double centerAreaRatio =
        AdaptiveViewportMath.getEffectiveRatio(headOrientation, format, FOV / 3.0);

    // weighted sum of the ring ratios
    double circleFovOnSphereScore =
        (SCORE_COEF_CENTER * centerAreaRatio) + (SCORE_COEF_MIDDLE * (middleAreaRatio - centerAreaRatio)) +
            (SCORE_COEF_OUTSIDE * (outsideAreaRatio - middleAreaRatio));

    // Multiplies by the FOV² square and divides by the area of the 48° cap.
    double squareFovOnSphereScore =
        (FOV * FOV * circleFovOnSphereScore) / (2 * Math.PI * (1.0 - Math.cos(FOV / 2.0)));

    // Scales by 6/π, about 1.91.
    double squareFovOnCubeScore = 6.0 * squareFovOnSphereScore / Math.PI;

    return squareFovOnCubeScore;
  }

}
