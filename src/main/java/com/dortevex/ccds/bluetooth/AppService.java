/*
 * A started service that keeps the saved parking locks connected. On create it registers itself
 * with BluetoothControl, starts LeProxy, gets the Bluetooth adapter and begins an LE scan. Every
 * scan result whose address is a saved jid, and that LeProxy has no GATT for yet, is connected
 * using TIME_OUT as the timeout. Other code ends the scan with stopScan, or with stopConnection,
 * which also turns off auto-connect for each saved lock. mIsScanning keeps a second scan from
 * starting.
 */
package com.dortevex.ccds.bluetooth;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.database.Cursor;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.List;

/**
 * 应用的蓝牙服务：启动 LeProxy，并保持用户已保存的车位锁连接。
 */
public class AppService extends Service {

    /** 连接超时（毫秒），添加车位锁期间会调高。 */
    public static int TIME_OUT = 5500;

    private BluetoothAdapter mBluetoothAdapter;

    private boolean mIsScanning;

    @Override
    public void onCreate() {
        super.onCreate();
        // Registered first, so BluetoothControl.getApplicationService returns this service from
        // here on.
        BluetoothControl.getInstance().setApplicationService(this);
        LeProxy.getInstance().startService(this);
        LeProxy.getInstance().initBluetoothControl(this);
        mBluetoothAdapter = ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter();
        startConnection();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service cannot be bound; it runs only while started.
        return null;
    }

    /** 扫描已保存的车位锁，连接未连接的。 */
    public void startConnection() {
        // Nothing happens while Bluetooth is off or missing, and no retry is scheduled. A later
        // call to startConnection has to start the scan.
        if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled() && !mIsScanning) {
            // startLeScan returns false when the scan cannot start, which leaves the flag false so
            // a later call can try again.
            mIsScanning = mBluetoothAdapter.startLeScan(mLeScanCallback);
        }
    }

    /** 停止扫描，并不再自动重连已保存的车位锁。 */
    public void stopConnection() {
        stopScan();
        for (String jid : getDevices()) {
            LeProxy.getInstance().setAutoConnect(jid, false);
        }
    }

    public void stopScan() {
        if (mBluetoothAdapter != null && mIsScanning) {
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
        // The flag is cleared even with no adapter, so startConnection can always start a new scan
        // afterwards.
        mIsScanning = false;
    }

    /** 断开所有已保存的车位锁。 */
    public void stopAllDevice() {
        for (String jid : getDevices()) {
            LeProxy.getInstance().disconnect(jid);
        }
    }

    /**
     * The jid column must hold addresses in the form BluetoothDevice.getAddress returns, since
     * scan results are matched against it.
     */
    private List<String> getDevices() {
        List<String> devices = new ArrayList<>();
        Cursor c = getContentResolver().query(DeviceMetaData.CONTENT_URI, new String[]{DeviceMetaData.JID}, null, null, null);
        while (c.moveToNext()) {
            devices.add(c.getString(0));
        }
        c.close();
        return devices;
    }

    private final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            String address = device.getAddress();
            // The saved list is read again for each result, so a lock saved during the scan is
            // picked up without restarting it. Addresses that already have a GATT in LeProxy are
            // skipped.
            if (getDevices().contains(address) && LeProxy.getInstance().getBluetoothGatt(address) == null) {
                LeProxy.getInstance().setConnectionTimeout(TIME_OUT);
                LeProxy.getInstance().connect(address, true, false);
            }
        }
    };
}
