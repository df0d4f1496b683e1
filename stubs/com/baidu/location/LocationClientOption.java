/*
 * Stand-in for the Baidu location SDK: the options a LocationClient is set up with.
 */
package com.baidu.location;

public class LocationClientOption {

    /** How the location is found; high accuracy uses both GPS and the network. */
    public enum LocationMode {
        Hight_Accuracy
    }

    String coorType;
    LocationMode locationMode = LocationMode.Hight_Accuracy;
    boolean isNeedAddress;
    boolean needDeviceDirect;
    String prodName;
    int scanSpan;

    /**
     * The coordinate system asked for (the callers ask "bd09ll"). The stand-in keeps it but
     * reports coordinates as the platform gives them.
     */
    public void setCoorType(String coorType) {
        this.coorType = coorType;
    }

    public void setLocationMode(LocationMode locationMode) {
        this.locationMode = locationMode;
    }

    /** Whether each fix carries an address (looked up with the platform Geocoder). */
    public void setIsNeedAddress(boolean isNeedAddress) {
        this.isNeedAddress = isNeedAddress;
    }

    /** Whether the device heading is wanted; the stand-in reports none. */
    public void setNeedDeviceDirect(boolean needDeviceDirect) {
        this.needDeviceDirect = needDeviceDirect;
    }

    /**
     * How often to locate, in ms (1000 or more; the SDK's default 0 locates once). The stand-in
     * keeps it but reports each new fix as the platform gives it.
     */
    public void setScanSpan(int scanSpan) {
        this.scanSpan = scanSpan;
    }

    /** The product name the requests are made under. */
    public void setProdName(String prodName) {
        this.prodName = prodName;
    }
}
