// Stand-in for the vaporizer (a device that cannot be had here), on Robolectric's Bluetooth shadows; compiled with the tests.
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the vaporizer, a device that can't be had here; it runs on Robolectric's Bluetooth
 * shadows. While on, it advertises to a running LE scan each second, accepts the app's link and
 * offers one service with its write characteristic and its notifying read characteristic. It keeps
 * every frame the app writes, answers READ_ALL with the two 0x14 pages and SYNC_SMOKE_LOG with one
 * 0x16 packet per puff it logged, and on its caller's word puffs, sends a record or drops the link.
 */
public class Vaporizer {
    public final String name;
    public final String address;
    public final BluetoothDevice device;
    /** Every frame the app wrote, in order. */
    public final List<byte[]> frames = new ArrayList<>();

    // What the device reports. outputMode: 0 TI, 1 NI, 2 power, 3 SS; unit: 0 F, 1 C.
    public int outputMode = 2, unit = 1, limit = 60, alertPercent = 20, standbyMinutes = 5;
    public int todayPuffs = 3, maxPuffs = 150, battery = 85, atomizerMilliOhm = 1200;
    public int normalWorkTime = 5, niWorkTime = 6, tiWorkTime = 7, ssWorkTime = 8;
    public int brightness = 80, darkTime = 10, offTime = 20, bg = 2, font = 3;

    private final int writeUuid, readUuid, companyId;
    private final List<long[]> logs = new ArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean on;
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic readChar;

    public Vaporizer(String name, String address, int writeUuid, int readUuid, int companyId) {
        this.name = name;
        this.address = address;
        this.writeUuid = writeUuid;
        this.readUuid = readUuid;
        this.companyId = companyId;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    public static UUID uuid16(int uuid) {
        return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", uuid));
    }

    public void switchOn() {
        on = true;
        main.post(advertising);
    }

    /** Stops advertising and answering, and drops the link. */
    public void switchOff() {
        on = false;
        main.removeCallbacks(advertising);
        dropLink();
    }

    public void dropLink() {
        if (gatt != null) {
            shadowOf(gatt).notifyDisconnection(address);
            gatt = null;
        }
    }

    /** The scan record: flags, the manufacturer data ScanActivity reads, the name. */
    public byte[] scanRecord() {
        byte[] record = new byte[62];
        byte[] nameBytes = name.getBytes();
        byte[] head = {2, 0x01, 0x06, 18, (byte) 0xFF};
        System.arraycopy(head, 0, record, 0, head.length);
        String[] mac = address.split(":");
        for (int i = 0; i < 6; i++) {
            record[5 + i] = (byte) Integer.parseInt(mac[i], 16);
        }
        put16(record, 11, writeUuid);
        put16(record, 13, readUuid);
        put16(record, 15, companyId);
        System.arraycopy("TSCEN".getBytes(), 0, record, 17, 5);
        record[22] = (byte) (nameBytes.length + 1);
        record[23] = 0x09;
        System.arraycopy(nameBytes, 0, record, 24, nameBytes.length);
        return record;
    }

    private final Runnable advertising = new Runnable() {
        @Override
        public void run() {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            for (BluetoothAdapter.LeScanCallback cb : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
                cb.onLeScan(device, -60, scanRecord());
            }
            main.postDelayed(this, 1000);
        }
    };

    private void accept(BluetoothGatt newGatt) {
        if (!on) {
            return;
        }
        BluetoothGattService service = new BluetoothGattService(uuid16(0xfff0), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic writeChar = new BluetoothGattCharacteristic(uuid16(writeUuid),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        readChar = new BluetoothGattCharacteristic(uuid16(readUuid),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        readChar.addDescriptor(new BluetoothGattDescriptor(uuid16(0x2902), BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(writeChar);
        service.addCharacteristic(readChar);
        final ShadowBluetoothGatt shadow = shadowOf(newGatt);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(readChar);
        gatt = newGatt;
        app = shadow.getGattCallback();
        shadow.setGattCallback(new Link(app));
        main.post(() -> shadow.notifyConnection(address));
    }

    /** Sits between the radio and the app's callback to see what the app writes. */
    private class Link extends BluetoothGattCallback {
        private final BluetoothGattCallback app;

        Link(BluetoothGattCallback app) {
            this.app = app;
        }

        /**
         * Only these four callbacks are passed on to the app. Any other callback the radio raises
         * lands in BluetoothGattCallback's empty default and never reaches the app, whereas on
         * Android the app's own callback receives it.
         */
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            app.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            final byte[] frame = c.getValue().clone();
            frames.add(frame);
            app.onCharacteristicWrite(g, c, status);
            main.post(() -> answer(frame));
        }
    }

    private void answer(byte[] frame) {
        if (!on || frame[0] != 0x03) {
            return;
        }
        if (frame[1] == 0x14) {
            byte[] one = packet(0x14, 0x01);
            one[4] = (byte) outputMode;
            one[5] = (byte) unit;
            put16(one, 6, limit);
            one[10] = (byte) alertPercent;
            one[11] = (byte) standbyMinutes;
            put16(one, 12, todayPuffs);
            put16(one, 14, maxPuffs);
            one[16] = (byte) battery;
            notifyApp(one);
            byte[] two = packet(0x14, 0x02);
            byte[] values = {(byte) normalWorkTime, (byte) niWorkTime, (byte) tiWorkTime, (byte) ssWorkTime,
                    (byte) brightness, (byte) darkTime, (byte) offTime, (byte) bg, (byte) font};
            System.arraycopy(values, 0, two, 4, values.length);
            notifyApp(two);
        } else if (frame[1] == 0x16) {
            for (long[] log : logs) {
                notifyApp(logPacket(0x16, log[0], (int) log[1]));
            }
        }
    }

    /** A puff of the given seconds: the start packet now, the stop packet when it ends. */
    public void puff(final int seconds) {
        final long time = System.currentTimeMillis();
        byte[] start = packet(0x06, 0);
        start[4] = (byte) seconds;
        start[5] = (byte) outputMode;
        put16(start, 6, atomizerMilliOhm);
        start[8] = (byte) valueKind();
        put16(start, 9, limit);
        notifyApp(start);
        main.postDelayed(() -> {
            logs.add(new long[]{time, seconds});
            todayPuffs++;
            notifyApp(logPacket(0x07, time, seconds));
        }, seconds * 1000L);
    }

    /** A 0x15 record: voltage in hundredths of a volt, battery percent. */
    public void record(int centiVolts, int batteryPercent) {
        battery = batteryPercent;
        byte[] p = packet(0x15, 0);
        put16(p, 4, centiVolts);
        p[6] = (byte) batteryPercent;
        notifyApp(p);
    }

    private int valueKind() {
        return outputMode == 2 ? 2 : unit;
    }

    private byte[] logPacket(int kind, long time, int seconds) {
        byte[] p = packet(kind, 0);
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        p[4] = (byte) (cal.get(Calendar.YEAR) - 2000);
        p[5] = (byte) (cal.get(Calendar.MONTH) + 1);
        p[6] = (byte) cal.get(Calendar.DATE);
        p[7] = (byte) cal.get(Calendar.HOUR_OF_DAY);
        p[8] = (byte) cal.get(Calendar.MINUTE);
        p[9] = (byte) cal.get(Calendar.SECOND);
        p[10] = (byte) valueKind();
        put16(p, 11, limit);
        p[13] = (byte) outputMode;
        put16(p, 14, atomizerMilliOhm);
        p[16] = (byte) seconds;
        p[17] = (byte) battery;
        return p;
    }

    private static byte[] packet(int kind, int page) {
        byte[] p = new byte[18];
        p[0] = 0x03;
        p[1] = (byte) kind;
        p[2] = (byte) page;
        p[3] = 13;
        return p;
    }

    private static void put16(byte[] b, int at, int value) {
        b[at] = (byte) (value >> 8);
        b[at + 1] = (byte) value;
    }

    /**
     * Notifications reach the app whenever a link exists, whether or not the app has written the
     * 0x2902 descriptor. On a Bluetooth LE device, a client only gets notifications after it has
     * enabled them in that descriptor.
     */
    private void notifyApp(byte[] value) {
        if (gatt != null) {
            readChar.setValue(value);
            app.onCharacteristicChanged(gatt, readChar, value);
        }
    }
}
