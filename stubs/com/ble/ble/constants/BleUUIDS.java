/*
 * Stand-in for the BLE module vendor's SDK, which can't be had here: the UUIDs of the module's
 * transparent-data service. CHARACTERS[0] takes the app's writes, CHARACTERS[1] notifies the
 * lock's answers, CHARACTERS[2] is the module's register.
 */
package com.ble.ble.constants;

import java.util.UUID;

public class BleUUIDS {

    public static final UUID PRIMARY_SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");

    public static final UUID[] CHARACTERS = {
            UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb"),
            UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb"),
            UUID.fromString("0000fff3-0000-1000-8000-00805f9b34fb")};

    /** The client characteristic configuration descriptor that switches notifications. */
    public static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
}
