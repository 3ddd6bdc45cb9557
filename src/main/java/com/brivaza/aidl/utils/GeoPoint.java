/*
 * Immutable pair of doubles; GeoTrans reads an input point and always returns a new one.
 */
package com.brivaza.aidl.utils;

/**
 * A coordinate pair: x = longitude (or TM easting), y = latitude (or TM northing).
 */
public class GeoPoint {
    private final double x;
    private final double y;

    public GeoPoint(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }
}
