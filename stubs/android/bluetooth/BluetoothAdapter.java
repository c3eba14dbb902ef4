/*
 * Compile-only stand-in for android.bluetooth.BluetoothAdapter as the phone makers' LE add-ons
 * extended it (startLeDiscovery), with the platform's own signatures for the other members the
 * library calls. It never runs and is never packaged: the platform's class is used at run time.
 */
package android.bluetooth;

import java.util.Set;

public final class BluetoothAdapter {
    public static final String ACTION_DISCOVERY_FINISHED = "android.bluetooth.adapter.action.DISCOVERY_FINISHED";

    /**
     * Throws here, while the platform returns the adapter, or null without Bluetooth hardware.
     */
    public static synchronized BluetoothAdapter getDefaultAdapter() {
        throw new UnsupportedOperationException("stand-in");
    }

    public boolean cancelDiscovery() {
        throw new UnsupportedOperationException("stand-in");
    }

    public Set<BluetoothDevice> getBondedDevices() {
        throw new UnsupportedOperationException("stand-in");
    }

    public BluetoothDevice getRemoteDevice(String address) {
        throw new UnsupportedOperationException("stand-in");
    }

    public boolean isDiscovering() {
        throw new UnsupportedOperationException("stand-in");
    }

    public boolean isEnabled() {
        throw new UnsupportedOperationException("stand-in");
    }

    /** Samsung's LE add-on: starts a discovery of LE devices. */
    public boolean startLeDiscovery() {
        throw new UnsupportedOperationException("stand-in");
    }
}
