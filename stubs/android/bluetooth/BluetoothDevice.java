/*
 * Compile-only stand-in for android.bluetooth.BluetoothDevice as the phone makers' LE add-ons
 * extended it (getDeviceType, getRemoteServicePaths, isLEDeviceConnected, getBluetoothDeviceType,
 * getGattServices), with the platform's own signatures and constant values for the other members
 * the library calls. It never runs and is never packaged: the platform's class is used at run time.
 */
package android.bluetooth;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;
import java.util.UUID;

/**
 * Every platform member throws here, while the platform class returns the device's address, name,
 * bond state and so on.
 */
public final class BluetoothDevice implements Parcelable {
    public static final String ACTION_ACL_CONNECTED = "android.bluetooth.device.action.ACL_CONNECTED";
    public static final String ACTION_ACL_DISCONNECTED = "android.bluetooth.device.action.ACL_DISCONNECTED";
    public static final String ACTION_BOND_STATE_CHANGED = "android.bluetooth.device.action.BOND_STATE_CHANGED";
    public static final String ACTION_FOUND = "android.bluetooth.device.action.FOUND";
    public static final String EXTRA_DEVICE = "android.bluetooth.device.extra.DEVICE";
    public static final int BOND_NONE = 10;
    public static final int BOND_BONDED = 12;

    public boolean createBond() {
        throw new UnsupportedOperationException("stand-in");
    }

    public BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        throw new UnsupportedOperationException("stand-in");
    }

    public String getAddress() {
        throw new UnsupportedOperationException("stand-in");
    }

    public BluetoothClass getBluetoothClass() {
        throw new UnsupportedOperationException("stand-in");
    }

    public int getBondState() {
        throw new UnsupportedOperationException("stand-in");
    }

    public String getName() {
        throw new UnsupportedOperationException("stand-in");
    }

    public boolean removeBond() {
        throw new UnsupportedOperationException("stand-in");
    }

    /** Motorola's LE add-on: "LE" for a Bluetooth LE device. */
    public String getBluetoothDeviceType() {
        throw new UnsupportedOperationException("stand-in");
    }

    /** Samsung's LE add-on: 1 for a Bluetooth LE device. */
    public int getDeviceType() {
        throw new UnsupportedOperationException("stand-in");
    }

    /** Motorola's LE add-on: asks for the device's GATT services of the UUID. */
    public void getGattServices(UUID uuid) {
        throw new UnsupportedOperationException("stand-in");
    }

    /** Samsung's LE add-on: the paths of the device's services. */
    public String[] getRemoteServicePaths() {
        throw new UnsupportedOperationException("stand-in");
    }

    /** Samsung's LE add-on. */
    public boolean isLEDeviceConnected() {
        throw new UnsupportedOperationException("stand-in");
    }

    public int describeContents() {
        throw new UnsupportedOperationException("stand-in");
    }

    public void writeToParcel(Parcel out, int flags) {
        throw new UnsupportedOperationException("stand-in");
    }
}
