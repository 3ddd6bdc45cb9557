/*
 * Converts the server's fixed-point integer coordinates back to degrees.
 */
package com.teltatra.incheonjavataxi.util;

/**
 * Map coordinate helpers. The dispatch server sends coordinates as degrees × 1,000,000 in an int,
 * the same scale PSRoot uses for the GPS it sends, so they are already WGS84 degrees once scaled
 * back.
 */
public class UTILMap {

    /**
     * One coordinate component from the server (degrees × 1e6) → degrees, e.g. 37566500 → 37.5665.
     */
    public static double getCoordBesellToWGS84Double(int value) {
        // Dividing by the double 1000000.0 avoids integer division and keeps the fraction and the
        // sign, e.g. 126705200 gives 126.7052.
        return value / 1000000.0;
    }
}
