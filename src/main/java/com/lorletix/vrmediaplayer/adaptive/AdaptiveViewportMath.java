package com.lorletix.vrmediaplayer.adaptive;

import com.lorletix.vrmediaplayer.VrLog;
import com.lorletix.vrmediaplayer.mpd.VrFormat;
import com.lorletix.vrmediaplayer.mpd.VrMetadata;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helpers that read a viewport's direction from a format id and estimate how much of a format's
 * pixels land inside the field of view.
 */
public final class AdaptiveViewportMath {
  private static final String TAG = "AdaptiveViewportMath";

  // Surface area of the unit sphere.
  private static final double SPHERE_AREA = 4 * Math.PI;
  /**
   * Used as the viewpoint offset when the metadata's offcenter_z holds 1000, which
   * getFormatOffsetDistance treats as unset.
   */
  private static final double DEFAULT_OFFSET = 0.7;
  /**
   * Effective pixel counts are rounded down to a multiple of this. For example, 1,244,160 becomes
   * 1,240,000.
   */
  private static final long OBSCURITY_FACTOR = 10000L;
  /**
   * getEffectiveRatio compares fov to this with ==, so only this exact double takes the helper
   * path.
   */
  private static final double FOV = Math.toRadians(96.0);

  private static final float PI_HALF = (float) Math.PI / 2.0f;
  private static final float PI2 = (float) Math.PI * 2.0f;
  /**
   * The yaw difference is sampled in 72 steps over 2π, which is 5° per step.
   */
  private static final int PRECALC_NUM_YAW = 72;
  private static final int PRECALC_NUM_PITCH = 37;
  private static final float PRECALC_YAW_SCALE = PRECALC_NUM_YAW / PI2;
  /**
   * Pitch runs from -π/2 to π/2 inclusive in 5° steps. With a scale of 36/π, pitch π/2 maps to
   * index 36.
   */
  private static final float PRECALC_PITCH_SCALE = (PRECALC_NUM_PITCH - 1) / (float) Math.PI;
  /**
   * This is indexed [yaw difference][pitch1][pitch2], giving 72 × 37 × 37 = 98,568 doubles. Until
   * precalculateAngularDistance runs, every entry is 0.0.
   */
  private static final double[][][] PRECALCULATED_ANGULAR_DISTANCE = new double
      [PRECALC_NUM_YAW][PRECALC_NUM_PITCH][PRECALC_NUM_PITCH];
  static boolean isAngularDistancePrecalculated = false;

  /**
   * Fills the table only on the first call; later calls do nothing. The second point sits at yaw 0
   * because the distance depends only on the yaw difference.
   */
  public static void precalculateAngularDistance() {
    if (!isAngularDistancePrecalculated) {
      VrLog.d(TAG, "Precalculating angular distance");
      for (int yawIndex = 0; yawIndex < PRECALC_NUM_YAW; yawIndex++) {
        for (int pitchIndex1 = 0; pitchIndex1 < PRECALC_NUM_PITCH; pitchIndex1++) {
          for (int pitchIndex2 = 0; pitchIndex2 < PRECALC_NUM_PITCH; pitchIndex2++) {
            PRECALCULATED_ANGULAR_DISTANCE[yawIndex][pitchIndex1][pitchIndex2] =
                angularDistance(
                    yawIndex / PRECALC_YAW_SCALE,
                    pitchIndex1 / PRECALC_PITCH_SCALE - PI_HALF,
                    0f,
                    pitchIndex2 / PRECALC_PITCH_SCALE - PI_HALF);
          }
        }
      }
      isAngularDistancePrecalculated = true;
      VrLog.d(TAG, "Done precalculating angular distance");
    }
  }

  /**
   * Holds the yaw and pitch (in radians), width and crf read from a format id. Results are cached
   * per id.
   */
  private static class ParsedFormat {
    // Examples:
    // "dash_qf_500w_crf_45_0-7-14-23_p1_0.000yaw_0.000pitch_585.000_11-6-14-19_q1_dash_init.mp4"
    // "dash_sve360_qf_1856w_crf_54_0-73-100-264_p1_0.000yaw_0.000pitch_v1_88.375_162-61-100-97" +
    // "_v2_88.319_162-60-102-97_q1_dash_init.mp4"
    private static final Pattern FACEBOOK_SVE360_WIDTH_CRF_YAW_PITCH_PATTERN =
        Pattern.compile("dash_sve360_qf_(\\d+)w_crf_(\\d+).+?_p\\d+_([\\.\\d\\-]+)yaw_([\\.\\d\\-]+)pitch.*");
    /**
     * matches() anchors the whole id, so ids starting with "dash_sve360_" never match this
     * pattern.
     */
    private static final Pattern FACEBOOK_WIDTH_CRF_YAW_PITCH_PATTERN =
        Pattern.compile("dash_qf_(\\d+)w_crf_(\\d+).+?_p\\d+_([\\.\\d\\-]+)yaw_([\\.\\d\\-]+)pitch.*");
    // y10_p-20_w123
    private static final Pattern YAW_PITCH_WIDTH_PATTERN =
        Pattern.compile("y([\\.\\d\\-]+)_p([\\.\\d\\-]+)(?:_w(\\d+))?");
    /**
     * Grows by one entry for each distinct id, and also keeps null results for ids that could not
     * be parsed.
     */
    private static final HashMap<String, ParsedFormat> parsedFormats = new HashMap<>();
    public final float yaw;
    public final float pitch;
    public final int width;
    // Constant rate factor
    public final int crf;

    private ParsedFormat(float yaw, float pitch, int width, int crf) {
      this.yaw = yaw;
      this.pitch = pitch;
      this.width = width;
      this.crf = crf;
    }

    /**
     * Patterns are tried in order and the first full match wins. Returns null when none match.
     */
    private static ParsedFormat parseInternal(String formatId) {
      ParsedFormat parsedFormat = null;

      Matcher matcher = FACEBOOK_SVE360_WIDTH_CRF_YAW_PITCH_PATTERN.matcher(formatId);
      if (matcher.matches()) {
        parsedFormat = parseStrings(
            matcher.group(3), matcher.group(4), matcher.group(1), matcher.group(2));
      } else {
        matcher = FACEBOOK_WIDTH_CRF_YAW_PITCH_PATTERN.matcher(formatId);
        if (matcher.matches()) {
          parsedFormat = parseStrings(
              matcher.group(3), matcher.group(4), matcher.group(1), matcher.group(2));
        } else {
          matcher = YAW_PITCH_WIDTH_PATTERN.matcher(formatId);
          if (matcher.matches()) {
            // This pattern has no crf, so crf becomes Integer.MAX_VALUE. Width is 0 when the "_w"
            // part is absent.
            parsedFormat = parseStrings(
                matcher.group(1), matcher.group(2), matcher.group(3), null);
          }
        }
      }
      return parsedFormat;
    }

    /**
     * A null id returns null and is never cached.
     */
    public static ParsedFormat parse(String formatId) {
      ParsedFormat parsedFormat;
      if (formatId == null) {
        parsedFormat = null;
      } else {
        // containsKey, not a null check, because a cached value may itself be null. Unparsable ids
        // are therefore not parsed again.
        if (!parsedFormats.containsKey(formatId)) {
          parsedFormats.put(formatId, parseInternal(formatId));
        }

        parsedFormat = parsedFormats.get(formatId);
      }
      return parsedFormat;
    }

    /**
     * Angles arrive in degrees. For "y10_p-20_w123" this gives yaw ≈ 0.1745 rad, pitch ≈ -0.3491
     * rad, width 123 and crf MAX_VALUE. A string such as "1.2.3" passes the regex but fails
     * parseFloat, and that yields null.
     */
    private static ParsedFormat parseStrings(String yaw, String pitch, String width, String crf) {
      ParsedFormat parsedFormat;
      try {
        parsedFormat = new ParsedFormat(
            (float) Math.toRadians(Float.parseFloat(yaw)),
            (float) Math.toRadians(Float.parseFloat(pitch)),
            width != null ? Integer.parseInt(width) : 0,
            crf != null ? Integer.parseInt(crf) : Integer.MAX_VALUE);
      } catch (NumberFormatException e) {
        VrLog.w(TAG, e, "Can't parse a format");
        parsedFormat = null;
      }
      return parsedFormat;
    }
  }

  /**
   * @param formatId The format identifier, which encodes the viewport location.
   * @return An array with the viewport's yaw and pitch.
   */
  public static float[] extractYawAndPitchFromFormatId(String formatId) {
    // Null or unparsable ids yield (0, 0), which is the same result as a viewport at yaw 0, pitch
    // 0.
    float[] location = new float[2];
    ParsedFormat parsedFormat = ParsedFormat.parse(formatId);
    if (parsedFormat != null) {
      location[0] = parsedFormat.yaw;
      location[1] = parsedFormat.pitch;
    }
    return location;
  }

  public static int extractWidthFromFormatId(String formatId) {
    ParsedFormat parsedFormat = ParsedFormat.parse(formatId);
    // Returns 0 both for unparsable ids and for ids without a width.
    return parsedFormat != null ? parsedFormat.width : 0;
  }

  public static int extractCrfFromFormatId(String formatId) {
    ParsedFormat parsedFormat = ParsedFormat.parse(formatId);
    return parsedFormat != null ? parsedFormat.crf : Integer.MAX_VALUE;
  }

  /**
   * @param yp1 A (yaw, pitch) tuple
   * @param yp2 A (yaw, pitch) tuple
   * @return The squared length of the chord between the two points on a unit sphere. This grows
   * monotonically with the arc between them, so it can be used to rank points by their distance
   * to a given point without computing the arc itself.
   */
  public static double relativeAngleDistance(
      float[] yp1, float[] yp2) {
    // Points map to x = cos yaw·cos pitch, y = sin pitch, z = sin yaw·cos pitch. At pitch 0, yaw 0
    // vs π/2 gives 2, and opposite points give 4.
    double xDelta = Math.cos(yp1[0]) * Math.cos(yp1[1])
        - Math.cos(yp2[0]) * Math.cos(yp2[1]);
    double yDelta = Math.sin(yp1[1]) - Math.sin(yp2[1]);
    double zDelta = Math.sin(yp1[0]) * Math.cos(yp1[1])
        - Math.sin(yp2[0]) * Math.cos(yp2[1]);
    return xDelta * xDelta + yDelta * yDelta + zDelta * zDelta;
  }

  /**
   * @param yaw1 First point's yaw in radians
   * @param pitch1 First point's pitch in radians
   * @param yaw2 Second point's yaw in radians
   * @param pitch2 Second point's pitch in radians
   * @return The great angular distance between two points on a sphere using the spherical
   * law of cosines. WARNING: Always returns positive value.
   */
  public static double angularDistance(
      float yaw1, float pitch1, float yaw2, float pitch2) {
    // The cosine of the yaw difference makes yaw wrap around, so yaw 0 vs 2π gives 0. As an
    // example, (0, 0) vs (π/2, 0) gives π/2. Rounding can carry the cosine just past ±1 for equal
    // or opposite points, so it is clamped, else acos would give NaN.
    return Math.acos(Math.max(-1.0, Math.min(1.0, Math.sin(pitch1) * Math.sin(pitch2)
        + Math.cos(pitch1) * Math.cos(pitch2) * Math.cos(yaw1 - yaw2))));
  }

  public static double approxAngularDistance(
      float yaw1, float pitch1, float yaw2, float pitch2) {
    double dis;
    // A pitch outside ±π/2 counts as the farthest possible distance, π.
    if (pitch1 < -PI_HALF || pitch1 > PI_HALF) {
      VrLog.d(TAG, "input pitch " + pitch1 + " out of bound.");
      dis = Math.PI;
    } else if (pitch2 < -PI_HALF || pitch2 > PI_HALF) {
      VrLog.d(TAG, "input pitch " + pitch2 + " out of bound.");
      dis = Math.PI;
    } else {
      // The int cast truncates toward zero, so the error is up to one 5° step. The double modulo
      // maps negative yaw differences into 0..71: a difference of -0.1 rad gives -1.15 → -1 → 71.
      // Pitch indices stay within 0..36 after the range check.
      dis =
          PRECALCULATED_ANGULAR_DISTANCE[
              (((int) ((yaw1 - yaw2) * PRECALC_YAW_SCALE)) % PRECALC_NUM_YAW + PRECALC_NUM_YAW)
                  % PRECALC_NUM_YAW]
              [(((int) ((pitch1 + PI_HALF) * PRECALC_PITCH_SCALE)) % PRECALC_NUM_PITCH
                  + PRECALC_NUM_PITCH) % PRECALC_NUM_PITCH]
              [(((int) ((pitch2 + PI_HALF) * PRECALC_PITCH_SCALE)) % PRECALC_NUM_PITCH
                  + PRECALC_NUM_PITCH) % PRECALC_NUM_PITCH];
    }
    return dis;
  }

  // The angle under which an arc of the unit sphere, centred on the view axis, is seen from a
  // point moved by offsetZ from the sphere's centre along that axis.
  private static double samplingArc(double offsetZ, double arc) {
    // With offsetZ 0 this returns arc unchanged. Moving the viewpoint toward the arc enlarges the
    // angle.
    double y = Math.cos(arc / 2) - offsetZ;
    double x = Math.sin(arc / 2);
    return Math.PI - 2 * Math.atan2(y, x);
  }

  public static int getFormatCrf(VrFormat vrFormat) {
    return vrFormat.getVrMetadata().crf;
  }

  public static double getFormatOffsetDistance(VrMetadata vrMetadata) {
    double dis;
    // Any value other than 1000 is used by magnitude, so the sign of the offset is ignored.
    if (vrMetadata.offcenter_z == 1000) {
      dis = DEFAULT_OFFSET;
    } else {
      dis = Math.abs(vrMetadata.offcenter_z);
    }
    return dis;
  }

  public static double getFormatOffsetDistance(VrFormat vrFormat) {
    return getFormatOffsetDistance(vrFormat.getVrMetadata());
  }

  private static double sphericalArea(double fov) {
    // This is the area of a spherical cap. For 96°: 2π(1 − cos 48°) ≈ 2.079, about 16.5% of the
    // sphere.
    return 2 * Math.PI * (1 - Math.cos(fov / 2));
  }

  /**
   * @param angularDistance Angular distance in radians between the viewing direction and the
   * viewport direction
   * @return The share of the format's pixels that fall into a field of view of {@code fov}
   * looking {@code angularDistance} away from the viewport direction, at most 1
   */
  public static double getEffectiveRatio(double angularDistance, double offsetDistance, double fov) {
    double effectiveRatio;
    // The default FOV has its own implementation.
    if (fov == FOV) {
      effectiveRatio = AdaptiveViewportMathHelper.getEffectiveRatioDefaultFOV(
          angularDistance, offsetDistance);
    } else {
      effectiveRatio = getEffectiveRatioOfFov(angularDistance, offsetDistance, fov);
    }
    return effectiveRatio;
  }

  /**
   * The general computation for any field of view, which the default FOV's own implementation
   * uses too.
   */
  static double getEffectiveRatioOfFov(double angularDistance, double offsetDistance, double fov) {
    double effectiveRatio;
    double xEffectiveRatio;
    // Scaling along the axis through the viewport direction.
    // The viewport direction lies outside the field of view.
    if (angularDistance - 1e-9 > fov / 2) {
      if (angularDistance + fov / 2 > Math.PI) {
        // The field of view reaches past the point opposite to the viewport direction.
        double angleAOY = 2 * Math.PI - angularDistance - fov / 2;
        double porjectionAngleAOY = samplingArc(offsetDistance, 2 * angleAOY);
        double effectiveAngleAOY = porjectionAngleAOY / 2;
        angleAOY = angularDistance - fov / 2;
        porjectionAngleAOY = samplingArc(offsetDistance, 2 * angleAOY);
        double effectiveAngleAOB = porjectionAngleAOY / 2;
        xEffectiveRatio = (2 * Math.PI - effectiveAngleAOY - effectiveAngleAOB) / fov;
      } else {
        double effectiveAngleACB = samplingArc(offsetDistance, 2 * angularDistance + fov);
        double effectiveAngleABC = samplingArc(offsetDistance, 2 * angularDistance - fov);
        xEffectiveRatio = (effectiveAngleACB - effectiveAngleABC) / 2.0 / fov;
      }
    } else {
      // The viewport direction lies inside the field of view.
      double effectiveAngleACB = samplingArc(offsetDistance, 2 * angularDistance + fov);
      double effectiveAngleABC = samplingArc(offsetDistance, fov - 2 * angularDistance);
      xEffectiveRatio = (effectiveAngleACB + effectiveAngleABC) / 2.0 / fov;
    }

    // Scaling along the perpendicular axis.
    double yawDistToPov = angularDistance((float) angularDistance, (float) fov / 2, 0f, 0f);
    double yProjectionAngleAC = samplingArc(offsetDistance, 2 * yawDistToPov);
    // The ratio of the projected angle to the true arc along this axis.
    double yEffectiveAngleAC = yProjectionAngleAC / (2 * yawDistToPov);
    effectiveRatio = xEffectiveRatio * yEffectiveAngleAC
        * sphericalArea(fov) / SPHERE_AREA;

    // Capped so the share never exceeds 1.
    return Math.min(effectiveRatio, 1.0);
  }

  /**
   * Uses the default FOV's own implementation.
   */
  public static double getEffectiveRatio(double angularDistance, double offsetDistance) {
    return AdaptiveViewportMathHelper.getEffectiveRatioDefaultFOV(
        angularDistance, offsetDistance);
  }

  public static double angularDistanceToViewportDirection(
      float[] rotationInFormat, VrFormat vrFormat) {
    VrMetadata.YawPitch yawPitch = vrFormat.getVrMetadata().getYawPitch();
    return angularDistance(
        yawPitch.yaw,
        yawPitch.pitch,
        rotationInFormat[0],
        rotationInFormat[1]);
  }

  public static double approxAngularDistanceToViewportDirection(
      float[] rotationInFormat, VrFormat vrFormat) {
    VrMetadata.YawPitch yawPitch = vrFormat.getVrMetadata().getYawPitch();
    return approxAngularDistance(
        yawPitch.yaw,
        yawPitch.pitch,
        rotationInFormat[0],
        rotationInFormat[1]);
  }

  /**
   * @param rotation The yaw and pitch for the position of interest
   * @param vrFormat The format being considered
   * @param fov      The horizontal field of view
   * @return The share of the format's pixels that fall into the field of view when looking in
   * the direction {@code rotation}
   */
  public static double getEffectiveRatio(
      float[] rotation, VrFormat vrFormat, double fov) {
    double arc = angularDistanceToViewportDirection(rotation, vrFormat);
    return getEffectiveRatio(arc, getFormatOffsetDistance(vrFormat), fov);
  }

  public static long getEffectivePixelArea(VrFormat vrFormat) {
    // Widened to long before multiplying, so sizes whose product exceeds the int range still
    // multiply correctly.
    long formatSize = (long) vrFormat.width * vrFormat.height;
    // This takes stereoscopy into account (generally stereo videos have side-by-side or top-bottom
    // configurations).
    if (vrFormat.getVrMetadata().is_stereoscopic) {
      // Integer division, so an odd pixel count loses half a pixel.
      formatSize /= 2;
    }

    return formatSize;
  }

  /**
   * @param rotation The yaw and pitch for the position of interest
   * @param vrFormat The format being considered
   * @param fov      The horizontal field of view
   * @return The number of pixels that will matter in a particular format given a viewport direction
   * (yaw and pitch)
   */
  public static long getEffectivePixels(
      float[] rotation, VrFormat vrFormat, double fov) {
    double ratio = getEffectiveRatio(rotation, vrFormat, fov);
    // Round down to a multiple of OBSCURITY_FACTOR to obscure the effective pixels.
    return (long) (ratio * getEffectivePixelArea(vrFormat)) / OBSCURITY_FACTOR * OBSCURITY_FACTOR;
  }

  /**
   * The same as {@link #getEffectivePixels(float[], VrFormat, double)} but with {@link
   * #FOV} as its required FOV param.
   */
  public static long getEffectivePixels(float[] rotation, VrFormat vrFormat) {
    return getEffectivePixels(rotation, vrFormat, FOV);
  }
}
