/*
 * Stand-in for the BLE module vendor's SDK, which can't be had here: the TI OAD service and its
 * image block characteristic.
 */
package com.ble.gatt;

import java.util.UUID;

public class GattAttributes {

    public static final UUID TI_OAD_Service = UUID.fromString("f000ffc0-0451-4000-b000-000000000000");

    public static final UUID TI_OAD_Image_Block = UUID.fromString("f000ffc2-0451-4000-b000-000000000000");
}
