/*
 * Holds the view prediction track's landscapes: time ranges in milliseconds, each with a target
 * yaw and pitch, and for some a fifth-degree polynomial over yaw and pitch.
 * loadPredictionDataFromString replaces the list from a JSON object, keeps only valid entries,
 * sorts them by start and writes each entry's index. The lookup methods depend on that order and
 * those indexes, so they give useful results only after a successful load. Callers find a
 * landscape by playback position and ask it to predict a yaw and pitch in radians. A plain
 * landscape returns its fixed maximum, while a polynomial landscape turns the given pose step by
 * step on the unit sphere along the polynomial's gradient.
 */
package com.lorletix.vrmediaplayer.adaptive;

import com.lorletix.vrmediaplayer.VrLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ViewPredictionDataHandler {
    private static final String TAG = "ViewPredictionDataHandler";
    /**
     * Once a load succeeds, entries are sorted by start ascending, then by end descending, and
     * each entry's index field matches its slot here. Every load replaces the list, so Landscape
     * objects from an earlier load carry indexes into old data.
     */
    private final ArrayList<Landscape> landscapeData = new ArrayList<Landscape>();

    /**
     * Scans forward from the slot after l, so l must come from the current data. Returns the first
     * entry whose start lies strictly after l's end. Example: for l=[0,999] followed by [500,1500]
     * and [1000,2000], the first is skipped and [1000,2000] is returned. Returns null when no such
     * entry follows.
     */
    public Landscape getNextNonOverlapLandscape(Landscape l) {
        for (int i = l.index+1; i < landscapeData.size(); ++i) {
            Landscape candidate = landscapeData.get(i);
            if (candidate.startPositionMs > l.endPositionMs) {
                return candidate;
            }
        }
        return null;
    }

    public Landscape getNextNonOverlapLandscape(LandscapePoly55 l) {
        // The next landscape may be a plain one.
        return getNextNonOverlapLandscape((Landscape) l);
    }

    /**
     * Uses a binary search to find the first Landscape that starts after position positionMs.
     * If no Landscape starts after the position, null is returned.
     */
    public Landscape getLandscapeAfterPositionMs(long positionMs) {
        Landscape result = null;
        int b_ix = 0;
        int e_ix = landscapeData.size() - 1;
        // Searching only makes sense if the last entry starts after positionMs, since compare is
        // negative when the start is later; otherwise no entry does, and null is kept. An empty
        // list gives e_ix -1, which also keeps null.
        if (e_ix >= 0 && landscapeData.get(e_ix).compare(positionMs) < 0) {
            // Invariant: entry e_ix starts after positionMs. A middle entry that starts at or
            // before positionMs (compare >= 0) moves b_ix past it; otherwise e_ix drops to the
            // middle. Example: starts 0, 1000 and 2000 with position 1500: the middle starts
            // before, b_ix becomes 2, and the loop ends on the entry starting at 2000.
            while (e_ix > b_ix) {
                if (landscapeData.get((e_ix + b_ix) / 2).compare(positionMs) >= 0) {
                    b_ix = (e_ix + b_ix) / 2 + 1;
                } else {
                    e_ix = (e_ix + b_ix) / 2;
                }
            }
            result = landscapeData.get(e_ix);
        }
        return result;
    }

    /**
     * Gets the Landscape data at the current position. This function searches the start times
     * (binary where the middle starts after the position) to find a Landscape that contains the
     * current position. If no Landscape corresponds to the current position, null is returned.
     */
    public Landscape getLandscapeByPositionMs(long positionMs) {
        if (landscapeData.isEmpty()) {
            return null;
        }
        if (landscapeData.size() == 1) {
            if (landscapeData.get(0).compare(positionMs) == 0) {
                return landscapeData.get(0);
            }
            return null;
        }
        int b_ix = 0;
        int e_ix = landscapeData.size() - 1;
        while (b_ix <= e_ix) {
            // The lowest remaining entry has the earliest start. If it starts after positionMs
            // (negative result), every later entry does too because the list is sorted by start,
            // so nothing can contain the position.
            int cmp = landscapeData.get(b_ix).compare(positionMs);
            if (cmp == 0) {
                return landscapeData.get(b_ix);
            } else if (cmp < 0) {
                return null;
            }
            // An entry that ends before positionMs rules out no other: end times are not sorted,
            // so an earlier, longer landscape may still contain the position.
            cmp = landscapeData.get(e_ix).compare(positionMs);
            if (cmp == 0) {
                return landscapeData.get(e_ix);
            }
            cmp = landscapeData.get((e_ix + b_ix) / 2).compare(positionMs);
            if (cmp == 0) {
                return landscapeData.get((e_ix + b_ix) / 2);
            } else if (cmp > 0) {
                // mid ends before positionMs, so only the checked ends are dropped.
                b_ix++;
                e_ix--;
            } else {
                // The middle entry starts after positionMs, so start order rules out it and every
                // entry after it, and the upper bound moves below it.
                e_ix = (e_ix + b_ix) / 2 - 1;
                b_ix++;
            }
        }
        // Reached when the bounds cross without any checked entry containing the position.
        return null;
    }

    /**
     * Gets the loaded Landscape data from the string
     * At the end, sort the loaded data by start time
     */
    public boolean loadPredictionDataFromString(String predictionDataString) {
        VrLog.d(TAG, "Begin loading prediction data from string");

        // The list is cleared first, so a failed or empty load leaves no landscapes and the
        // lookups return null.
        landscapeData.clear();

        JSONObject predictionData;
        try {
            predictionData = new JSONObject(predictionDataString);
        } catch (JSONException e) {
            VrLog.d(TAG, "Invalid view prediction data.");
            // Input that is not a JSON object fails the load with an empty list.
            return false;
        }

        JSONArray landscapes;
        try {
            // A missing or non-array "landscapes" key leaves the list empty, so the load returns
            // false below.
            landscapes = predictionData.getJSONArray("landscapes");
        } catch (JSONException e) {
            VrLog.d(TAG, "No valid landscape in prediction data.");
            landscapes = null;
        }

        if (landscapes != null) {
            for (int i = 0; i < landscapes.length(); i++) {
                JSONObject oneLandscape;
                try {
                    oneLandscape = landscapes.getJSONObject(i);
                } catch (JSONException e) {
                    VrLog.d(TAG, "No valid landscape in prediction data.");
                    // An entry that is not an object stops the scan, and entries already read are
                    // kept.
                    break;
                }

                Landscape landscape;
                // Any JSONException in this block, such as a missing pos_start or global_max,
                // drops only this entry and the loop goes on.
                try {
                    // Either polynomial key makes a polynomial landscape. When both are present,
                    // "poly55" wins, which marks the coefficients as taking degrees; "poly55rad"
                    // marks them as taking radians.
                    if (oneLandscape.has("poly55") || oneLandscape.has("poly55rad")) {
                        // global_max holds yaw then pitch as whole degrees, and the constructor
                        // converts them to radians.
                        landscape = new LandscapePoly55(
                                oneLandscape.getLong("pos_start"),
                                oneLandscape.getLong("pos_end"),
                                oneLandscape.getJSONArray("global_max").getInt(0),
                                oneLandscape.getJSONArray("global_max").getInt(1));

                        JSONArray poly55;
                        if (oneLandscape.has("poly55")) {
                            ((LandscapePoly55) landscape).setPolyTakesRadInputs(false);
                            poly55 = oneLandscape.getJSONArray("poly55");
                        } else {
                            ((LandscapePoly55) landscape).setPolyTakesRadInputs(true);
                            poly55 = oneLandscape.getJSONArray("poly55rad");
                        }
                        // Exactly 21 coefficients are needed, one per term of poly55. Any other
                        // length silently drops the entry.
                        if (poly55.length() == 21) {
                            ((LandscapePoly55) landscape).coef = new double[21];
                            for (int j = 0; j < 21; ++j) {
                                ((LandscapePoly55) landscape).coef[j] = poly55.getDouble(j);
                            }
                            if (landscape.isValid()) {
                                landscapeData.add(landscape);
                            }
                        }
                    } else {
                        landscape = new Landscape(
                                oneLandscape.getLong("pos_start"),
                                oneLandscape.getLong("pos_end"),
                                oneLandscape.getJSONArray("global_max").getInt(0),
                                oneLandscape.getJSONArray("global_max").getInt(1));
                        if (landscape.isValid()) {
                            landscapeData.add(landscape);
                        }
                    }
                } catch (JSONException ignored) {
                }
            }
        }

        boolean parseSuccessful;
        if (landscapeData.isEmpty()) {
            VrLog.d(TAG, "No valid view prediction data.");
            parseSuccessful = false;
        } else {
            VrLog.d(TAG, "Sorting loaded prediction data");

            // Orders by start ascending and, for equal starts, by end descending so the longest
            // comes first. Example: [0,500], [0,900] and [200,300] sort as [0,900], [0,500],
            // [200,300].
            Collections.sort(landscapeData, new Comparator<Landscape>() {
                @Override
                public int compare(Landscape l1, Landscape l2) {
                    return (int) (l1.startPositionMs == l2.startPositionMs ? l2.endPositionMs - l1.endPositionMs : l1.startPositionMs - l2.startPositionMs);
                }
            });
            // Indexes are written after sorting so getNextNonOverlapLandscape can resume from an
            // entry's own slot.
            for (int i = 0; i < landscapeData.size(); i++) {
                landscapeData.get(i).index = i;
            }
            VrLog.d(TAG, "Done loading prediction data");
            parseSuccessful = true;
        }
        return parseSuccessful;
    }

    /**
     * One time range with its target direction. Both ends are inclusive milliseconds, and the
     * fields are package-visible so the handler and the subclass read and set them directly.
     */
    public static class Landscape {
        long startPositionMs;
        long endPositionMs;
        /**
         * Yaw then pitch, in radians.
         */
        float[] globalMaxRad;
        /**
         * Inclusive length, so start 1000 and end 1999 give 1000.
         */
        long lengthMs;
        /**
         * Set by the handler after sorting.
         */
        int index;

        public Landscape(long startPositionMs, long endPositionMs, int globalMaxYaw, int globalMaxPitch) {
            this.startPositionMs = startPositionMs;
            this.endPositionMs = endPositionMs;
            this.globalMaxRad = new float[] {(float) Math.toRadians(globalMaxYaw), (float) Math.toRadians(globalMaxPitch)};
            this.lengthMs = endPositionMs - startPositionMs + 1;
        }

        /**
         * Requires non-negative times with start strictly before end. Yaw must lie between -π and
         * π and pitch between -π/2 and π/2, checked on the converted radians.
         */
        public boolean isValid() {
            return startPositionMs >= 0
                    && endPositionMs >= 0
                    && startPositionMs < endPositionMs
                    && globalMaxRad[0] >= -Math.PI
                    && globalMaxRad[0] <= Math.PI
                    && globalMaxRad[1] >= -Math.PI/2
                    && globalMaxRad[1] <= Math.PI/2;
        }

        public String toString() {
            return "position=["
                    + startPositionMs
                    + ","
                    + endPositionMs
                    + "]; global_max=("
                    + Math.toDegrees(globalMaxRad[0])
                    + ","
                    + Math.toDegrees(globalMaxRad[1])
                    + ")";
        }

        /**
         * Returns -1 when the range starts after positionMs, 1 when it ended before it, and 0 when
         * the position lies in the inclusive range. Example: for [1000,1999], 999 gives -1, 1999
         * gives 0 and 2000 gives 1.
         */
        public int compare(long positionMs) {
            return startPositionMs > positionMs ? -1 : endPositionMs < positionMs ? 1 : 0;
        }

        public boolean contains(long positionMs) {
            return compare(positionMs) == 0;
        }

        public float[] predict() {
            // A copy, so a caller writing to it leaves this landscape unchanged.
            return globalMaxRad.clone();
        }

        /**
         * Ignores the pose and the time span and returns a copy of the fixed maximum.
         */
        public float[] predict(float[] startPoseRad, long dtMs) {
            return predict();
        }
    }

    /**
     * A landscape whose prediction follows a fifth-degree polynomial in yaw and pitch. coef must
     * hold 21 values before isValid, toString or predict runs, since each of them reads it.
     */
    public static final class LandscapePoly55 extends Landscape {

        // Gains for the prediction alterations
        private static final double G = 0.1;

        /**
         * Half-width, in degrees, of the central-difference step in getGradient; it is converted
         * to radians when the polynomial takes radians.
         */
        private static final double EPSILON = 0.5;

        public double[] coef;
        /**
         * Default time step used by the two-argument predict.
         */
        private static final int STEP_MS = 10;

        /**
         * When true, getGradient feeds the polynomial radians; otherwise it feeds degrees.
         */
        private boolean polyTakesRadInputs = false;


        public LandscapePoly55(long startPositionMs, long endPositionMs, int globalMaxYaw, int globalMaxPitch) {
            super(startPositionMs, endPositionMs, globalMaxYaw, globalMaxPitch);
        }

        public LandscapePoly55 setPolyTakesRadInputs(boolean value) {
            polyTakesRadInputs = value;
            return this;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append(super.toString());
            sb.append("; poly55=[");
            sb.append(coef[0]);
            for (int i = 1; i < 21; i++) {
                sb.append(',');
                sb.append(coef[i]);
            }
            sb.append(']');
            return sb.toString();
        }

        @Override
        public boolean isValid() {
            // Adds the coefficient count to the base range checks.
            return super.isValid() && coef.length == 21;
        }

        /**
         * Sums every monomial of total degree 0 through 5, ordered by degree and, within a degree,
         * by falling power of yaw: 1 + 2 + 3 + 4 + 5 + 6 = 21 terms. The arguments are degrees or
         * radians according to polyTakesRadInputs, even though the parameters are named for
         * degrees.
         */
        private double poly55(double yawDeg, double pitchDeg) {
            // following terms depend on coefficient ordering; do not change ordering
            return coef[0]
                    + coef[1] * yawDeg
                    + coef[2] * pitchDeg
                    + coef[3] * yawDeg * yawDeg
                    + coef[4] * yawDeg * pitchDeg
                    + coef[5] * pitchDeg * pitchDeg
                    + coef[6] * yawDeg * yawDeg * yawDeg
                    + coef[7] * yawDeg * yawDeg * pitchDeg
                    + coef[8] * yawDeg * pitchDeg * pitchDeg
                    + coef[9] * pitchDeg * pitchDeg * pitchDeg
                    + coef[10] * yawDeg * yawDeg * yawDeg * yawDeg
                    + coef[11] * yawDeg * yawDeg * yawDeg * pitchDeg
                    + coef[12] * yawDeg * yawDeg * pitchDeg * pitchDeg
                    + coef[13] * yawDeg * pitchDeg * pitchDeg * pitchDeg
                    + coef[14] * pitchDeg * pitchDeg * pitchDeg * pitchDeg
                    + coef[15] * yawDeg * yawDeg * yawDeg * yawDeg * yawDeg
                    + coef[16] * yawDeg * yawDeg * yawDeg * yawDeg * pitchDeg
                    + coef[17] * yawDeg * yawDeg * yawDeg * pitchDeg * pitchDeg
                    + coef[18] * yawDeg * yawDeg * pitchDeg * pitchDeg * pitchDeg
                    + coef[19] * yawDeg * pitchDeg * pitchDeg * pitchDeg * pitchDeg
                    + coef[20] * pitchDeg * pitchDeg * pitchDeg * pitchDeg * pitchDeg;
        }

        /**
         * Estimates the polynomial's slope at the pose by central differences: each partial is the
         * change across a span of 2·eps around the point, with the pose converted to the
         * polynomial's input unit first.
         */
        private double[] getGradient(float[] startPoseRad) {
            double yaw, pitch, eps, polyYawPlusPitch, polyYawMinusPitch, polyYawPitchPlus, polyYawPitchMinus, dyaw, dpitch;
            if (polyTakesRadInputs) {
                yaw = startPoseRad[0];
                pitch = startPoseRad[1];
                eps = Math.toRadians(EPSILON);
            } else {
                yaw = Math.toDegrees(startPoseRad[0]);
                pitch = Math.toDegrees(startPoseRad[1]);
                eps = EPSILON;
            }
            polyYawPlusPitch = poly55(yaw + eps, pitch);
            polyYawMinusPitch = poly55(yaw - eps, pitch);
            polyYawPitchPlus = poly55(yaw, pitch + eps);
            polyYawPitchMinus = poly55(yaw, pitch - eps);
            // The difference passes through Math.toRadians before the division. Example in degree
            // mode: if poly55 rises by 1 from yaw-0.5 to yaw+0.5, dyaw is toRadians(1)/2/0.5,
            // about 0.0175.
            dyaw = Math.toRadians(polyYawPlusPitch - polyYawMinusPitch) / 2 / eps;
            dpitch = Math.toRadians(polyYawPitchPlus - polyYawPitchMinus) / 2 / eps;
            return new double[]{dyaw, dpitch};
        }

        public float[] predict(float[] startPoseRad, long dtMs) {
            // Steps of STEP_MS, so the prediction follows the landscape for dtMs (at most its
            // length).
            return predict(startPoseRad, dtMs, STEP_MS);
        }

        /**
         * Moves startPoseRad in place and returns the same array; a dtMs at or below zero returns
         * it untouched. The span is capped at lengthMs, and stepMs must be above zero for the loop
         * to end.
         */
        public float[] predict(float[] startPoseRad, long dtMs, long stepMs) {
            if (dtMs > 0) {
                long dt = Math.min(dtMs, lengthMs);
                Cartesian currentCart = new Cartesian(startPoseRad);
                // Runs ceil(dt/stepMs) steps, so dt 25 with stepMs 10 steps at 0, 10 and 20.
                for (long deltaT = 0; deltaT < dt; deltaT += stepMs) {
                    // startPoseRad is rewritten at the end of each step, so the gradient is taken
                    // at the current pose. The resulting angle-axis vector turns the current
                    // direction toward the pose shifted by that gradient.
                    Cartesian gradientCart = new Cartesian(currentCart, getGradient(startPoseRad));
                    // Scales that rotation by G·stepMs²/2, which is 0.1·100/2 = 5 with the default
                    // step.
                    Cartesian deltaCart = gradientCart.scale(G * stepMs * stepMs / 2);
                    currentCart.rotate(deltaCart);
                    startPoseRad[0] = (float) currentCart.getYaw();
                    startPoseRad[1] = (float) currentCart.getPitch();
                }
            }
            return startPoseRad;
        }

        /*
         * Cartesian coordinate: x -> cos(pitch)sin(yaw); y -> cos(pitch)cos(yaw); z -> sin(pitch)
         */
        private final class Cartesian {
            /**
             * Maps yaw and pitch in radians to a unit vector. Yaw 0 and pitch 0 give (0,1,0), and
             * yaw π/2 gives (1,0,0).
             */
            public Cartesian(double yaw, double pitch) {
                x = Math.cos(pitch) * Math.sin(yaw);
                y = Math.cos(pitch) * Math.cos(yaw);
                z = Math.sin(pitch);
            }

            public Cartesian(float yaw, float pitch) {
                this((double) yaw, (double) pitch);
            }

            /**
             * Degree variant that converts to radians first.
             */
            public Cartesian(int yawDeg, int pitchDeg) {
                this(Math.toRadians(yawDeg), Math.toRadians(pitchDeg));
            }

            public Cartesian(double x, double y, double z) {
                this.x = x;
                this.y = y;
                this.z = z;
            }

            public Cartesian(double[] eulerRad) {
                this(eulerRad[0], eulerRad[1]);
            }

            public Cartesian(float[] eulerRad) {
                this(eulerRad[0], eulerRad[1]);
            }

            public Cartesian(int[] eulerDeg) {
                this(eulerDeg[0], eulerDeg[1]);
            }

            /**
             * Builds the rotation vector that carries startCart to the direction at its yaw and
             * pitch plus the given offsets. The axis is the cross product of the two unit vectors,
             * and the length is the angle between them.
             */
            public Cartesian(Cartesian startCart, double[] deltaYawPitchRad) {
                Cartesian endCart = new Cartesian(startCart.getYaw() + deltaYawPitchRad[0], startCart.getPitch() + deltaYawPitchRad[1]);
                // For unit vectors, a chord length d gives the angle 2·asin(d/2); for example, d =
                // √2 gives π/2.
                double thetaRad = 2 * Math.asin(Math.sqrt((startCart.x - endCart.x) * (startCart.x - endCart.x) + (startCart.y - endCart.y) * (startCart.y - endCart.y) + (startCart.z - endCart.z) * (startCart.z - endCart.z)) / 2);
                double sinThetaRad = Math.sin(thetaRad);
                // When the sine is not positive, as for identical directions, the zero vector
                // stands for no rotation.
                if (sinThetaRad <= 0) {
                    this.x = 0;
                    this.y = 0;
                    this.z = 0;
                } else {
                    this.x = startCart.y * endCart.z - startCart.z * endCart.y;
                    this.y = startCart.z * endCart.x - startCart.x * endCart.z;
                    this.z = startCart.x * endCart.y - startCart.y * endCart.x;
                    // The cross product of two unit vectors has length sin θ, so multiplying by
                    // θ/sin θ makes its length θ.
                    this.x *= thetaRad / sinThetaRad;
                    this.y *= thetaRad / sinThetaRad;
                    this.z *= thetaRad / sinThetaRad;
                }
            }

            public double getMagnitude() {
                return Math.sqrt(x * x + y * y + z * z);
            }

            /**
             * Rotates this vector in place about angleAxis by that vector's length, using
             * Rodrigues' rotation matrix, and returns this. angleAxis is normalized in place, so
             * the caller's vector changes; a zero-length axis leaves this vector unchanged.
             */
            public Cartesian rotate(Cartesian angleAxis) {
                double theta = angleAxis.getMagnitude();
                if (theta != 0) {
                    angleAxis.scale(1 / theta);
                    double cosTheta = Math.cos(theta);
                    double sinTheta = Math.sin(theta);
                    double tmpX = x * (angleAxis.x * angleAxis.x * (1 - cosTheta) + cosTheta)
                            + y * (angleAxis.x * angleAxis.y * (1 - cosTheta) - angleAxis.z * sinTheta)
                            + z * (angleAxis.x * angleAxis.z * (1 - cosTheta) + angleAxis.y * sinTheta);
                    double tmpY = x * (angleAxis.y * angleAxis.x * (1 - cosTheta) + angleAxis.z * sinTheta)
                            + y * (angleAxis.y * angleAxis.y * (1 - cosTheta) + cosTheta)
                            + z * (angleAxis.y * angleAxis.z * (1 - cosTheta) - angleAxis.x * sinTheta);
                    double tmpZ = x * (angleAxis.z * angleAxis.x * (1 - cosTheta) - angleAxis.y * sinTheta)
                            + y * (angleAxis.z * angleAxis.y * (1 - cosTheta) + angleAxis.x * sinTheta)
                            + z * (angleAxis.z * angleAxis.z * (1 - cosTheta) + cosTheta);

                    x = tmpX;
                    y = tmpY;
                    z = tmpZ;
                }
                return this;
            }

            /**
             * Scales in place and returns this, so predict can chain it straight into rotate.
             */
            public Cartesian scale(double scale) {
                x *= scale;
                y *= scale;
                z *= scale;
                return this;
            }

            /**
             * Inverse of the yaw mapping: atan2(x, y) is 0 along +y and π/2 along +x.
             */
            public double getYaw() {
                return Math.atan2(x, y);
            }

            /**
             * Takes pitch from z against the horizontal length, so the vector need not have unit
             * length.
             */
            public double getPitch() {
                return Math.atan2(z, Math.hypot(x, y));
            }

            public double x;
            public double y;
            public double z;
        }
    }
}
