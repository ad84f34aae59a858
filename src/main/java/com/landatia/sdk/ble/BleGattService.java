/*
 * Wraps a platform GATT service. getCharacteristics builds a new list of BleGattCharacteristic
 * wrappers on each call, one per characteristic, in the platform's order.
 */
package com.landatia.sdk.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.ArrayList;
import java.util.List;

public class BleGattService {
    private final BluetoothGattService mService;

    BleGattService(BluetoothGattService service) {
        mService = service;
    }

    public List<BleGattCharacteristic> getCharacteristics() {
        List<BleGattCharacteristic> list = new ArrayList<>();
        for (BluetoothGattCharacteristic c : mService.getCharacteristics()) {
            list.add(new BleGattCharacteristic(c));
        }
        return list;
    }
}
