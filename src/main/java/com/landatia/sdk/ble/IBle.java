package com.landatia.sdk.ble;

import java.util.ArrayList;

/**
 * What the app asks of the BLE radio. Results come back as the com.landatia.sdk.ble.* broadcasts
 * listed in BleService.getIntentFilter.
 */
public interface IBle {

    boolean adapterEnabled();

    /**
     * Each advertisement seen comes back as device_found.
     */
    void startScan();

    void stopScan();

    /**
     * gatt_connected once linked, then service_discovered.
     */
    void requestConnect(String address);

    /**
     * The discovered services, or null while the address is not connected.
     */
    ArrayList<BleGattService> getServices(String address);

    /**
     * Turns notifications on; each notified value comes back as characteristic_changed.
     */
    void requestCharacteristicNotification(String address, BleGattCharacteristic characteristic);

    /**
     * Writes the value set on the characteristic; characteristic_write when done.
     */
    void requestWriteCharacteristic(String address, BleGattCharacteristic characteristic, String remark);

    void disconnect(String address);
}
