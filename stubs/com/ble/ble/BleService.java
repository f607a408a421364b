/*
 * Stand-in for the BLE module vendor's SDK, which can't be had here: the service that holds the
 * GATT connections to the locks, written over android.bluetooth. The lock itself is a device and
 * is not rebuilt.
 */
package com.ble.ble;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.ble.ble.constants.BleUUIDS;
import com.ble.ble.util.GattUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BleService extends Service {

    public class LocalBinder extends Binder {
        public BleService getService(BleCallBack callBack) {
            mCallBack = callBack;
            return BleService.this;
        }
    }

    private final IBinder mBinder = new LocalBinder();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Map<String, BluetoothGatt> mGatts = new HashMap<>();
    private final Map<String, Integer> mStates = new HashMap<>();
    private final Map<String, Boolean> mAutoConnect = new HashMap<>();
    private final Map<String, Runnable> mTimeouts = new HashMap<>();
    private final Map<String, Runnable> mRssiReaders = new HashMap<>();
    private BleCallBack mCallBack = new BleCallBack() {
    };
    private BluetoothAdapter mAdapter;
    private int mMaxConnectedNumber = 7;
    private int mConnectTimeout = 10000;

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public boolean initialize() {
        BluetoothManager manager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        mAdapter = manager == null ? null : manager.getAdapter();
        return mAdapter != null;
    }

    public void setMaxConnectedNumber(int number) {
        mMaxConnectedNumber = number;
    }

    public void setConnectTimeout(int timeout) {
        mConnectTimeout = timeout;
    }

    /** The module's encryption; this stand-in's link carries the bytes as they are. */
    public void setDecode(boolean decode) {
    }

    public void setAutoConnect(String address, boolean autoConnect) {
        mAutoConnect.put(address, autoConnect);
    }

    /** Refused while the adapter is off or the connected number is reached. */
    public synchronized boolean connect(final String address, boolean autoConnect) {
        if (mAdapter == null || !mAdapter.isEnabled() || getConnectedNumber() >= mMaxConnectedNumber) {
            return false;
        }
        close(address);
        BluetoothDevice device = mAdapter.getRemoteDevice(address);
        final BluetoothGatt gatt = device.connectGatt(this, false, mGattCallback);
        if (gatt == null) {
            return false;
        }
        mGatts.put(address, gatt);
        mStates.put(address, BluetoothGatt.STATE_CONNECTING);
        mAutoConnect.put(address, autoConnect);
        Runnable timeout = new Runnable() {
            @Override
            public void run() {
                if (getConnectionState(address) != BluetoothGatt.STATE_CONNECTED) {
                    close(address);
                    mCallBack.onConnectTimeout(address);
                }
            }
        };
        mTimeouts.put(address, timeout);
        mHandler.postDelayed(timeout, mConnectTimeout);
        return true;
    }

    public void connect(List<String> addresses) {
        for (String address : addresses) {
            connect(address, false);
        }
    }

    /** A connected lock is closed when its disconnect is reported, any other at once. */
    public synchronized void disconnect(String address) {
        if (getConnectionState(address) == BluetoothGatt.STATE_CONNECTED) {
            mGatts.get(address).disconnect();
        } else {
            close(address);
        }
    }

    private synchronized void close(String address) {
        mHandler.removeCallbacks(mTimeouts.remove(address));
        BluetoothGatt gatt = mGatts.remove(address);
        if (gatt != null) {
            gatt.close();
        }
        mStates.remove(address);
    }

    public synchronized int getConnectionState(String address) {
        Integer state = mStates.get(address);
        return state == null ? BluetoothGatt.STATE_DISCONNECTED : state;
    }

    public synchronized List<BluetoothDevice> getConnectedDevices() {
        List<BluetoothDevice> devices = new ArrayList<>();
        for (Map.Entry<String, BluetoothGatt> entry : mGatts.entrySet()) {
            if (getConnectionState(entry.getKey()) == BluetoothGatt.STATE_CONNECTED) {
                devices.add(entry.getValue().getDevice());
            }
        }
        return devices;
    }

    public int getConnectedNumber() {
        return getConnectedDevices().size();
    }

    public synchronized BluetoothGatt getBluetoothGatt(String address) {
        return mGatts.get(address);
    }

    /** Writes to the module's write characteristic; crc appends a one-byte sum. */
    public boolean send(String address, byte[] data, boolean crc) {
        BluetoothGatt gatt = getBluetoothGatt(address);
        return send(gatt, GattUtil.getGattCharacteristic(gatt, BleUUIDS.PRIMARY_SERVICE, BleUUIDS.CHARACTERS[0]),
                data, crc);
    }

    public boolean send(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] data, boolean crc) {
        if (gatt == null || characteristic == null || data == null) {
            return false;
        }
        byte[] value = data;
        if (crc) {
            value = new byte[data.length + 1];
            System.arraycopy(data, 0, value, 0, data.length);
            for (byte b : data) {
                value[data.length] += b;
            }
        }
        characteristic.setValue(value);
        return gatt.writeCharacteristic(characteristic);
    }

    public boolean read(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        return gatt != null && characteristic != null && gatt.readCharacteristic(characteristic);
    }

    /** Switches notifications locally and on the lock, through its configuration descriptor. */
    public boolean setCharacteristicNotification(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                                                 boolean enable) {
        if (gatt == null || characteristic == null || !gatt.setCharacteristicNotification(characteristic, enable)) {
            return false;
        }
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(BleUUIDS.CLIENT_CHARACTERISTIC_CONFIG);
        if (descriptor != null) {
            descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            return gatt.writeDescriptor(descriptor);
        }
        return true;
    }

    /** Asks the register characteristic for register flag; the answer comes in onRegRead. */
    public void readReg(String address, int flag) {
        BluetoothGatt gatt = getBluetoothGatt(address);
        BluetoothGattCharacteristic reg = GattUtil.getGattCharacteristic(gatt, BleUUIDS.PRIMARY_SERVICE,
                BleUUIDS.CHARACTERS[2]);
        if (send(gatt, reg, new byte[]{(byte) flag}, false)) {
            read(gatt, reg);
        }
    }

    public void setReg(String address, int flag, int data) {
        BluetoothGatt gatt = getBluetoothGatt(address);
        send(gatt, GattUtil.getGattCharacteristic(gatt, BleUUIDS.PRIMARY_SERVICE, BleUUIDS.CHARACTERS[2]),
                new byte[]{(byte) flag, (byte) data}, false);
    }

    /** Clears the phone's cache of the lock's services through the hidden BluetoothGatt.refresh. */
    public boolean refresh(String address) {
        try {
            Object done = BluetoothGatt.class.getMethod("refresh").invoke(getBluetoothGatt(address));
            return Boolean.TRUE.equals(done);
        } catch (Exception e) {
            return false;
        }
    }

    public void startReadRssi(final String address, final int interval) {
        stopReadRssi(address);
        Runnable reader = new Runnable() {
            @Override
            public void run() {
                BluetoothGatt gatt = getBluetoothGatt(address);
                if (gatt != null) {
                    gatt.readRemoteRssi();
                    mHandler.postDelayed(this, interval);
                }
            }
        };
        mRssiReaders.put(address, reader);
        mHandler.postDelayed(reader, interval);
    }

    public void stopReadRssi(String address) {
        mHandler.removeCallbacks(mRssiReaders.remove(address));
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState) {
            final String address = gatt.getDevice().getAddress();
            synchronized (BleService.this) {
                if (mGatts.get(address) != gatt) {
                    return;
                }
                mHandler.removeCallbacks(mTimeouts.remove(address));
                mStates.put(address, newState);
            }
            if (newState == BluetoothGatt.STATE_CONNECTED) {
                mCallBack.onConnected(address);
                gatt.discoverServices();
            } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    mCallBack.onConnectionError(address, 0, status);
                }
                mCallBack.onDisconnected(address);
                if (Boolean.TRUE.equals(mAutoConnect.get(address))) {
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (mGatts.get(address) == gatt && Boolean.TRUE.equals(mAutoConnect.get(address))) {
                                gatt.connect();
                            }
                        }
                    }, 1000);
                } else {
                    close(address);
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                mCallBack.onServicesDiscovered(gatt.getDevice().getAddress());
            } else {
                mCallBack.onServicesUndiscovered(gatt.getDevice().getAddress(), status);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            mCallBack.onCharacteristicChanged(gatt.getDevice().getAddress(), characteristic);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            String address = gatt.getDevice().getAddress();
            if (BleUUIDS.CHARACTERS[2].equals(characteristic.getUuid())) {
                byte[] value = characteristic.getValue();
                StringBuilder data = new StringBuilder();
                for (int i = 1; value != null && i < value.length; i++) {
                    data.append(String.format("%02X", value[i]));
                }
                mCallBack.onRegRead(address, data.toString(), value != null && value.length > 0 ? value[0] : 0, status);
            } else {
                mCallBack.onCharacteristicRead(address, characteristic, status);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            mCallBack.onCharacteristicWrite(gatt.getDevice().getAddress(), characteristic, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            mCallBack.onReadRemoteRssi(gatt.getDevice().getAddress(), rssi, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            mCallBack.onMtuChanged(gatt.getDevice().getAddress(), mtu, status);
        }
    };
}
