/*
 * Compile-only stand-in for com.samsung.bluetoothle.BluetoothLEClientService, a client service of
 * Samsung's LE add-on. It never runs and is never packaged.
 */
package com.samsung.bluetoothle;

import android.bluetooth.BluetoothDevice;

public class BluetoothLEClientService {

    /**
     * Each constructor and method of this stub throws UnsupportedOperationException instead of
     * doing the vendor service's work, so it only lets the code compile.
     */
    public BluetoothLEClientService(String uuid) {
        throw new UnsupportedOperationException("stand-in");
    }

    public BluetoothLEClientChar getCharbyUUID(BluetoothDevice device, String uuid) {
        throw new UnsupportedOperationException("stand-in");
    }

    public boolean registerWatcher() {
        throw new UnsupportedOperationException("stand-in");
    }

    public boolean unregisterWatcher() {
        throw new UnsupportedOperationException("stand-in");
    }

    public void writeCharValue(BluetoothLEClientChar characteristic, int type) {
        throw new UnsupportedOperationException("stand-in");
    }

    public void writeClientConfigDesc(BluetoothLEClientChar characteristic) {
        throw new UnsupportedOperationException("stand-in");
    }
}
