/*
 * Stand-in for the BLE module vendor's SDK, which can't be had here: the over-the-air upgrade in
 * plain form. The image is written in numbered blocks (two bytes of block number, little endian,
 * then 16 bytes of image) to the TI OAD image block characteristic, one block every interval.
 */
package com.ble.ble.oad;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.ble.ble.BleService;
import com.ble.ble.util.GattUtil;
import com.ble.gatt.GattAttributes;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Timer;
import java.util.TimerTask;

public class OADProxy {

    private static final int BLOCK_SIZE = 16;

    private final BleService mService;
    private final OADListener mListener;
    private String mAddress;
    private byte[] mImage;
    private Timer mTimer;

    OADProxy(BleService service, OADListener listener) {
        mService = service;
        mListener = listener;
    }

    /**
     * Reads the image and checks that the lock offers the OAD service; then onPrepared. The last
     * argument, a vendor option, changes nothing here.
     */
    public void prepare(String address, String filePath, boolean option) {
        mAddress = address;
        try {
            mImage = Files.readAllBytes(new File(filePath).toPath());
        } catch (IOException e) {
            mListener.onInterrupted(address, 0, 0, 0);
            return;
        }
        if (imageBlock() == null) {
            mListener.onInterrupted(address, 0, blocks(), 0);
        } else {
            mListener.onPrepared(address);
        }
    }

    public synchronized void startProgramming(int interval) {
        final long start = System.currentTimeMillis();
        mTimer = new Timer();
        mTimer.schedule(new TimerTask() {
            int block;

            @Override
            public void run() {
                long elapsed = System.currentTimeMillis() - start;
                BluetoothGattCharacteristic characteristic = imageBlock();
                int from = block * BLOCK_SIZE;
                byte[] data = new byte[BLOCK_SIZE + 2];
                data[0] = (byte) block;
                data[1] = (byte) (block >> 8);
                System.arraycopy(mImage, from, data, 2, Math.min(BLOCK_SIZE, mImage.length - from));
                if (characteristic == null || !mService.send(mService.getBluetoothGatt(mAddress), characteristic, data, false)) {
                    stopProgramming();
                    return;
                }
                block++;
                mListener.onBlockWrite(data);
                mListener.onProgressChanged(mAddress, block, blocks(), elapsed);
                if (block == blocks()) {
                    cancel();
                    release();
                    mListener.onFinished(mAddress, blocks(), elapsed);
                }
            }
        }, 0, interval);
    }

    public synchronized boolean isProgramming() {
        return mTimer != null;
    }

    public void stopProgramming() {
        if (isProgramming()) {
            release();
            mListener.onInterrupted(mAddress, 0, blocks(), 0);
        }
    }

    public synchronized void release() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    private int blocks() {
        return mImage == null ? 0 : (mImage.length + BLOCK_SIZE - 1) / BLOCK_SIZE;
    }

    private BluetoothGattCharacteristic imageBlock() {
        BluetoothGatt gatt = mService.getBluetoothGatt(mAddress);
        return GattUtil.getGattCharacteristic(gatt, GattAttributes.TI_OAD_Service, GattAttributes.TI_OAD_Image_Block);
    }
}
