/*
 * Stand-in for the Baidu location SDK (com.baidu.location), which no registry here serves: one
 * location report of LocationClient, built from the platform's android.location.Location.
 */
package com.baidu.location;

import android.location.Location;
import android.location.LocationManager;

/**
 * A location report. getLocType tells what it holds: {@link #TYPE_GPS} and
 * {@link #TYPE_NETWORK} carry a fix, {@link #TYPE_NO_PERMISSION} (167) says the app may not read
 * the location and carries none.
 */
public class BDLocation {
    /** A fix from the GPS provider. */
    public static final int TYPE_GPS = 61;
    /** A fix from the network provider (or any other non-GPS provider). */
    public static final int TYPE_NETWORK = 161;
    /** No fix: the app lacks location permission. */
    public static final int TYPE_NO_PERMISSION = 167;
    /** Indoor state: not known (a platform fix does not tell). */
    public static final int INDOOR_UNKNOWN = -1;

    private final int locType;
    private final double latitude;
    private final double longitude;

    /** A report without a fix. */
    BDLocation(int locType) {
        this.locType = locType;
        this.latitude = 0;
        this.longitude = 0;
    }

    /** A report of the platform fix; its type follows the fix's provider. */
    BDLocation(Location fix) {
        this.locType = LocationManager.GPS_PROVIDER.equals(fix.getProvider()) ? TYPE_GPS : TYPE_NETWORK;
        this.latitude = fix.getLatitude();
        this.longitude = fix.getLongitude();
    }

    public int getLocType() {
        return locType;
    }

    /** The street address; the stand-in does no geocoding, so null. */
    public String getAddrStr() {
        return null;
    }

    /** The country name; the stand-in does no geocoding, so null. */
    public String getCountry() {
        return null;
    }

    /** The country code; the stand-in does no geocoding, so null. */
    public String getCountryCode() {
        return null;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /** Whether the user is indoors; always {@link #INDOOR_UNKNOWN}. */
    public int getUserIndoorState() {
        return INDOOR_UNKNOWN;
    }
}
