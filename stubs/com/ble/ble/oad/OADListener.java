/*
 * Stand-in for the BLE module vendor's SDK, which can't be had here: what an over-the-air
 * firmware upgrade reports.
 */
package com.ble.ble.oad;

public interface OADListener {

    void onPrepared(String address);

    void onInterrupted(String address, int sent, int total, long elapsed);

    void onProgressChanged(String address, int sent, int total, long elapsed);

    void onBlockWrite(byte[] block);

    void onFinished(String address, int total, long elapsed);
}
