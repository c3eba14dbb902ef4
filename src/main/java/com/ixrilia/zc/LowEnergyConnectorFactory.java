/*
 * Probes the device at run time for vendor low-energy GATT classes and picks a matching connector
 * class to load by name. getDeviceType checks several groups of classes, and for some of them the
 * API level, then caches the result in a static field so the probing runs only until a result is
 * stored. createInstance parses a MAC address from a Bluetooth serial URI, resolves the remote
 * device through the enabled adapter, asks getDeviceType which connector to use, and builds it by
 * reflection. Unsupported types, bad addresses and failed construction all return null rather than
 * throwing.
 */
package com.ixrilia.zc;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Build;
import android.util.Log;

import java.lang.reflect.Constructor;

/*
 * Instances of this class create instances of low energy device connectors.
 * If any of the required low energy SDKs are found, an instance of an appropriate
 * low energy device connector is returned.
 */
class LowEnergyConnectorFactory
{
    static final String TAG = "BLE";

    private final static String URI_PREFIX = "btspp:";

    /**
     * Cached probe result; UNKNOWN means not yet probed, and every path through getDeviceType
     * replaces it with another value.
     */
    private static DeviceType mDeviceType = DeviceType.UNKNOWN;

    static final DeviceType getDeviceType()
    {
        if (mDeviceType != DeviceType.UNKNOWN)
        {
            return mDeviceType;
        }

        try
        {
            // If this base class is missing, the exception jumps to the outer catch and skips both
            // checks in this group.
            Class.forName("com.motorola.bluetoothle.BluetoothGatt");

            // Inner try so that a missing class or method here only rules out the first type and
            // still lets the later checks in the group run.
            try
            {
                Class<?> gattServiceClass = Class.forName("android.bluetooth.BluetoothGattService");
                gattServiceClass.getDeclaredMethod("discoverCharacteristics", (Class[]) null);
                gattServiceClass.getDeclaredMethod("getCharacteristics", (Class[]) null);

                // Below this API level the methods alone are not enough, and control falls through
                // to the second check.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                {
                    Log.i(TAG, "FOUND MOTOROLA ICS ADD-ON SDK");
                    mDeviceType = DeviceType.MOTOROLA_ICS;
                    return mDeviceType;
                }
            }
            catch (ClassNotFoundException ex)
            {
            }
            catch (NoSuchMethodException ex)
            {
            }

            // Either missing class throws to the outer catch and ends this group.
            Class.forName("android.server.BluetoothGattService");
            Class.forName("com.motorola.bluetoothle.IBluetoothGattCallback");

            // Matches exactly one API level; any other level falls through to the next probe.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.GINGERBREAD_MR1)
            {
                Log.i(TAG, "FOUND MOTOROLA GB ADD-ON SDK");
                mDeviceType = DeviceType.MOTOROLA_GB;
                return mDeviceType;
            }
        }
        catch (ClassNotFoundException ex)
        {
            // ignore
        }

        try
        {
            Class.forName("com.samsung.bluetoothle.BluetoothLEClientProfile");
            Log.i(TAG, "FOUND SAMSUNG BLUETOOTH LE");
            mDeviceType = DeviceType.SAMSUNG;
            return mDeviceType;
        }
        catch (ClassNotFoundException ex)
        {
            // ignore
        }

        Log.i(TAG, "Not found low energy module.");
        // Fallback when no vendor classes load; it is cached like the others, so later calls skip
        // the probing.
        mDeviceType = DeviceType.STANDARD_ANDROID;
        return mDeviceType;
    }

    /*
     * Create an instance of an appropriate low energy device connector.
     * Returns null if none of the required low energy SDKs are found.
     */
    public static IStreamConnector createInstance(String uri, String name)
    {
        // Case-insensitive prefix test, so "BTSPP:" also passes.
        if (uri != null && uri.substring(0, URI_PREFIX.length()).equalsIgnoreCase(URI_PREFIX))
        {
            BluetoothAdapter bluetoothAdapter = AndroidDeviceFactory.getBluetoothAdapter();

            if (bluetoothAdapter != null && bluetoothAdapter.isEnabled())
            {
                String address = null;
                try
                {
                    String mac = uri.substring(URI_PREFIX.length() + 2, URI_PREFIX.length() + 2 + 12);
                    StringBuffer macs = new StringBuffer();
                    for (int i = 0; i < 6; i++)
                    {
                        macs.append(mac.substring(i * 2, i * 2 + 2));
                        if (i < 5)
                        {
                            macs.append(":");
                        }
                    }

                    address = macs.toString().toUpperCase();
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }

                if (address == null)
                {
                    return null;
                }

                BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
                if (device == null)
                {
                    return null;
                }

                EventAdapter gattConnector = null;
                try
                {
                    Class<?> gattConnectorClass = null;
                    String className = null;
                    DeviceType deviceType = getDeviceType();
                    // STANDARD_ANDROID, HTC and UNKNOWN have no case, so the class stays null and
                    // null is returned.
                    switch (deviceType)
                    {
                        case MOTOROLA_ICS:
                            className = "com.ixrilia.zc.MotorolaIcsGattConnector";
                            gattConnectorClass = Class.forName(className);
                            break;
                        case MOTOROLA_GB:
                            className = "com.ixrilia.zc.MotorolaRazrGattConnector";
                            gattConnectorClass = Class.forName(className);
                            break;
                        case SAMSUNG:
                            className = "com.ixrilia.zc.SamsungGattConnector";
                            gattConnectorClass = Class.forName(className);
                            break;
                    }

                    if (gattConnectorClass == null)
                    {
                        return null;
                    }

                    // The loaded class must declare a (BluetoothDevice, String, String)
                    // constructor and be an EventAdapter. A missing class or constructor, a failed
                    // construction or a failed cast all land in the catch and return null.
                    Constructor<?> gattConnectorConstructor = gattConnectorClass.getDeclaredConstructor(BluetoothDevice.class, String.class, String.class);

                    gattConnector = (EventAdapter) gattConnectorConstructor.newInstance(device, uri, name);
                }
                catch (Exception ex)
                {
                    return null;
                }

                // Kept in its own try so that an exception from the connector's toString cannot
                // discard a connector that was already built.
                try
                {
                    Log.i(TAG, "Created:" + gattConnector);
                }
                catch (Exception ex)
                {
                }
                return gattConnector;
            }
            else
            {
                return null;
            }
        }
        else
        {
            return null;
        }
    }

    /**
     * Possible outcomes of the probe, with UNKNOWN as the not-yet-probed marker.
     */
    enum DeviceType
    {
        UNKNOWN,
        MOTOROLA_ICS,
        MOTOROLA_GB,
        SAMSUNG,
        HTC,
        STANDARD_ANDROID,
    }

}
