/*
 * Projects longitude/latitude onto the plane grid with a Transverse Mercator series; convert
 * chooses the path, and every other value is derived from the ellipsoid constants. A same-type
 * request returns a copy, and any pair other than GEO to TM throws IllegalArgumentException.
 */
package com.brivaza.aidl.utils;

/**
 * Coordinate conversion. Supported: GEO (0, WGS84 degrees, x = lon, y = lat) to TM (2, metres).
 * TM here is the Korean central belt on the GRS80 ellipsoid: origin 38°N 127°E, scale 1,
 * false easting 200000 m, false northing 500000 m (Transverse Mercator series, Snyder 8-9..8-10;
 * GRS80 and WGS84 differ by well under a millimetre here).
 */
public class GeoTrans {
    public static final int GEO = 0;
    public static final int TM = 2;

    private static final double A = 6378137.0;
    private static final double F = 1 / 298.257222101;
    /**
     * First eccentricity squared, from the flattening as e² = 2f − f²; EP2 is the second
     * eccentricity squared.
     */
    private static final double E2 = 2 * F - F * F;
    private static final double EP2 = E2 / (1 - E2);
    private static final double LAT0 = Math.toRadians(38);
    private static final double LON0 = Math.toRadians(127);
    private static final double K0 = 1.0;
    private static final double FALSE_E = 200000;
    private static final double FALSE_N = 500000;

    public static GeoPoint convert(int srcType, int dstType, GeoPoint in) {
        if (srcType == dstType) return new GeoPoint(in.getX(), in.getY());
        if (srcType == GEO && dstType == TM) return geoToTm(in);
        throw new IllegalArgumentException("unsupported conversion " + srcType + " -> " + dstType);
    }

    private static GeoPoint geoToTm(GeoPoint in) {
        double phi = Math.toRadians(in.getY());
        double sin = Math.sin(phi), cos = Math.cos(phi), tan = Math.tan(phi);
        // Radius of curvature in the prime vertical at this latitude.
        double n = A / Math.sqrt(1 - E2 * sin * sin);
        double t = tan * tan;
        double c = EP2 * cos * cos;
        // Longitude offset from 127°E in radians, scaled by cos φ; it drives both series below.
        double a = (Math.toRadians(in.getX()) - LON0) * cos;
        double x = K0 * n * (a + (1 - t + c) * Math.pow(a, 3) / 6
                + (5 - 18 * t + t * t + 72 * c - 58 * EP2) * Math.pow(a, 5) / 120);
        double y = K0 * (meridian(phi) - meridian(LAT0) + n * tan * (a * a / 2
                + (5 - t + 9 * c + 4 * c * c) * Math.pow(a, 4) / 24
                + (61 - 58 * t + t * t + 600 * c - 330 * EP2) * Math.pow(a, 6) / 720));
        // Worked case: 127°E, 38°N gives a = 0 and equal meridian arcs, so x = y = 0 and the
        // result is (200000, 500000).
        return new GeoPoint(FALSE_E + x, FALSE_N + y);
    }

    /** meridian arc length from the equator to latitude phi */
    private static double meridian(double phi) {
        // Series in e², e⁴ and e⁶, truncated after the sin 6φ term.
        double e4 = E2 * E2, e6 = e4 * E2;
        return A * ((1 - E2 / 4 - 3 * e4 / 64 - 5 * e6 / 256) * phi
                - (3 * E2 / 8 + 3 * e4 / 32 + 45 * e6 / 1024) * Math.sin(2 * phi)
                + (15 * e4 / 256 + 45 * e6 / 1024) * Math.sin(4 * phi)
                - (35 * e6 / 3072) * Math.sin(6 * phi));
    }
}
