/*
 * Compile-only stand-in for com.motorola.bluetoothle.IBluetoothGattCallback, the callbacks of
 * Motorola's Gingerbread LE add-on. It never runs and is never packaged.
 */
package com.motorola.bluetoothle;

import android.bluetooth.BluetoothDevice;

public interface IBluetoothGattCallback {

    void indicationGattCb(BluetoothDevice device, String service, String characteristic, String[] value);

    void notificationGattCb(BluetoothDevice device, String service, String characteristic, byte[] value);

    abstract class Stub implements IBluetoothGattCallback {
    }
}
