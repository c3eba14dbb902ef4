/*
 * Compile-only stand-in for com.samsung.bluetoothle.BluetoothLEClientProfile, the client profile
 * of Samsung's LE add-on. It never runs and is never packaged.
 */
package com.samsung.bluetoothle;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import java.util.ArrayList;

public class BluetoothLEClientProfile {

    /**
     * Each constructor and method of this stub throws UnsupportedOperationException instead of
     * doing the vendor profile's work, so it only lets the code compile.
     */
    public BluetoothLEClientProfile(Context context) {
        throw new UnsupportedOperationException("stand-in");
    }

    public boolean connectLEDevice(BluetoothDevice device) {
        throw new UnsupportedOperationException("stand-in");
    }

    public void disconnectLEDevice(BluetoothDevice device) {
        throw new UnsupportedOperationException("stand-in");
    }

    public void discoverCharacteristics(BluetoothDevice device) {
        throw new UnsupportedOperationException("stand-in");
    }

    public void onLEDeviceConnected(BluetoothDevice device) {
        throw new UnsupportedOperationException("stand-in");
    }

    public void onLEDeviceDisconnected(BluetoothDevice device) {
        throw new UnsupportedOperationException("stand-in");
    }

    public void registerLEProfile(ArrayList<BluetoothLEClientService> services) {
        throw new UnsupportedOperationException("stand-in");
    }

    public void setRemoteDevice(BluetoothDevice device) {
        throw new UnsupportedOperationException("stand-in");
    }

    public void unregisterLEProfile() {
        throw new UnsupportedOperationException("stand-in");
    }
}
