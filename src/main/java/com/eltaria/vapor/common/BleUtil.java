/*
 * Looks up a GATT characteristic by service and characteristic UUID, returning null when any
 * argument is null or the gatt has no such service; an unknown characteristic within a found
 * service gives whatever getCharacteristic returns, which is null.
 */
package com.eltaria.vapor.common;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.UUID;

public class BleUtil {

    /**
     * Get GATT characteristic according UUID
     */
    public static BluetoothGattCharacteristic getGattCharacteristic(BluetoothGatt gatt, UUID serviceUUID, UUID characterUUID) {
        if (gatt == null || serviceUUID == null || characterUUID == null) {
            return null;
        }
        BluetoothGattService rSer = gatt.getService(serviceUUID);
        if (rSer != null) {
            return rSer.getCharacteristic(characterUUID);
        }
        return null;
    }
}
