/*
 * Scans, connects and runs GATT requests per device address, and turns each scan hit and GATT
 * callback into a broadcast. getIntentFilter lists every action a receiver needs. The notification
 * and write requests return quietly when the address has no live link, so callers should wait for
 * BLE_GATT_CONNECTED, and for BLE_SERVICE_DISCOVERED before asking for services.
 */
package com.landatia.sdk.ble;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound service over android.bluetooth. It scans, links and talks GATT for the app, and reports
 * each event as a com.landatia.sdk.ble.* broadcast carrying ADDRESS and UUID, plus VALUE, DEVICE
 * and SCAN_RECORD where they apply.
 */
public class BleService extends Service implements IBle {
    public static final String BLE_NOT_SUPPORTED = "com.landatia.sdk.ble.not_supported";
    public static final String BLE_NO_BT_ADAPTER = "com.landatia.sdk.ble.no_bt_adapter";
    public static final String BLE_DEVICE_FOUND = "com.landatia.sdk.ble.device_found";
    public static final String BLE_GATT_CONNECTED = "com.landatia.sdk.ble.gatt_connected";
    public static final String BLE_GATT_DISCONNECTED = "com.landatia.sdk.ble.gatt_disconnected";
    public static final String BLE_SERVICE_DISCOVERED = "com.landatia.sdk.ble.service_discovered";
    public static final String BLE_CHARACTERISTIC_READ = "com.landatia.sdk.ble.characteristic_read";
    public static final String BLE_CHARACTERISTIC_CHANGED = "com.landatia.sdk.ble.characteristic_changed";
    public static final String BLE_CHARACTERISTIC_WRITE = "com.landatia.sdk.ble.characteristic_write";
    public static final String BLE_CHARACTERISTIC_INDICATION = "com.landatia.sdk.ble.characteristic_indication";

    public static final String EXTRA_ADDR = "ADDRESS";
    public static final String EXTRA_UUID = "UUID";
    public static final String EXTRA_VALUE = "VALUE";
    public static final String EXTRA_DEVICE = "DEVICE";
    public static final String EXTRA_SCAN_RECORD = "SCAN_RECORD";

    /**
     * The client characteristic configuration descriptor that turns notifications on at the device.
     */
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Every bind returns this binder, and its getService gives back this same instance, so all
     * clients share one set of links.
     */
    private final IBinder mBinder = new LocalBinder();
    private BluetoothAdapter mAdapter;
    /**
     * Links by address, from connectGatt until they drop; mConnected holds those that are up.
     */
    private final Map<String, BluetoothGatt> mGatts = new ConcurrentHashMap<>();
    private final Map<String, BluetoothGatt> mConnected = new ConcurrentHashMap<>();

    public class LocalBinder extends Binder {
        public BleService getService() {
            return BleService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        BluetoothManager manager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        // Without a BluetoothManager, mAdapter stays null. adapterEnabled then reports false, and
        // the scan and connect requests handle that case.
        mAdapter = manager == null ? null : manager.getAdapter();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public IBle getBle() {
        return this;
    }

    public static IntentFilter getIntentFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BLE_NOT_SUPPORTED);
        filter.addAction(BLE_NO_BT_ADAPTER);
        filter.addAction(BLE_DEVICE_FOUND);
        filter.addAction(BLE_GATT_CONNECTED);
        filter.addAction(BLE_GATT_DISCONNECTED);
        filter.addAction(BLE_SERVICE_DISCOVERED);
        filter.addAction(BLE_CHARACTERISTIC_READ);
        filter.addAction(BLE_CHARACTERISTIC_CHANGED);
        filter.addAction(BLE_CHARACTERISTIC_WRITE);
        filter.addAction(BLE_CHARACTERISTIC_INDICATION);
        return filter;
    }

    @Override
    public boolean adapterEnabled() {
        return mAdapter != null && mAdapter.isEnabled();
    }

    @Override
    public void startScan() {
        // LE support is checked before the adapter, so a phone lacking both gets only
        // BLE_NOT_SUPPORTED. Both failures arrive as broadcasts with a null address and UUID.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            broadcast(new Intent(BLE_NOT_SUPPORTED), null, null);
        } else if (mAdapter == null) {
            broadcast(new Intent(BLE_NO_BT_ADAPTER), null, null);
        } else {
            mAdapter.startLeScan(mLeScanCallback);
        }
    }

    @Override
    public void stopScan() {
        if (mAdapter != null) {
            // Stopping needs the same callback object that startScan passed, which is why it is
            // held in a field.
            mAdapter.stopLeScan(mLeScanCallback);
        }
    }

    @Override
    public void requestConnect(String address) {
        if (mAdapter == null) {
            return;
        }
        // Any earlier link for the address is closed first, so a repeated connect does not leave a
        // second BluetoothGatt open.
        BluetoothGatt old = mGatts.remove(address);
        if (old != null) {
            old.close();
        }
        BluetoothDevice device = mAdapter.getRemoteDevice(address);
        // With autoConnect false, the platform makes a direct connection attempt instead of
        // waiting in the background for the device.
        mGatts.put(address, device.connectGatt(this, false, mGattCallback));
    }

    @Override
    public ArrayList<BleGattService> getServices(String address) {
        // null means the device has no live link. An empty list means it is connected but its
        // services have not been discovered yet.
        BluetoothGatt gatt = mConnected.get(address);
        if (gatt == null) {
            return null;
        }
        ArrayList<BleGattService> list = new ArrayList<>();
        for (BluetoothGattService s : gatt.getServices()) {
            list.add(new BleGattService(s));
        }
        return list;
    }

    @Override
    public void requestCharacteristicNotification(String address, BleGattCharacteristic characteristic) {
        BluetoothGatt gatt = mConnected.get(address);
        if (gatt == null) {
            return;
        }
        BluetoothGattCharacteristic c = characteristic.mCharacteristic;
        // Enabling notification locally only routes changes to onCharacteristicChanged. The
        // descriptor write tells the device to send them, and its completion comes back as
        // BLE_CHARACTERISTIC_INDICATION.
        gatt.setCharacteristicNotification(c, true);
        BluetoothGattDescriptor descriptor = c.getDescriptor(CLIENT_CONFIG);
        // A characteristic without this descriptor gets only the local switch.
        if (descriptor != null) {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(descriptor);
        }
    }

    @Override
    public void requestWriteCharacteristic(String address, BleGattCharacteristic characteristic, String remark) {
        BluetoothGatt gatt = mConnected.get(address);
        if (gatt != null) {
            // Writes whatever value was last put on the characteristic through setValue.
            // Completion comes back as BLE_CHARACTERISTIC_WRITE without a value.
            gatt.writeCharacteristic(characteristic.mCharacteristic);
        }
    }

    @Override
    public void disconnect(String address) {
        // The lookup uses mGatts, so a link that is still connecting can be dropped too. Removal
        // from the maps and close happen when the callback reports the disconnected state.
        BluetoothGatt gatt = mGatts.get(address);
        if (gatt != null) {
            gatt.disconnect();
        }
    }

    private void broadcast(Intent intent, String address, UUID uuid) {
        intent.putExtra(EXTRA_ADDR, address);
        // The UUID travels as text, so receivers read it with getStringExtra.
        intent.putExtra(EXTRA_UUID, uuid == null ? null : uuid.toString());
        sendBroadcast(intent);
    }

    private void broadcast(String action, BluetoothGatt gatt, BluetoothGattCharacteristic c, byte[] value) {
        Intent intent = new Intent(action);
        // VALUE is attached only for reads and changes. The write and descriptor callbacks pass
        // null, and the extra is then absent.
        if (value != null) {
            intent.putExtra(EXTRA_VALUE, value);
        }
        broadcast(intent, gatt.getDevice().getAddress(), c == null ? null : c.getUuid());
    }

    private final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            Intent intent = new Intent(BLE_DEVICE_FOUND);
            // Every scan hit is broadcast, so the same device can arrive many times, each with its
            // raw scan record.
            intent.putExtra(EXTRA_DEVICE, device);
            intent.putExtra(EXTRA_SCAN_RECORD, scanRecord);
            broadcast(intent, device.getAddress(), null);
        }
    };

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            String address = gatt.getDevice().getAddress();
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // The link is stored before the broadcast, so a receiver acting on
                // BLE_GATT_CONNECTED already finds it. Service discovery starts right after.
                mConnected.put(address, gatt);
                broadcast(BLE_GATT_CONNECTED, gatt, null, null);
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // A dropped link is closed and forgotten, so getServices answers null until the
                // app connects again.
                mConnected.remove(address);
                // The two-argument remove drops the entry only while it still maps to this gatt. A
                // newer link that requestConnect made for the same address therefore survives an
                // old link's late disconnect.
                mGatts.remove(address, gatt);
                gatt.close();
                broadcast(BLE_GATT_DISCONNECTED, gatt, null, null);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A failed discovery sends no broadcast at all.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcast(BLE_SERVICE_DISCOVERED, gatt, null, null);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
            broadcast(BLE_CHARACTERISTIC_READ, gatt, c, c.getValue());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic c) {
            // Values the device pushes after requestCharacteristicNotification arrive here and are
            // passed on in VALUE.
            broadcast(BLE_CHARACTERISTIC_CHANGED, gatt, c, c.getValue());
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
            broadcast(BLE_CHARACTERISTIC_WRITE, gatt, c, null);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Completion of the descriptor write is reported under the owning characteristic's
            // UUID, which tells receivers that notification is set up for that characteristic.
            broadcast(BLE_CHARACTERISTIC_INDICATION, gatt, descriptor.getCharacteristic(), null);
        }
    };
}
