/*
 * Stand-in for the BLE module vendor's SDK, which can't be had here.
 */
package com.ble.ble.adaption;

public interface OnResultListener {

    void onSuccess(String address);

    void onError(String address, Error error);
}
