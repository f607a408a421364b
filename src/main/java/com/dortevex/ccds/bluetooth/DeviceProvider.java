/*
 * Keeps a local SQLite table of Bluetooth devices in step with the connection events and
 * "key:value" text messages that LeProxy broadcasts. At creation the provider registers a receiver
 * that maps each event or message to column values. It writes them back only to an existing row
 * whose jid equals the event address. Events are skipped while other screens are handling a
 * device. Some messages trigger replies sent back through LeProxy (time, user name, password, mac,
 * acknowledgement) or calls to the server through ServiceApi.
 */
package com.dortevex.ccds.bluetooth;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;

import com.baidu.mapapi.model.LatLng;
import com.dortevex.ccds.activity.DeviceInfoActivity;
import com.dortevex.ccds.activity.OADupdataActivity;
import com.dortevex.ccds.api.ServiceApi;
import com.dortevex.ccds.parkinglock.ParkinglockActivity;
import com.dortevex.ccds.parkinglock.ParkinglockShareControlActivity;
import com.dortevex.ccds.user.User;
import com.dortevex.ccds.util.BaseContentProvider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Content provider whose table is fed by Bluetooth events rather than only by callers.
 */
public class DeviceProvider extends BaseContentProvider {
    private LatLng mLatLng;
    /**
     * Created on the thread that constructs the provider. The delayed "rel" batch writes and the
     * repeated mac sends run on it.
     */
    private Handler mHandler = new Handler();
    /**
     * One list shared by all devices. An "ower:true" message clears it and each "rel" message
     * appends to it, so the list holds the related users reported since the last owner message.
     */
    private List<String> mPhoneList = new ArrayList<>();

    @Override
    public boolean onCreate() {
        super.onCreate();
        // LocalBroadcastManager delivers only broadcasts sent inside this process, so only
        // in-process LeProxy events reach the receiver.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(mLocalReceiver,
                makeFilter());
        return true;
    }

    @Override
    protected SQLiteOpenHelper onCreateSQLiteOpenHelper() {
        // Supplies the helper that opens devices.db for the base provider.
        return new DeviceSQLiteOpenHelper(getContext());
    }

    private class DeviceSQLiteOpenHelper extends SQLiteOpenHelper {
        private static final String DATABASE_NAME = "devices.db";
        /**
         * Raising this number runs onUpgrade, which drops every stored device row.
         */
        private static final int DATABASE_VERSION = 5;

        public DeviceSQLiteOpenHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // jid is UNIQUE and holds the Bluetooth address that every update and delete here
            // matches on. online, owner and lock are INTEGER, so the Boolean values put by the
            // receiver are stored as 1 or 0.
            String deviceSql = "CREATE TABLE IF NOT EXISTS devices("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT," + "jid TEXT UNIQUE," + "name TEXT,"
                    + "online INTEGER," + "version TEXT," + "owner INTEGER," + "mac TEXT,"
                    + "password TEXT," + "rssi TEXT," + "sos_ueer TEXT," + "longitude TEXT,"
                    + "latitude TEXT," + "parking_time TEXT," + "bindid TEXT,"
                    + "reluser TEXT," + "oadmac TEXT," + "lock INTEGER," + "battery TEXT,"
                    + "address TEXT," + "model TEXT," + "add_user TEXT,"
                    + "product_id TEXT," + "connection_state INTEGER," + "fail TEXT" + ")";
            db.execSQL(deviceSql);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // No migration: old rows are discarded and the table is rebuilt empty.
            db.execSQL("drop table if exists devices;");
            onCreate(db);
        }
    }

    private final BroadcastReceiver mLocalReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ContentValues values = new ContentValues();
            String address = intent.getStringExtra(LeProxy.EXTRA_ADDRESS);
            // Events are ignored while the add, device-info or firmware-update screen flags are
            // set, or when the address matches the mac the add or share-control screen is
            // handling. The match ignores case, so with mAddMac "AA:BB" an event for "aa:bb" is
            // skipped.
            if (!AddBluetoothDeviceActivity.mIsAdd && !DeviceInfoActivity.mIsConnection
                    && !OADupdataActivity.mIsConnection && (AddBluetoothDeviceActivity.mAddMac == null || !AddBluetoothDeviceActivity.mAddMac
                    .equalsIgnoreCase(address)) && (ParkinglockShareControlActivity.mMac == null || !ParkinglockShareControlActivity.mMac
                    .equalsIgnoreCase(address))) {
                switch (intent.getAction()) {
                    case LeProxy.ACTION_GATT_DISCONNECTED:
                        // A disconnect marks the device offline with zero rssi and
                        // connection_state 0, the same values as a connect error or timeout.
                        values.put("online", false);
                        values.put("rssi", 0);
                        values.put("connection_state", 0);
                        break;
                    case LeProxy.ACTION_RSSI_AVAILABLE:
                        intent.getIntExtra(LeProxy.EXTRA_RSSI, 0);
                        break;
                    case LeProxy.ACTION_GATT_CONNECTED:
                        // When ParkinglockActivity is handling this address nothing is put, values
                        // stays empty and no update follows.
                        if (ParkinglockActivity.mMac == null || !ParkinglockActivity.mMac.equalsIgnoreCase(address)) {
                            values.put("online", true);
                        }
                        break;
                    case LeProxy.ACTION_GATT_SERVICES_DISCOVERED:
                        // Once services are found, the mac handshake starts, and later messages
                        // from the device arrive as DATA_AVAILABLE.
                        sendMac(address);
                        break;
                    case LeProxy.ACTION_CONNECT_ERROR:
                        values.put("online", false);
                        values.put("rssi", 0);
                        values.put("connection_state", 0);
                        break;
                    case LeProxy.ACTION_CONNECT_TIMEOUT:
                        values.put("online", false);
                        values.put("rssi", 0);
                        values.put("connection_state", 0);
                        break;
                    case LeProxy.ACTION_DATA_AVAILABLE:

                        try {
                            // The payload is decoded with the default charset and split on ":".
                            // strs[0] picks the case and strs[1] is the value. With no colon,
                            // reading strs[1] throws and is caught below, so nothing from that
                            // message is stored.
                            String str = new String(intent.getByteArrayExtra(LeProxy.EXTRA_DATA));
                            String[] strs = str.split(":");
                            switch (strs[0]) {
                                case "ower":
                                    // Boolean.valueOf is true only for "true" in any case. Any
                                    // other value leaves the row untouched.
                                    boolean owner = Boolean.valueOf(strs[1]);
                                    if (owner) {
                                        mPhoneList.clear();
                                        values.put("owner", Boolean.valueOf(strs[1]));
                                        values.put("online", true);
                                        values.put("connection_state", 1);
                                        // After recording ownership, the device is sent the
                                        // current time in seconds.
                                        sendTime(address);
                                    }
                                    break;

                                case "rel":
                                    // Each rel posts its own write one second later, and each
                                    // write reads the list as it is when it runs. So rel:A then
                                    // rel:B within a second stores {"users":["A","B"]} twice.
                                    mPhoneList.add(strs[1]);
                                    mHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                JSONObject object = new JSONObject();
                                                JSONArray jsonarray = new JSONArray();
                                                for (int i = 0; i < mPhoneList.size(); i++) {
                                                    jsonarray.put(mPhoneList.get(i));
                                                }
                                                object.put("users", jsonarray);
                                                setRelUser(object.toString(), address);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }, 1000);
                                    break;

                                case "ver":
                                    values.put("version", strs[1]);
                                    break;
                                case "oma":
                                    values.put("oadmac", strs[1]);
                                    break;

                                case "note":
                                    // The value is read as "time,type": "note:123,1" gives
                                    // unlocktime "123" and unlocktype "1". The server gets the mac
                                    // without colons.
                                    String[] opens = strs[1].split(",");
                                    String unlocktype = opens[1];
                                    String unlocktime = opens[0];
                                    upDateParkinglockOpen(BluetoothUtil.deleteMacColon(address), unlocktype,
                                            unlocktime);
                                    break;

                                case "rssi":
                                    values.put("online", true);
                                    values.put("rssi", strs[1]);
                                    values.put("connection_state", 1);
                                    break;

                                case "conection"://连接
                                    // The device is answered with "user:" plus the logged-in
                                    // username.
                                    sendUser(address);
                                    break;
                                case "remove":
                                    removeDevice(address);
                                    break;

                                case "code":

                                    // 400 enables sending for this mac and sends the stored
                                    // password. 401 only enables sending. 200 sends
                                    // "conection:con". A non-numeric value throws and is caught.
                                    switch (Integer.valueOf(strs[1])) {
                                        case 400:
                                            LeProxy.getInstance().setMacSend(address, true);
                                            sendPassword(address);
                                            break;
                                        case 401:
                                            LeProxy.getInstance().setMacSend(address, true);
                                            break;
                                        case 200:
                                            LeProxy.getInstance().send(address, "conection:con".getBytes(), false);
                                            break;

                                        default:
                                            break;
                                    }
                                    break;
                                case "battery":
                                    values.put("battery", strs[1]);
                                    break;

                                case "lock":
                                    // A lock report also resets fail to "0" and forwards "lock" to
                                    // listeners of ACTION_OPEN_LOCK.
                                    values.put("lock", Boolean.valueOf(strs[1]));
                                    values.put("fail", "0");
                                    updataLockBroadcast(context, address, "lock");
                                    break;

                                case "oadmac":
                                    values.put("oadmac", strs[1]);
                                    break;
                                case "fail":
                                    values.put("fail", strs[1]);
                                    // The whole raw payload, for example "fail:3", is forwarded as
                                    // the broadcast data, not just the value.
                                    updataLockBroadcast(context, address, str);
                                    break;

                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                }
                // The row must already exist and values must be non-empty for an update. Events
                // for unknown addresses or with nothing to store change no data.
                Cursor c = getContentResolver().query(DeviceMetaData.CONTENT_URI, null, "jid=?",
                        new String[]{address}, null);
                if (c.moveToFirst() && values.size() > 0) {
                    getContentResolver().update(DeviceMetaData.CONTENT_URI, values, "jid=?", new String[]{address});
                }
                c.close();
            }
        }
    };

    /**
     * These are the actions the receiver's switch handles. Any other action would reach it with an
     * empty values set.
     */
    private IntentFilter makeFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(LeProxy.ACTION_GATT_DISCONNECTED);
        filter.addAction(LeProxy.ACTION_RSSI_AVAILABLE);
        filter.addAction(LeProxy.ACTION_DATA_AVAILABLE);
        filter.addAction(LeProxy.ACTION_GATT_CONNECTED);
        filter.addAction(LeProxy.ACTION_GATT_DISCONNECTED);
        filter.addAction(LeProxy.ACTION_CONNECT_ERROR);
        filter.addAction(LeProxy.ACTION_CONNECT_TIMEOUT);
        filter.addAction(LeProxy.ACTION_GATT_SERVICES_DISCOVERED);
        return filter;
    }

    /**
     * Looks up the stored password for this jid and sends "pwd:<password>". If there is no row,
     * nothing is sent.
     */
    private void sendPassword(String mac) {
        Cursor c = getContentResolver().query(DeviceMetaData.CONTENT_URI, null, "jid=?", new String[]{mac}, null);
        if (c.moveToFirst()) {
            String pwd = c.getString(c.getColumnIndex("password"));
            String msg = "pwd:" + pwd;
            LeProxy.getInstance().send(mac, msg.getBytes(), false);
        }
        c.close();
    }

    private void sendMac(final String mac) {
        final String address = "mac:" + BluetoothUtil.deleteMacColon(mac);
        // Sends "mac:" plus the colon-free address 5 times, 20 ms apart, for about 100 ms in all.
        // Each device's runnable keeps its own count.
        mHandler.post(new Runnable() {
            // Counts down the remaining sends for this one handshake.
            private int mSendTime = 5;

            @Override
            public void run() {
                if (mSendTime > 0) {
                    mSendTime--;
                    LeProxy.getInstance().send(mac, address.getBytes(), false);
                    mHandler.postDelayed(this, 20);
                } else {
                    // The count is exhausted, so the runnable is not reposted and the sequence
                    // ends.
                    mHandler.removeCallbacks(this);
                }
            }
        });
    }

    private void sendUser(String mac) {
        String user = "user:" + User.get(getContext()).getUsername();
        LeProxy.getInstance().send(mac, user.getBytes(), false);
    }

    /**
     * Uses context.sendBroadcast, a system-wide broadcast, not the in-process manager the provider
     * itself listens on.
     */
    private void updataLockBroadcast(Context context, String address, String data) {
        Intent intent = new Intent(LeProxy.ACTION_OPEN_LOCK);
        intent.putExtra(LeProxy.EXTRA_ADDRESS, address);
        intent.putExtra(LeProxy.EXTRA_DATA, data);
        context.sendBroadcast(intent);
    }

    /**
     * Deletes the device row by address. Errors are printed, not rethrown.
     */
    private void removeDevice(String mac) {
        try {
            getContext().getContentResolver().delete(DeviceMetaData.CONTENT_URI, "jid=?", new String[]{mac});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the server to drop the binding with this bindid. Both callbacks ignore the outcome.
     */
    private void removeServiceDevice(String bindid) {
        try {
            ServiceApi.removeBluetooth(bindid, new Callback() {

                @Override
                public void onFailure(Call call, IOException e) {
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a system-wide broadcast with only an action and no extras.
     */
    private void broadcastAction(String action) {
        Intent intent = new Intent(action);
        getContext().sendBroadcast(intent);
    }

    /**
     * Overwrites reluser with the JSON list. It matches no row, and so does nothing, if the device
     * was removed meanwhile.
     */
    private void setRelUser(String json, String address) {
        ContentValues values = new ContentValues();
        values.put("reluser", json);
        getContentResolver().update(DeviceMetaData.CONTENT_URI, values, "jid=?", new String[]{address,});

    }

    private void sendTime(String mac) {
        // Unix time in whole seconds, so the millisecond part is dropped.
        long time = System.currentTimeMillis() / 1000;
        String timeStr = "time:" + time;
        LeProxy.getInstance().send(mac, timeStr.getBytes(), false);
    }

    /**
     * Reports an unlock record to the server. Only a JSON reply with code 200 leads to "note:ok"
     * being sent back, with colons restored to the mac. A network failure or any other code sends
     * no acknowledgement.
     */
    private void upDateParkinglockOpen(final String mac, String unlocktype, String unlocktime) {
        ServiceApi.upDateParkinglockOpenLock(mac, unlocktype, unlocktime, new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    String json = response.body().string();
                    JSONObject jsonObject = new JSONObject(json);
                    int code = jsonObject.optInt("code");
                    if (code == 200) {
                        LeProxy.getInstance().send(BluetoothUtil.addMacColon(mac), "note:ok".getBytes(), false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
