/*
 * Column names and the content URI of the devices table behind the device content provider;
 * BluetoothLocationUtil updates rows by matching JID. _ID and _COUNT come from BaseColumns.
 */
package com.dortevex.ccds.bluetooth;

import android.net.Uri;
import android.provider.BaseColumns;

public class DeviceMetaData implements BaseColumns {

    /**
     * Not final, but AUTHORITY_URI and CONTENT_URI are computed from it once, so reassigning it
     * later changes neither of them.
     */
    public static String AUTHORITY = "com.dortevex.ccds.device.provider";

    public static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);

    public static final String TABLE_NAME = "devices";

    /**
     * AUTHORITY_URI with the table name appended; every update in BluetoothLocationUtil targets
     * it.
     */
    public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, TABLE_NAME);

    public static final String ADD_USER = "add_user";

    public static final String REL_USER = "reluser";//被添加的用户

    public static final String JID = "jid";

    public static final String MODEL = "model";

    public static final String VERSION = "version";

    /**
     * Set to true by the location callbacks when the device was flagged as walking.
     */
    public static final String ONLINE = "online";

    public static final String PRODUCT_ID = "product_id";

    public static final String OWNER = "owner";

    public static final String MAC = "mac";

    public static final String NAME = "name";

    public static final String PASSWORD = "password";

    public static final String LOCK = "lock";

    public static final String BIND_ID = "bindid";

    /**
     * Holds the System.currentTimeMillis() value that savePhoneholderLocation writes.
     */
    public static final String PARKING_TIME = "parking_time";

    public static final String ADDRESS = "address";

    public static final String WEATHER = "weather";

    public static final String BATTERY = "battery";

    public static final String FAIL = "fail";

    /**
     * LATITUDE and LONGITUDE hold the Baidu-coordinate values written by the location callbacks.
     */
    public static final String LATITUDE = "latitude";

    public static final String LONGITUDE = "longitude";

    public static final String RSSI = "rssi";

    //当前OAD升级的mac地址，如果为空则为没有升级，不为空则为升级中
    public static final String OADMAC = "oadmac";

    //CONNECTION_STATE升级成功后，保存此值，在OAD升级完成后使用这个广播的登录状态进行重连，如果不等于上方值，则不进行重连
    public static final String CONNECTION_STATE = "connection_state";

    public static final String SOSUSER = "sos_ueer";

}
