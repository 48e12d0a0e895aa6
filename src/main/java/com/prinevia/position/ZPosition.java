/*
 * Holds one latitude/longitude fix with an optional timestamp and computes the distance between
 * two fixes using Vincenty's iterative method on an ellipsoid. distanceTo passes both coordinate
 * pairs to a private static solver. The solver hands back its figure in a small holder whose only
 * field is the distance, so no bearing is produced.
 */
package com.prinevia.position;

public class ZPosition {
    private double latitude;

    private double longitude;

    private long time;

    /**
     * Positions made without a time carry -1 as their timestamp.
     */
    public ZPosition(double latitude, double longitude) {
        this(latitude, longitude, -1L);
    }

    public ZPosition(double latitude, double longitude, long time) {
        super();

        this.latitude = latitude;
        this.longitude = longitude;
        this.time = time;
    }

    /**
     * Converts both points to reduced latitudes, then refines lambda until successive values agree
     * to a relative 1e-12 or 20 passes have run. The distance uses A, sigma and deltaSigma from
     * the last pass, so a run that does not converge returns its last estimate rather than
     * failing.
     */
    private static BearingDistanceCache computeDistanceAndBearing(double souceLatDegrees,
                                                                  double sourceLonDegrees,
                                                                  double destinationLatDegrees,
                                                                  double destinationLonDegrees) {
        // All the math comes from Vincenty's Formulae

        // Longitude difference
        double l = 0.017453292519943295 * destinationLonDegrees - sourceLonDegrees * 0.017453292519943295;

        // Reduced latitude
        double u1 = Math.atan(Math.tan(souceLatDegrees * 0.017453292519943295) * 0.996647189328169);
        double u2 = Math.atan(0.996647189328169 * Math.tan(destinationLatDegrees * 0.017453292519943295));

        double cosU1 = Math.cos(u1);
        double cosU2 = Math.cos(u2);
        double sinU1 = Math.sin(u1);
        double sinU2 = Math.sin(u2);

        // These products do not depend on lambda, so they are computed once outside the loop.
        double cos = cosU1 * cosU2;
        double sin  = sinU1 * sinU2;

        // The first guess for lambda is the plain longitude difference.
        double lambda = l;
        double aA = 0;
        double sigma = 0;
        double deltaSigma = 0;

        // Iterate until the change in lambda is negligible
        for (int j = 0; j < 20; j++) {
            double cosL = Math.cos(lambda);
            double sinL = Math.sin(lambda);

            double v = cosU2 * sinL;
            double w = cosU1 * sinU2 - sinU1 * cosU2 * cosL;
            double sinS = Math.sqrt(v * v + w * w);

            double cosS = sin + cosL * cos;
            sigma = Math.atan2(sinS, cosS);

            double sinA;
            // Coincident points make sinS zero; forcing sinA to zero avoids dividing by it.
            if (sinS == 0.0) {
                sinA = 0.0;
            } else
                sinA = sinL * cos / sinS;
            double cosSASS = 1.0 - sinA * sinA;
            double cosSS;
            // cosSASS is zero when sinA is plus or minus one, so the midpoint term is set to zero
            // instead of dividing by zero.
            if (cosSASS == 0.0) {
                cosSS = 0.0;
            } else
                cosSS = cosS - sin * 2.0 / cosSASS;

            double uSquared = cosSASS * 0.006739496756586903;
            aA = uSquared / 16384.0 * (((320.0 - 175.0 * uSquared) * uSquared + -768.0) * uSquared + 4096.0) + 1.0;
            double B = uSquared / 1024.0 * (uSquared * ((74.0 - 47.0 * uSquared) * uSquared + -128.0) + 256.0);
            double c = 0.00020955066698943685 * cosSASS * ((4.0 - cosSASS * 3.0) * 0.0033528106718309896 + 4.0);
            double cosS2 = cosSS * cosSS;

            deltaSigma = B * sinS * (cosSS + B / 4.0
                    * ((cosS2 * 2.0 + -1.0) * cosS - B / 6.0 * cosSS * (sinS * 4.0 * sinS + -3.0) * (cosS2 * 4.0 + -3.0)));

            double lc = l + (1.0 - c) * 0.0033528106718309896 * sinA
                    * (sigma + sinS * c * (cosSS + c * cosS * (2.0 * cosSS * cosSS + -1.0)));
            // The change is measured relative to the new value, so iteration stops once a pass
            // moves lambda by less than one part in 10^12.
            if (Math.abs((lc - lambda) / lc) < 1e-12) {
                break;
            }
            lambda = lc;
        }

        // Semi-minor axis of the earth in meters
        BearingDistanceCache results = new BearingDistanceCache();
        // Distance is the semi-minor axis times A times (sigma - deltaSigma), narrowed to float.
        results.mDistance = (float) (6356752.3142 * aA * (sigma - deltaSigma));
        return results;
    }

    /**
     * Measures from this position to dest using coordinates only; timestamps play no part, and
     * dest must not be null because its getters are called directly.
     */
    public float distanceTo(ZPosition dest) {
        BearingDistanceCache results = computeDistanceAndBearing(latitude, longitude, dest.getLatitude(), dest.getLongitude());

        return results.mDistance;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public long getTime() {
        return time;
    }

    /**
     * Carries only the distance, which starts at 0 and is set before the solver returns.
     */
    private static class BearingDistanceCache {
        private float mDistance = 0f;
    }
}
