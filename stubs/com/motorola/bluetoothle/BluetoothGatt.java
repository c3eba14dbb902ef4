/*
 * Compile-only stand-in for com.motorola.bluetoothle.BluetoothGatt, the GATT client of Motorola's
 * Gingerbread LE add-on. It never runs and is never packaged.
 */
package com.motorola.bluetoothle;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

public class BluetoothGatt {

    /**
     * Each constructor and method of this stub throws UnsupportedOperationException instead of
     * doing the vendor client's GATT work, so it only lets the code compile.
     */
    public BluetoothGatt(Context context) {
        throw new UnsupportedOperationException("stand-in");
    }

    public boolean connectGatt(BluetoothDevice device, String service, IBluetoothGattCallback callback) {
        throw new UnsupportedOperationException("stand-in");
    }

    public void disconnectGatt(BluetoothDevice device, String service) {
        throw new UnsupportedOperationException("stand-in");
    }

    public String[] getGattPrimaryServices(BluetoothDevice device) {
        throw new UnsupportedOperationException("stand-in");
    }

    public void readGattCharacteristics(BluetoothDevice device, String service) {
        throw new UnsupportedOperationException("stand-in");
    }

    public boolean writeGattCharacteristicValue(BluetoothDevice device, String service, String characteristic, byte[] value, int length) {
        throw new UnsupportedOperationException("stand-in");
    }

    public void writeGattConfigurationDesc(BluetoothDevice device, String service, String characteristic, byte[] value, int length) {
        throw new UnsupportedOperationException("stand-in");
    }
}
