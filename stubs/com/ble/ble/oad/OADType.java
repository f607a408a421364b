/*
 * Stand-in for the BLE module vendor's SDK, which can't be had here.
 */
package com.ble.ble.oad;

public enum OADType {
    cc2640_r2_oad
}
