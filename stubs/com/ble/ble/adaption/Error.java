/*
 * Stand-in for the BLE module vendor's SDK, which can't be had here.
 */
package com.ble.ble.adaption;

public class Error {

    private final int mErrorCode;

    public Error(int errorCode) {
        mErrorCode = errorCode;
    }

    public int getErrorCode() {
        return mErrorCode;
    }
}
