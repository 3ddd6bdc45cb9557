/*
 * Keeps the freshest position fix for the process in one singleton. The constructor subscribes to
 * GPS and network updates delivered on the main looper and seeds the held fix from the providers'
 * last known positions. After that, the listener and getLocation both replace the held fix only
 * with one at least as new. The getters read the held fix, query last known positions when none is
 * held, and return zeros while no fix exists.
 */
package com.brivaza.aidl.service;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import util.Logging;

/**
 * Process-wide holder of the latest position fix (WGS84). Listens to the GPS and network providers
 * on the main looper; without location permission it simply has no fix (nothing throws).
 */
public class GPSManager {
    /**
     * Minimum interval between updates; the distance threshold passed with it is 0, so movement
     * alone never suppresses an update.
     */
    private static final long MIN_TIME_MS = 1000;
    private static GPSManager instance;

    private final LocationManager locationManager;
    /**
     * Written by the main-looper listener and by getLocation on any caller's thread; volatile so
     * each reader sees the latest reference.
     */
    private volatile Location location;

    private final LocationListener listener = new LocationListener() {
        @Override
        public void onLocationChanged(Location l) {
            Location held = location;
            // Ties are accepted (>=), so of two fixes stamped alike the one that arrives later
            // wins.
            if (held == null || l.getTime() >= held.getTime()) {
                location = l;
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public static synchronized GPSManager newInstance(Context context) {
        if (instance == null) {
            instance = new GPSManager(context.getApplicationContext());
        }
        return instance;
    }

    private GPSManager(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            try {
                locationManager.requestLocationUpdates(provider, MIN_TIME_MS, 0, listener, Looper.getMainLooper());
            } catch (SecurityException | IllegalArgumentException e) {
                Logging.TraceLog(getClass(), "requestLocationUpdates " + provider + " " + e.getMessage());
            }
        }
        getLocation();
    }

    /** true when the GPS provider is switched on. */
    public static boolean chkGpsService(Context context) {
        try {
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            return lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception e) {
            return false;
        }
    }

    /** Takes the providers' last known fix when it is newer than the one held, and returns the fix held. */
    public Location getLocation() {
        Location last = lastKnown();
        // Replaces the held fix only with a strictly newer one, unlike the listener's >=; the held
        // fix is also kept when no last known position exists.
        if (last != null && (location == null || last.getTime() > location.getTime())) {
            location = last;
        }
        return location;
    }

    /** A provider (GPS or network) is switched on. */
    public boolean isGetLocation() {
        return isEnabled(LocationManager.GPS_PROVIDER) || isEnabled(LocationManager.NETWORK_PROVIDER);
    }

    public double getLatitude() {
        Location l = current();
        return l != null ? l.getLatitude() : 0;
    }

    public double getLongitude() {
        Location l = current();
        return l != null ? l.getLongitude() : 0;
    }

    /** km/h */
    public short getSpeed() {
        Location l = current();
        // Converts m/s to km/h: 10 m/s becomes 36, and a fix without speed gives 0.
        return (short) (l != null && l.hasSpeed() ? Math.round(l.getSpeed() * 3.6f) : 0);
    }

    /** bearing in degrees, 0..359 */
    public short getDegree() {
        Location l = current();
        // Rounding can reach 360, which % 360 folds to 0: a bearing of 359.6 gives 0.
        return (short) (l != null && l.hasBearing() ? Math.round(l.getBearing()) % 360 : 0);
    }

    /** fix time, epoch ms (0 without a fix) */
    public long getGPSTime() {
        Location l = current();
        return l != null ? l.getTime() : 0;
    }

    private Location current() {
        Location l = location;
        // With a fix held, returns it without any provider query.
        return l != null ? l : getLocation();
    }

    private Location lastKnown() {
        Location best = null;
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            try {
                Location l = locationManager.getLastKnownLocation(provider);
                // Of the two providers' last positions, the one with the later timestamp wins.
                if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
            } catch (SecurityException | IllegalArgumentException e) {
                // 권한 없음 또는 제공자 없음: 위치 없음
            }
        }
        return best;
    }

    private boolean isEnabled(String provider) {
        try {
            return locationManager.isProviderEnabled(provider);
        } catch (Exception e) {
            return false;
        }
    }
}
