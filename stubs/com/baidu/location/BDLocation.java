/*
 * Stand-in for the Baidu location SDK, which can't be had here: a fix in the coordinate type
 * that the client's option asked for.
 */
package com.baidu.location;

public class BDLocation {

    private final double mLatitude;

    private final double mLongitude;

    BDLocation(double latitude, double longitude) {
        mLatitude = latitude;
        mLongitude = longitude;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }
}
