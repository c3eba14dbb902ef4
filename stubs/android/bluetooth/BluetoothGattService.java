/*
 * Compile-only stand-in for Motorola's android.bluetooth.BluetoothGattService, the GATT service
 * of its ICS LE add-on (not the platform class of that name). It never runs and is never packaged.
 */
package android.bluetooth;

import android.os.ParcelUuid;

public class BluetoothGattService {

    /**
     * Each constructor and method of this stub throws UnsupportedOperationException instead of
     * doing the vendor class's GATT work, so it only lets the code compile.
     */
    public BluetoothGattService(BluetoothDevice device, ParcelUuid uuid, String path, IBluetoothGattProfile callback) {
        throw new UnsupportedOperationException("stand-in");
    }

    public void close() {
        throw new UnsupportedOperationException("stand-in");
    }

    public void deregisterWatcher() {
        throw new UnsupportedOperationException("stand-in");
    }

    public void discoverCharacteristics() {
        throw new UnsupportedOperationException("stand-in");
    }

    public String getCharacteristicClientConf(String characteristic) {
        throw new UnsupportedOperationException("stand-in");
    }

    public String[] getCharacteristics() {
        throw new UnsupportedOperationException("stand-in");
    }

    public ParcelUuid getCharacteristicUuid(String characteristic) {
        throw new UnsupportedOperationException("stand-in");
    }

    public void registerWatcher() {
        throw new UnsupportedOperationException("stand-in");
    }

    public void setCharacteristicClientConf(String characteristic, int config) {
        throw new UnsupportedOperationException("stand-in");
    }

    public boolean writeCharacteristicRaw(String characteristic, byte[] value, boolean withResponse) {
        throw new UnsupportedOperationException("stand-in");
    }
}
