/*
 * Stand-in for the Baidu location SDK, which can't be had here. Of the options, this stand-in
 * acts on the coordinate type; the others tune Baidu's own service.
 */
package com.baidu.location;

public class LocationClientOption {

    String mCoorType = "gcj02";

    public void setCoorType(String coorType) {
        mCoorType = coorType;
    }

    public void setScanSpan(int scanSpan) {
    }

    public void setIsNeedAddress(boolean isNeedAddress) {
    }

    public void setNeedDeviceDirect(boolean needDeviceDirect) {
    }

    public void setOpenGps(boolean openGps) {
    }

    public void setLocationNotify(boolean locationNotify) {
    }

    public void setIgnoreKillProcess(boolean ignoreKillProcess) {
    }

    public void SetIgnoreCacheException(boolean ignoreCacheException) {
    }
}
