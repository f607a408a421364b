/*
 * Stand-in for the Baidu location SDK, which can't be had here: a fix in the coordinate type
 * that the client's option asked for, or, when there is none, the type of the failure.
 */
package com.baidu.location;

public class BDLocation {

    public static final int TypeGpsLocation = 61;

    public static final int TypeNetWorkLocation = 161;

    public static final int TypeOffLineLocation = 66;

    /** No provider can give a fix; the coordinates are then Double.MIN_VALUE. */
    public static final int TypeCriteriaException = 62;

    private final double mLatitude;

    private final double mLongitude;

    private final int mLocType;

    BDLocation(double latitude, double longitude, int locType) {
        mLatitude = latitude;
        mLongitude = longitude;
        mLocType = locType;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public int getLocType() {
        return mLocType;
    }
}
