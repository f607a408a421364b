/*
 * Stand-in for the BLE module vendor's SDK, which can't be had here.
 */
package com.ble.ble.oad;

import com.ble.ble.BleService;

public class OADManager {

    public static OADProxy getOADProxy(BleService service, OADListener listener, OADType type) {
        return new OADProxy(service, listener);
    }
}
