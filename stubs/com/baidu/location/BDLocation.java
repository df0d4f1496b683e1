/*
 * Stand-in for the Baidu location SDK: one location result as LocationClient delivers it,
 * a result type plus, for a fix, its coordinates and address.
 */
package com.baidu.location;

public class BDLocation {

    /** A fix from the satellite (GPS) provider. */
    public static final int TypeGpsLocation = 61;
    /** A fix from the network provider. */
    public static final int TypeNetWorkLocation = 161;
    /** No fix: the device knows no location (no last fix, or location access refused). */
    public static final int TypeServerError = 167;

    private final int locType;
    private final double latitude;
    private final double longitude;
    private final String addrStr;

    BDLocation(int locType, double latitude, double longitude, String addrStr) {
        this.locType = locType;
        this.latitude = latitude;
        this.longitude = longitude;
        this.addrStr = addrStr;
    }

    public int getLocType() {
        return locType;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /** The address of the fix, "" when none is known. */
    public String getAddrStr() {
        return addrStr;
    }
}
