/*
 * Lists nearby BLE devices whose advertisement carries the expected manufacturer data, then hands
 * the chosen one to the main screen. Bluetooth is checked in onCreate. onResume registers for
 * BleService broadcasts, rebuilds the adapter and starts a scan 500 ms later, and onPause undoes
 * all three. Each found device goes through handleDeviceInfo, which pulls the manufacturer block
 * with getTscen, stores its UUIDs and company id under the device name, and lists the device only
 * when its signature bytes match. A tap reloads those stored UUIDs under the same name, expands
 * them into App.READ_UUID and App.WRITE_UUID, starts LogoService and opens the main screen.
 */
package com.eltaria.vapor.ui;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.eltaria.vapor.App;
import com.eltaria.vapor.AppManager;
import com.eltaria.vapor.R;
import com.eltaria.vapor.adapter.DeviceAdapter;
import com.eltaria.vapor.common.Constants;
import com.eltaria.vapor.common.L;
import com.eltaria.vapor.common.T;
import com.eltaria.vapor.common.UIHelper;
import com.eltaria.vapor.common.ble.util.DataUtil;
import com.eltaria.vapor.service.LogoService;
import com.eltaria.vapor.widget.ptr.PtrClassicFrameLayout;
import com.eltaria.vapor.widget.ptr.PtrDefaultHandler;
import com.eltaria.vapor.widget.ptr.PtrFrameLayout;
import com.landatia.sdk.ble.BleService;
import com.landatia.sdk.ble.IBle;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

public class ScanActivity extends BaseActivity {
    static final String TAG = ScanActivity.class.getCanonicalName();

    private static final int REQUEST_ENABLE_BT = 1;

    /**
     * Scan length in milliseconds: a started scan is stopped 10 s later by the runnable that
     * scanLeDevice posts.
     */
    private static final long SCAN_PERIOD = 10000l;

    private static final int CONN = 3000;

    /**
     * Pages used here: 0 while scanning, 1 for the device list, 2 for the about view.
     */
    ViewFlipper mFlipper;
    private PtrClassicFrameLayout ptr;
    /**
     * Handed to each new DeviceAdapter. The click handler indexes it by row position, which
     * assumes the rows show this list's entries in the same order.
     */
    private List<BluetoothDevice> deviceList = new LinkedList<>();
    private ListView mList;

    DeviceAdapter mAdapter;

    private IBle mBle;
    /**
     * True from a scan start until its timed stop or an explicit stop. updateAnimation reads it to
     * spin or halt the radar.
     */
    private boolean mScanning;

    private final BroadcastReceiver mBleReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BleService.BLE_NOT_SUPPORTED.equals(action)) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        T.showShort(ScanActivity.this, R.string.ble_not_supported);
                        finish();
                    }
                });
            } else if (BleService.BLE_DEVICE_FOUND.equals(action)) {
                Bundle bundle = intent.getExtras();

                // The device and raw record are read into final locals before posting, so the
                // runnable can capture them.
                final BluetoothDevice device = bundle.getParcelable(BleService.EXTRA_DEVICE);
                final byte[] scanRecord = bundle.getByteArray(BleService.EXTRA_SCAN_RECORD);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Any result switches from the scanning page to the list page, even when
                        // the device is later filtered out.
                        mFlipper.setDisplayedChild(1);
                        HashMap<String, String> map = new HashMap<>();
                        map.put("device", device.toString());
                        map.put("record", DataUtil.byteArrayToHex(scanRecord));
                        // Reports the device and its hex-formatted record through App.onEvent
                        // before any filtering takes place.
                        App.onEvent(ScanActivity.this, "2", map, 1);
                        handleDeviceInfo(device, scanRecord);
                    }
                });

            } else if (BleService.BLE_NO_BT_ADAPTER.equals(action)) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(ScanActivity.this, "No bluetooth adapter", Toast.LENGTH_SHORT).show();
                        finish();
                    }
                });
            }

        }
    };
    /**
     * Its handleMessage does nothing. The handler serves only as a queue for the delayed scan
     * start and stop, and scanLeDevice clears that queue on every call.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

        }
    };
    RotateAnimation anim;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_scan);

        initView();

        AppManager.getAppManager().finishOtherActivities(this);

        // A null adapter means there is no Bluetooth hardware, so the screen closes. A disabled
        // adapter brings up the system enable prompt, whose result arrives in onActivityResult.
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter ba = bluetoothManager.getAdapter();
        if (ba == null) {
            Toast.makeText(this, R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
            finish();
        } else if (!ba.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Registered here and unregistered in onPause, so results arrive only while the screen is
        // in the foreground.
        registerReceiver(mBleReceiver, BleService.getIntentFilter());

        // Each resume builds a fresh adapter over the same deviceList, which onPause empties
        // through mAdapter.clear().
        mAdapter = new DeviceAdapter(deviceList, this);
        mList.setAdapter(mAdapter);

        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                BluetoothDevice device = deviceList.get(position);
                // Passes the device name to App.setmKV, the same call handleDeviceInfo made before
                // storing this device's UUIDs, so the reads below see the values stored for it.
                App.setmKV(ScanActivity.this, device.getName(), Context.MODE_PRIVATE);
                startService(new Intent(ScanActivity.this, LogoService.class));
                String uuidWrite = App.getmKV(ScanActivity.this).getString(Constants.SP_WRITE_UUID, "");
                String uuidRead = App.getmKV(ScanActivity.this).getString(Constants.SP_READ_UUID, "");
                // Each stored value is two hex-formatted bytes. It is placed into the Bluetooth
                // base UUID, so "fff1" becomes 0000fff1-0000-1000-8000-00805f9b34fb.
                App.WRITE_UUID = UUID.fromString("0000" + uuidWrite + "-0000-1000-8000-00805f9b34fb");
                App.READ_UUID = UUID.fromString("0000" + uuidRead + "-0000-1000-8000-00805f9b34fb");
                L.d(TAG, "uuid read " + uuidRead + "\r\nuuid write " + uuidWrite);
                UIHelper.startMain(ScanActivity.this, device);
                // Stopping here also removes the pending timed stop and halts the radar before the
                // screen closes.
                ScanActivity.this.scanLeDevice(false);
                finish();
            }
        });

        // The start is delayed 500 ms after resume. If onPause comes first, its
        // scanLeDevice(false) removes this pending start along with everything else on mHandler.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ScanActivity.this.scanLeDevice(true);
            }
        }, 500);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Declining the enable prompt closes the screen. Any other result goes to the superclass.
        if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_CANCELED) {
            finish();
        } else
            super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void initView() {
        mFlipper = (ViewFlipper) findViewById(R.id.mFlipper);
        ptr = (PtrClassicFrameLayout) findViewById(R.id.ptr);
        mList = (ListView) findViewById(R.id.mList);
        toolbar.findViewById(R.id.back).setVisibility(View.GONE);
        findViewById(R.id.tab1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Going back to page 0 restarts the scan and its 10 s timer.
                mFlipper.setDisplayedChild(0);
                ScanActivity.this.scanLeDevice(true);
            }
        });
        findViewById(R.id.about).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mFlipper.setDisplayedChild(2);
            }
        });
        ptr.setLastUpdateTimeRelateObject(this);
        ptr.setPtrHandler(new PtrDefaultHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // Pull-to-refresh rescans. The gesture completes when the timed stop calls
                // ptr.refreshComplete(), or at once when no IBle exists.
                ScanActivity.this.scanLeDevice(true);
            }
        });
    }

    /**
     * Either call first drops a pending delayed start or stop. Starting also posts a stop after
     * SCAN_PERIOD. That stop shows the list page, refreshes the radar and ends pull-to-refresh.
     * Stopping takes effect at once. While the application has no IBle, only pull-to-refresh ends.
     */
    private void scanLeDevice(boolean enable) {
        // Clearing every pending callback means a repeated start gets a fresh full period, instead
        // of being cut short by an older stop.
        mHandler.removeCallbacksAndMessages(null);
        App app = (App) getApplication();
        // The IBle is fetched from the application anew on every call rather than kept from an
        // earlier one.
        mBle = app.getIBle();
        if (mBle == null) {
            ptr.refreshComplete();
            return;
        }
        if (enable) {
            // Stops scanning after a pre-defined scan period.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mScanning = false;
                    if (mBle != null)
                        mBle.stopScan();

                    mFlipper.setDisplayedChild(1);

                    updateAnimation();

                    ptr.refreshComplete();
                }
            }, SCAN_PERIOD);

            mScanning = true;
            if (mBle != null)
                mBle.startScan();
        } else {

            mScanning = false;
            if (mBle != null)
                mBle.stopScan();
        }
        // Runs after both branches, so the radar matches mScanning right after the change.
        updateAnimation();
    }


    private void updateAnimation() {
        // The animation is loaded on first use and reused across scans.
        if (anim == null)
            anim = (RotateAnimation) AnimationUtils.loadAnimation(this, R.anim.rotate_anim);
        ImageView radar = (ImageView) findViewById(R.id.scan);
        if (mScanning) {
            radar.startAnimation(anim);
        } else {
            radar.clearAnimation();
        }
    }

    /**
     * Expects the manufacturer block laid out as bytes 6-7 write UUID, 8-9 read UUID, 10-11
     * company id and 12-16 a five-byte signature. At least 17 bytes are needed to index all of
     * them.
     */
    private void handleDeviceInfo(BluetoothDevice device, byte[] record) {

        byte[] tscenData = getTscen(record);

        if (tscenData != null && tscenData.length >= 17) {

            // The split expects one space-separated hex entry per byte, so each pair of entries
            // joins two bytes: entries "ff" and "f1" give "fff1".
            String[] hexString = DataUtil.byteArrayToHex(tscenData).split(" ");
            String uuidWrite = hexString[6] + hexString[7];
            String uuidRead = hexString[8] + hexString[9];
            String companyId = hexString[10] + hexString[11];
            // Values are stored for every parsed device, including ones rejected by the signature
            // test below. The full scan record is kept as well, under SP_BC.
            App.setmKV(this, device.getName(), Context.MODE_PRIVATE);
            App.getmKV(this).put(Constants.SP_WRITE_UUID, uuidWrite).put(Constants.SP_READ_UUID, uuidRead).
                    put(Constants.SP_COMPANY_ID, companyId).put(Constants.SP_BC, record).commit();
            L.d(TAG, "cid " + companyId);
            L.d(TAG, "total " + DataUtil.byteArrayToHex(record)
                    + "\r\ntscen :" + DataUtil.byteArrayToHex(new byte[]{tscenData[12], tscenData[13], tscenData[14], tscenData[15], tscenData[16]}));

            // Only devices whose bytes 12-16 equal these five fixed values are added to the list.
            // Others are dropped without a message.
            if (tscenData[12] == 0x54 && tscenData[13] == 0x53 && tscenData[14] == 0x43 && tscenData[15] == 0x45 && tscenData[16] == 0x4E)
                mAdapter.addDevice(device);
        } else {
            // Reached when no manufacturer block was found or when it is shorter than 17 bytes.
            T.showShort(this, "data is empty");
        }
    }

    /**
     * Walks the advertisement as length-type-data structures, where each length byte counts the
     * type byte plus the data, so non-matching types skip len - 1 bytes. It returns the data of
     * the first type-0xFF structure, without its type byte. Example: in 02 01 06 05 FF a b c d,
     * the first structure is skipped to offset 3. Length 5 and type FF then leave offset 5, and
     * since 5 + 4 = 9 fits the 9 bytes, a b c d is returned. A zero length ends the walk and
     * returns null.
     */
    public static byte[] getTscen(byte[] adv_data) {
        byte[] tscen = null;
        try {
            int offset = 0;
            while (offset < adv_data.length) {
                int len = adv_data[offset++] & 0xff;
                if (len == 0)
                    break;

                byte type = adv_data[offset++];
                switch (type) {
                    case (byte) 0xff:
                        if (offset + len - 1 <= adv_data.length) {
                            tscen = new byte[len - 1];
                            for (int i = offset; i < offset + len - 1; i++) {
                                tscen[i - offset] = adv_data[i];
                            }
                            return tscen;
                        }
                        break;
                    default:
                        offset += (len - 1);
                        break;
                }
            }
            return tscen;
        } catch (Exception e) {
            // Any exception, such as reading a type byte past the end, is shown in a toast, and
            // null is returned.
            T.showShort(App.instance, DataUtil.byteArrayToHex(adv_data) + "parse error" + e.getMessage());
        }
        return tscen;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Undoes onResume: broadcasts stop, the scan and any pending start are cancelled, and the
        // list is emptied so the next resume starts clean.
        unregisterReceiver(mBleReceiver);
        scanLeDevice(false);
        mAdapter.clear();
    }
}
