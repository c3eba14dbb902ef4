/*
 * Compile-only stand-in for com.samsung.bluetoothle.BluetoothLEClientChar, a characteristic of
 * Samsung's LE add-on. It never runs and is never packaged.
 */
package com.samsung.bluetoothle;

public class BluetoothLEClientChar {

    public String getCharPath() {
        throw new UnsupportedOperationException("stand-in");
    }

    public byte[] getCharVaule() {
        throw new UnsupportedOperationException("stand-in");
    }

    public void setCharValue(byte[] value) {
        throw new UnsupportedOperationException("stand-in");
    }

    public void setClientConfigDesc(byte[] value) {
        throw new UnsupportedOperationException("stand-in");
    }
}
