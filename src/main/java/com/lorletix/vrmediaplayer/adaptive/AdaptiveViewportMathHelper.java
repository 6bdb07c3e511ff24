package com.lorletix.vrmediaplayer.adaptive;

/**
 * The effective pixel ratio at the default 96° field of view, the one the evaluators, the head
 * accuracy meter and the quality score use.
 */
final class AdaptiveViewportMathHelper {

  private static final double DEFAULT_FOV = Math.toRadians(96.0);

  private AdaptiveViewportMathHelper() {}

  static double getEffectiveRatioDefaultFOV(double angularDistance, double offsetDistance) {
    return AdaptiveViewportMath.getEffectiveRatioOfFov(angularDistance, offsetDistance,
        DEFAULT_FOV);
  }
}
