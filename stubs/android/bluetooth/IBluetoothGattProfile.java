/*
 * Compile-only stand-in for Motorola's android.bluetooth.IBluetoothGattProfile, the callbacks of
 * its ICS LE add-on's GATT service. It never runs and is never packaged.
 */
package android.bluetooth;

public interface IBluetoothGattProfile {

    void onDiscoverCharacteristicsResult(String path, boolean result);

    void onSetCharacteristicCliConfResult(String path, boolean result);

    void onSetCharacteristicValueResult(String path, boolean result);

    void onUpdateCharacteristicValueResult(String path, boolean result);

    void onValueChanged(String path, String value);

    abstract class Stub implements IBluetoothGattProfile {
    }
}
