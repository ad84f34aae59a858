/*
 * Wraps a platform GATT characteristic so callers see only its UUID and value setter. The
 * package-level field lets BleService hand the platform object back to GATT calls.
 */
package com.landatia.sdk.ble;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.UUID;

public class BleGattCharacteristic {
    final BluetoothGattCharacteristic mCharacteristic;

    BleGattCharacteristic(BluetoothGattCharacteristic characteristic) {
        mCharacteristic = characteristic;
    }

    public UUID getUuid() {
        return mCharacteristic.getUuid();
    }

    public void setValue(byte[] value) {
        mCharacteristic.setValue(value);
    }
}
