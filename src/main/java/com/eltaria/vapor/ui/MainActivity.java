/*
 * Controls one BLE device whose name and address come from the launching intent. Static methods
 * post to the live instance's handler, which turns each request into a BLEFrame and hands it to
 * send. send writes through the write characteristic found in displayGattServices, so nothing goes
 * out before services are discovered. BleService broadcasts for this address drive the connection
 * state, and 18-byte replies flow through handleCharData to parsers that update views and save
 * values via App.getmKV. onCreate registers the receiver and selects per-device storage, onResume
 * requests a connection, and onDestroy writes a disconnect frame before disconnecting.
 */
package com.eltaria.vapor.ui;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.eltaria.vapor.App;
import com.eltaria.vapor.R;
import com.eltaria.vapor.bean.SmokeLog;
import com.eltaria.vapor.common.BLEFrame;
import com.eltaria.vapor.common.BLEFrame.CMD1;
import com.eltaria.vapor.common.BLEFrame.OP;
import com.eltaria.vapor.common.Constants;
import com.eltaria.vapor.common.KV;
import com.eltaria.vapor.common.L;
import com.eltaria.vapor.common.T;
import com.eltaria.vapor.common.TimeUtils;
import com.eltaria.vapor.common.UIHelper;
import com.eltaria.vapor.common.ble.util.DataUtil;
import com.eltaria.vapor.widget.CircularProgressDrawable;
import com.landatia.sdk.ble.BleGattCharacteristic;
import com.landatia.sdk.ble.BleGattService;
import com.landatia.sdk.ble.BleRequest;
import com.landatia.sdk.ble.BleService;
import com.landatia.sdk.ble.IBle;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;

public class MainActivity extends BaseActivity {
    private static final String TAG = MainActivity.class.getCanonicalName();
    ProgressDialog progress;
    /**
     * Set true on BLE_GATT_CONNECTED and false on disconnect; onResume and the connect timeout in
     * showProgress read it.
     */
    boolean isConnected = false;
    List<byte[]> commands = new LinkedList<byte[]>();
    public static BleService mLeService;
    /**
     * Taken from App.getIBle in onResume, or in send if it is still null; every connect, write and
     * disconnect call goes through it.
     */
    private IBle mBle;
    /**
     * Found in displayGattServices by App.WRITE_UUID; while it is null, send drops every frame.
     */
    private BleGattCharacteristic writeChar;
    /**
     * Matches App.READ_UUID; notification is requested on it so that device replies arrive as
     * broadcasts.
     */
    private BleGattCharacteristic readChar;
    /**
     * Requests wait here until processNextRequest moves the head into mCurrentRequest.
     */
    private Queue<BleRequest> mRequestQueue = new LinkedList<BleRequest>();
    private BleRequest mCurrentRequest = null;
    private String mDeviceName;
    private String mDeviceAddress;
    ImageView ivDrawable;
    CircularProgressDrawable drawable;
    private TextView vaporTxt, percentVal, voltageVal, vaporVal;
    TextView tempVal, powerVal, time, rssi, tempUnit, todayMaxPuff, todayPuff;
    /**
     * Set in onCreate and cleared in onDestroy. The static setters below do nothing while it is
     * null.
     */
    static MainActivity inst;
    /**
     * Formatter for the countdown seconds, configured in initView.
     */
    NumberFormat nf;
    /**
     * Share of the countdown ring left, from 1 down to 0; the timer thread lowers it and the
     * handler draws it.
     */
    float progressFraction = 1f;
    /**
     * Length of a puff in seconds for the countdown; a start frame replaces it with its byte 4,
     * read as 0 to 255.
     */
    int MaxTime = 12;
    Gson gson = new Gson();
    /**
     * Drives the countdown; it is replaced on each start and cancelled on stop, on disconnect, or
     * when the fraction runs out.
     */
    Timer timer;
    /**
     * Message code the timer task uses to post ring updates to the handler.
     */
    private static final int PROGRESS = 0x190;
    /**
     * How long, in ms, the connecting dialog waits for BLE_GATT_CONNECTED before it closes and
     * scanning restarts.
     */
    private static final long CONN_PERIOD = 10000;
    /**
     * Last temperature value from a start frame; handleRecord shows it again while a temperature
     * mode is saved.
     */
    int temp;
    final boolean encode = false;


    boolean isExit = false;

    public MainActivity() {
    }

    /**
     * The SET_PUFF case shows the value, saves it with App.saveTodayMaxPuff and sends it as two
     * bytes, high byte first.
     */
    public static void setMaxPuff(int val) {
        if (inst != null) {
            inst.handler.obtainMessage(Constants.SET_PUFF, val).sendToTarget();
        }
    }

    /**
     * The name must be non-null; the handler sends its bytes, in the platform default charset, as
     * the DEVICE_NAME data.
     */
    public static void setName(String name) {
        if (inst != null) {
            inst.handler.obtainMessage(R.id.setName, name).sendToTarget();
        }
    }

    /**
     * The handler saves the value under SP_TIMEOUT and parses it with Byte.parseByte, so it must
     * lie in -128..127 or the parse throws on the main thread.
     */
    public static void setTimeOut(int val) {
        if (inst != null) {
            inst.handler.obtainMessage(R.id.setTimeOut, val).sendToTarget();
        }
    }

    /**
     * Sent as a single byte with BATTERY_ALERT_PERCENT; as with setTimeOut, the value must fit in
     * -128..127 for Byte.parseByte.
     */
    public static void batAlert(int percentage) {
        if (inst != null) {
            inst.handler.obtainMessage(R.id.batAlert, percentage).sendToTarget();
        }
    }

    /**
     * The four values travel in a Bundle under the keys the SET_TEMP_MODE case reads back; mode
     * goes under "type" and there picks TI, NI or SS.
     */
    public static void setTemp(int temp, int mode, int power, int time) {
        if (inst != null) {
            Bundle b = new Bundle();
            b.putInt("temp", temp);
            b.putInt("type", mode);
            b.putInt("power", power);
            b.putInt("time", time);
            Message msg = inst.handler.obtainMessage(Constants.SET_TEMP_MODE);
            msg.setData(b);
            msg.sendToTarget();
        }
    }

    /**
     * The timestamp is boxed as a Long, which the SET_TIME case unboxes and converts with
     * TimeUtils.toTimeArray.
     */
    public static void setTime(long timestamp) {
        if (inst != null) {
            inst.handler.obtainMessage(Constants.SET_TIME, timestamp).sendToTarget();
        }
    }

    /**
     * No data is passed; the handler builds the five screen bytes from the saved values when it
     * runs.
     */
    public static void setScreen() {
        if (inst != null) {
            inst.handler.obtainMessage(Constants.SET_SCREEN).sendToTarget();
        }
    }

    /**
     * Only a read request is sent; the records come back as device frames handled by
     * handleCharData.
     */
    public static void callSyncSmokeLog() {
        if (inst != null) {
            inst.handler.obtainMessage(Constants.SYNC_SMOKE_LOG).sendToTarget();
        }
    }

    public static void setBrightness(long value) {
        if (inst != null) {
            inst.handler.obtainMessage(Constants.SET_BRIGHTNESS, value).sendToTarget();
        }
    }

    /**
     * power goes in arg1 and power_limit in arg2; the SET_POWER_MODE case sends arg2 as the second
     * data byte and saves it as SP_NORMAL_WORK_TIME. SP_QUICK_POWER is saved at once on the
     * calling thread, before the message is handled.
     */
    public static void setPower(int power, int power_limit) {
        if (inst != null) {
            inst.handler.obtainMessage(Constants.SET_POWER_MODE, power, power_limit).sendToTarget();
            App.getmKV(inst).put(Constants.SP_QUICK_POWER, power).commit();
        }
    }

    public static void showMsg(String msg) {
        if (inst != null) {
            T.showShort(inst, msg);
        }
    }

    /**
     * The reply to this read arrives later through the receiver, not as a return value.
     */
    public static void getTimeOut() {
        if (inst != null) {
            inst.handler.obtainMessage(Constants.GET_TIMEOUT).sendToTarget();
        }
    }

    public static void getAlert() {
        if (inst != null) {
            inst.handler.obtainMessage(Constants.GET_ALERT).sendToTarget();
        }
    }

    /**
     * Created while the activity is constructed on the main thread, so every case runs there,
     * including the PROGRESS updates posted from the Timer thread. Most cases build a BLEFrame
     * from an OP, a CMD1, an optional CMD2 and data bytes, then send it; setUnit and PROGRESS only
     * touch views and saved values.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            BLEFrame frame = null;
            switch (msg.what) {
            case R.id.setTimeOut:
                // msg.obj is turned into text and parsed twice: once as an int to save and once as
                // a byte to send.
                App.getmKV(MainActivity.this).put(Constants.SP_TIMEOUT, Integer.parseInt("" + msg.obj));
                frame = new BLEFrame.Builder(OP.OP_WRITE, CMD1.TIMEOUT)
                        .setData(new byte[] { Byte.parseByte("" + msg.obj) }).create();
                send(mDeviceAddress, frame.getByteFrame(), false);
                break;
            case R.id.batAlert:
                frame = new BLEFrame.Builder(OP.OP_WRITE, CMD1.BATTERY_ALERT_PERCENT)
                        .setData(new byte[] { Byte.parseByte("" + msg.obj) }).create();
                send(mDeviceAddress, frame.getByteFrame(), false);
                break;
            case R.id.setName:
                String name = (String) msg.obj;
                frame = new BLEFrame.Builder(OP.OP_WRITE, CMD1.DEVICE_NAME).setData(name.getBytes()).create();
                send(mDeviceAddress, frame.getByteFrame(), false);
                break;
            case Constants.GET_ALERT:
                frame = new BLEFrame.Builder(OP.OP_READ, CMD1.BATTERY_ALERT_PERCENT).create();
                send(mDeviceAddress, frame.getByteFrame(), false);
                break;
            case Constants.SET_TIME:
                long timestamp = (long) msg.obj;
                frame = new BLEFrame.Builder(OP.OP_WRITE, CMD1.SET_TIME).setData(TimeUtils.toTimeArray(timestamp))
                        .create();
                send(mDeviceAddress, frame.getByteFrame(), false);
                L.d(TAG, "setTime  " + DataUtil.byteArrayToHex(frame.getByteFrame()));
                break;
            case Constants.SET_SCREEN:
                byte[] screenParam = buildScreenParam();
                frame = new BLEFrame.Builder(OP.OP_WRITE, CMD1.SET_SCREEN).setData(screenParam).create();
                send(mDeviceAddress, frame.getByteFrame(), false);
                L.d(TAG, "setTime  " + DataUtil.byteArrayToHex(frame.getByteFrame()));
                break;
            case Constants.SYNC_SMOKE_LOG:
                frame = new BLEFrame.Builder(OP.OP_READ, CMD1.SYNC_SMOKE_LOG).create();
                send(mDeviceAddress, frame.getByteFrame(), false);
                break;
            case R.id.powerSet:
                // R.id.powerSet carries the power in msg.obj; 40 is shown and sent as the single
                // byte 0x28, and larger values keep only their low 8 bits.
                int power = (int) msg.obj;
                powerVal.setText("" + power);

                frame = new BLEFrame.Builder(OP.OP_WRITE, CMD1.OUTPUT_POWER).setData(new byte[] { (byte) power })
                        .create();
                send(mDeviceAddress, frame.getByteFrame(), false);
                L.d(TAG, "power set " + DataUtil.byteArrayToHex(frame.getByteFrame()));
                T.showShort(MainActivity.this, getString(R.string.suc_set_power) + power);
                break;
            case Constants.SET_PUFF:
                int mpVal = (int) msg.obj;
                todayMaxPuff.setText("" + msg.obj);
                App.saveTodayMaxPuff(mpVal);
                // The 16-bit count goes high byte first: 300 becomes 0x01, 0x2C.
                frame = new BLEFrame.Builder(OP.OP_WRITE, CMD1.MAX_COUNT)
                        .setData(new byte[] { (byte) (mpVal >> 8), (byte) mpVal }).create();
                send(mDeviceAddress, frame.getByteFrame(), false);
                L.d(TAG, "SET_PUFF " + mpVal + " " + DataUtil.byteArrayToHex(frame.getByteFrame()));
                break;
            case R.id.tempSet:
                // arg1 is the temperature in the saved unit and arg2 the model type.
                int val = msg.arg1;
                int qtType = msg.arg2;
                int qtmpUnit = App.getmKV(MainActivity.this).getInt(Constants.SP_TEMP_UNIT, Constants.RECORD_TYPE_F);
                tempVal.setText("" + val);
                // The data is the unit byte, then the temperature high byte first: 450 gives the
                // unit, 0x01, 0xC2.
                frame = new BLEFrame.Builder(OP.OP_WRITE, CMD1.SET_TEMPERATURE)
                        .setData(new byte[] { (byte) qtmpUnit, (byte) (val >> 8), (byte) val }).create();
                send(mDeviceAddress, frame.getByteFrame(), false);
                // The limit key is picked from the type: 1 uses ni_limit, 3 uses ss_limit, and
                // anything else uses ti_limit. The same mapping is used in the setUnit and
                // SET_TEMP_MODE cases.
                String tmpStr = Constants.SP_TI_TEMP_LIMIT;
                if (qtType == Constants.MODEL_TYPE_NI_200) {
                    tmpStr = Constants.SP_NI_TEMP_LIMIT;
                } else if (qtType == Constants.MODEL_TYPE_SS) {
                    tmpStr = Constants.SP_SS_TEMP_LIMIT;
                }
                // A value entered in F is saved in C through App.F2cent, so the saved limit stays
                // in C whatever unit is shown.
                App.getmKV(MainActivity.this).put(tmpStr, qtmpUnit == Constants.RECORD_TYPE_F ? App.F2cent(val) : val)
                        .put(Constants.SP_MODEL_TYPE, qtType).commit();
                L.d(TAG, "temp set " + DataUtil.byteArrayToHex(frame.getByteFrame()));
                break;
            case R.id.setUnit:
                // Reads the saved model type to find which limit key holds the current limit.
                int pType = App.getmKV(MainActivity.this).getInt(Constants.SP_MODEL_TYPE, Constants.MODEL_TYPE_COMMON);
                App.getmKV(MainActivity.this).getInt(Constants.SP_TEMP_UNIT, Constants.RECORD_TYPE_F);
                String tTypeStr = Constants.SP_TI_TEMP_LIMIT;
                if (pType == Constants.MODEL_TYPE_NI_200) {
                    tTypeStr = Constants.SP_NI_TEMP_LIMIT;
                } else if (pType == Constants.MODEL_TYPE_SS) {
                    tTypeStr = Constants.SP_SS_TEMP_LIMIT;
                }
                // The limit is kept in C; MIN_TEMP_CENTIGRADE is the default when nothing has been
                // saved yet.
                int cur = App.getmKV(MainActivity.this).getInt(tTypeStr, Constants.MIN_TEMP_CENTIGRADE);
                // msg.obj is the new unit; F shows the saved C value converted by App.cent2F.
                if ((int) msg.obj == Constants.RECORD_TYPE_CENTIGRADE) {
                    tempUnit.setText(R.string.tab_temp_c);
                    tempVal.setText("" + cur);
                } else {
                    tempUnit.setText(R.string.tab_temp_f);
                    tempVal.setText("" + App.cent2F(cur));
                }
                break;
            case Constants.GET_TIMEOUT:
                frame = new BLEFrame.Builder(OP.OP_READ, CMD1.TIMEOUT).create();
                send(mDeviceAddress, frame.getByteFrame(), false);
                break;
            case Constants.SET_POWER_MODE:
                // arg1 is the power and arg2 the work time; tempVal shows 0 because no temperature
                // applies in this mode.
                int pVal = msg.arg1;
                powerVal.setText("" + pVal);
                int pTime = msg.arg2;
                vaporTxt.setText("PWR(Ω)");
                tempVal.setText("0");
                // Saving MODEL_TYPE_COMMON is what later makes handleRecord and isPowerMode treat
                // the device as being in power mode.
                App.getmKV(MainActivity.this).put(Constants.SP_MODEL_TYPE, Constants.MODEL_TYPE_COMMON)
                        .put(Constants.SP_POWER_LIMIT, pVal).put(Constants.SP_NORMAL_WORK_TIME, pTime).commit();
                frame = new BLEFrame.Builder(OP.OP_WRITE, CMD1.OUTPUT_MODE).setCMD2(BLEFrame.CMD2.POWER_SET)
                        .setData(new byte[] { (byte) pVal, (byte) pTime }).create();
                send(mDeviceAddress, frame.getByteFrame(), false);
                L.d(TAG, "SET_POWER_MODE " + pVal + " " + DataUtil.byteArrayToHex(frame.getByteFrame()));
                break;
            case Constants.SET_TEMP_MODE:
                Bundle b = msg.getData();
                int temp = b.getInt("temp");
                int type = b.getInt("type");
                int power_ = b.getInt("power");
                int time_ = b.getInt("time");
                powerVal.setText("" + power_);
                tempVal.setText("" + temp);
                int tmpUnit_ = App.getmKV(MainActivity.this).getInt(Constants.SP_TEMP_UNIT, Constants.RECORD_TYPE_F);

                // TI is the default for each key and for the command; NI and SS replace all four
                // together, and the label follows.
                String tempType = Constants.SP_TI_TEMP_LIMIT;
                String powerType = Constants.SP_TI_POWER_LIMIT;
                String wt = Constants.SP_TI_WORK_TIME;
                BLEFrame.CMD2 tp = BLEFrame.CMD2.TI_SET;
                vaporTxt.setText("TI(Ω)");
                if (type == Constants.MODEL_TYPE_NI_200) {
                    tempType = Constants.SP_NI_TEMP_LIMIT;
                    powerType = Constants.SP_NI_POWER_LIMIT;
                    wt = Constants.SP_NI_WORK_TIME;
                    tp = BLEFrame.CMD2.NI_SET;
                    vaporTxt.setText("NI(Ω)");
                } else if (type == Constants.MODEL_TYPE_SS) {
                    tempType = Constants.SP_SS_TEMP_LIMIT;
                    powerType = Constants.SP_SS_POWER_LIMIT;
                    wt = Constants.SP_SS_WORK_TIME;
                    tp = BLEFrame.CMD2.SS_SET;
                    vaporTxt.setText("SS(Ω)");
                }
                // The temperature is saved in C, as in the tempSet case; time and power go under
                // the keys picked above.
                App.getmKV(MainActivity.this)
                        .put(tempType, tmpUnit_ == Constants.RECORD_TYPE_F ? App.F2cent(temp) : temp)
                        .put(Constants.SP_MODEL_TYPE, type).put(wt, time_).put(powerType, power_).commit();
                // The data is the unit, the temperature high and low bytes, the time and the
                // power: unit u with 450, 10 s and 40 gives u, 0x01, 0xC2, 0x0A, 0x28.
                frame = new BLEFrame.Builder(OP.OP_WRITE, CMD1.OUTPUT_MODE).setCMD2(tp).setData(new byte[] {
                        (byte) tmpUnit_, (byte) (temp >> 8), (byte) temp, (byte) time_, (byte) power_ }).create();
                send(mDeviceAddress, frame.getByteFrame(), false);
                L.d(TAG, "SET_TEMP_MODE " + temp + " " + DataUtil.byteArrayToHex(frame.getByteFrame()));
                break;
            case Constants.GET_DEVICENAME:
                frame = new BLEFrame.Builder(OP.OP_READ, CMD1.DEVICE_NAME).create();
                send(mDeviceAddress, frame.getByteFrame(), false);
                break;
            case Constants.GET_TEMPUNIT:
                frame = new BLEFrame.Builder(OP.OP_READ, CMD1.TEMPERATURE_UNIT).create();
                send(mDeviceAddress, frame.getByteFrame(), false);
                L.d(TAG, "read temp unit " + DataUtil.byteArrayToHex(frame.getByteFrame()));
                break;
            case PROGRESS:
                // msg.obj is the remaining fraction; the label shows the seconds left with two
                // integer digits and no fraction, so MaxTime 12 and 0.5 give "06s".
                drawable.setProgress((float) msg.obj);
                time.setText(nf.format(MaxTime * (1 - (float) msg.obj)) + "s");
                break;
            case Constants.GET_ALL:
                // Only the ALL_ONE part is requested here; handleAll also accepts the other part
                // when the device sends it.
                frame = new BLEFrame.Builder(OP.OP_READ, CMD1.READ_ALL).setCMD2(BLEFrame.CMD2.ALL_ONE).create();
                send(mDeviceAddress, frame.getByteFrame(), false);
                L.d(TAG, "read " + DataUtil.byteArrayToHex(frame.getByteFrame()));
                break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the views exist; the static setters post to handler, which is already built
        // as a field.
        inst = this;
        setContentView(R.layout.act_main);
        // The address filters every broadcast and selects per-device storage; it must be non-null
        // because the receiver calls equals on it.
        mDeviceName = getIntent().getStringExtra(Constants.EXTRAS_DEVICE_NAME);
        mDeviceAddress = getIntent().getStringExtra(Constants.EXTRAS_DEVICE_ADDRESS);
        // initView must run before initSP, whose posted setUnit message writes to tempUnit and
        // tempVal.
        initView();
        initSP();
        // The receiver stays registered until onDestroy.
        registerReceiver(mBleReceiver, BleService.getIntentFilter());
    }

    /**
     * Registered without a handler, so onReceive and the handleCharData parsing it calls run on
     * the main thread. Broadcasts for any other address are ignored.
     */
    private final BroadcastReceiver mBleReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            String address = extras.getString(BleService.EXTRA_ADDR);
            if (!mDeviceAddress.equals(address)) {
                return;
            }
            String uuid = extras.getString(BleService.EXTRA_UUID);
            final String action = intent.getAction();
            if (BleService.BLE_GATT_CONNECTED.equals(action)) {
                T.showShort(MainActivity.this, R.string.connected);
                isConnected = true;
                UIHelper.dismissDialog(progress);

            } else if (BleService.BLE_SERVICE_DISCOVERED.equals(action)) {
                // Service discovery must come before any send: it sets writeChar, and the GET_ALL
                // read then fills the saved settings from the device.
                displayGattServices(mBle.getServices(mDeviceAddress));
                handler.obtainMessage(Constants.GET_ALL).sendToTarget();
            }
            // This starts a second if-chain, so it is tested even after the connected branch has
            // run; only one action can match.
            if (BleService.BLE_GATT_DISCONNECTED.equals(action)) {
                T.showShort(MainActivity.this, R.string.disconnected);
                if (mBle != null && mBle.getServices(mDeviceAddress) != null) {
                    L.e(TAG, "断开连接 当前连接数 " + mBle.getServices(mDeviceAddress).size());
                }
                // A reconnect is requested only while no services are cached for this address;
                // without mBle or an address the user is sent back to scanning.
                if (mBle != null && mDeviceAddress != null) {
                    if (mBle.getServices(mDeviceAddress) == null) {
                        showProgress(R.string.connecting);
                        mBle.requestConnect(mDeviceAddress);
                    }
                } else {
                    UIHelper.startScan(MainActivity.this);
                }
                // The countdown stops with the link, but the ring keeps the last value it drew.
                if (timer != null) {
                    timer.cancel();
                }
                isConnected = false;

            } else if (BleService.BLE_CHARACTERISTIC_READ.equals(action)
                    || BleService.BLE_CHARACTERISTIC_CHANGED.equals(action)) {
                // Reads and notifications both go to handleCharData.
                byte[] data = extras.getByteArray(BleService.EXTRA_VALUE);
                handleCharData(data);

            } else if (BleService.BLE_CHARACTERISTIC_INDICATION.equals(action)) {
                T.showShort(MainActivity.this, "Indication state changed!");

            } else if (BleService.BLE_CHARACTERISTIC_WRITE.equals(action)) {
                L.d(TAG, "write success");
            }
        }
    };

    /**
     * The queue lock is held while processNextRequest runs and takes the same lock again; Java
     * locks are reentrant, so this does not block.
     */
    protected void addBleRequest(BleRequest r) {
        synchronized (mRequestQueue) {
            mRequestQueue.add(r);
            processNextRequest();
        }
    }

    /**
     * Takes the head of the queue only when no request is current, then logs it.
     */
    private void processNextRequest() {
        if (mCurrentRequest != null) {
            return;
        }

        synchronized (mRequestQueue) {
            if (mRequestQueue.isEmpty()) {
                return;
            }
            mCurrentRequest = mRequestQueue.remove();
        }

        Log.d(TAG, "+processrequest type " + mCurrentRequest.type + " address " + mCurrentRequest.address + " remark "
                + mCurrentRequest.remark);
    }

    /**
     * A new dialog is built only when none is showing, so repeated calls while it is up add no
     * second dialog or timeout check.
     */
    private void showProgress(int id) {
        try {
            if (progress == null || !progress.isShowing()) {
                progress = new ProgressDialog(MainActivity.this);
                progress.setMessage(getString(id));
                progress.setCancelable(false);
                progress.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        // Back is consumed: it returns to scanning as well as closing the dialog,
                        // which cannot be cancelled otherwise.
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            UIHelper.startScan(MainActivity.this);
                            UIHelper.dismissDialog(progress);
                            return true;
                        } else {
                            return false;
                        }
                    }
                });
                progress.show();
                // After CONN_PERIOD (10 s) the dialog closes and scanning restarts unless
                // BLE_GATT_CONNECTED arrived first.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!isConnected) {
                            UIHelper.dismissDialog(progress);
                            UIHelper.startScan(MainActivity.this);
                            T.showShort(MainActivity.this, R.string.timeout);
                        }
                    }
                }, CONN_PERIOD);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Walks every characteristic of every service; when several match a UUID the last one wins,
     * and each readChar match gets a notification request.
     */
    private void displayGattServices(ArrayList<BleGattService> matchingServiceList) {
        String uuidlist = "";
        for (BleGattService gattService : matchingServiceList) {
            List<BleGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
            for (BleGattCharacteristic gattCharacteristic : gattCharacteristics) {
                uuidlist += "\r\n" + gattCharacteristic.getUuid();
                if (gattCharacteristic != null) {
                    if (gattCharacteristic.getUuid().equals(App.READ_UUID)) {
                        readChar = gattCharacteristic;
                        mBle.requestCharacteristicNotification(mDeviceAddress, readChar);
                    }
                    if (gattCharacteristic.getUuid().equals(App.WRITE_UUID)) {
                        writeChar = gattCharacteristic;
                    }
                }
            }
        }
    }

    /**
     * The value is placed on writeChar and written 200 ms later on the main thread, so commands
     * sent close together each go out with their own value. isEncode is not read.
     */
    private void send(String addr, final byte[] data, boolean isEncode) {
        // Frames sent before service discovery, or when no write characteristic was found, are
        // dropped here.
        if (writeChar == null) {
            L.d(TAG, "writeChar not found");
            return;
        }
        // mBle is normally set in onResume; this refills it from App when a send comes first.
        if (mBle == null) {
            T.showShort(this, "mBle is null");
            App app = (App) getApplication();
            this.mBle = app.getIBle();
        }

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                writeChar.setValue(data);
                mBle.requestWriteCharacteristic(mDeviceAddress, writeChar, "");
                L.d(TAG, "write char " + DataUtil.byteArrayToHex(data));
            }
        }, 200);
    }

    /**
     * Byte order is brightness, dark time, off time, background and font, with defaults 100, 100,
     * 100, 1 and 1; each saved int keeps only its low 8 bits. handleAllTwo saves these same keys
     * from the device.
     */
    private byte[] buildScreenParam() {
        KV kv = App.getmKV(this);
        byte[] data = new byte[5];
        data[0] = (byte) kv.getInt(Constants.SP_BRIGHTNESS, 100);
        data[1] = (byte) kv.getInt(Constants.SP_SCREEN_DARK_TIME, 100);
        data[2] = (byte) kv.getInt(Constants.SP_SCREEN_OFF_TIME, 100);
        data[3] = (byte) kv.getInt(Constants.SP_BG, 1);
        data[4] = (byte) kv.getInt(Constants.SP_FONT, 1);
        return data;
    }

    @Override
    protected void initView() {
        onTitleChanged(mDeviceName, R.color.white);
        mBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                UIHelper.startScan(MainActivity.this);
            }
        });
        // Formats the countdown seconds as exactly two integer digits with no fraction, so 3.4
        // shows as "03".
        nf = NumberFormat.getInstance();
        nf.setMaximumIntegerDigits(2);
        nf.setMinimumIntegerDigits(2);
        nf.setMaximumFractionDigits(0);
        nf.setMinimumFractionDigits(0);
        rssi = (TextView) findViewById(R.id.rssi);
        tempUnit = (TextView) findViewById(R.id.tempUnit);
        percentVal = (TextView) findViewById(R.id.percent);
        todayMaxPuff = (TextView) findViewById(R.id.todayMaxPuff);
        todayPuff = (TextView) findViewById(R.id.todayPuff);
        time = (TextView) findViewById(R.id.time);
        ivDrawable = (ImageView) findViewById(R.id.iv_drawable);
        drawable = new CircularProgressDrawable.Builder()
                .setRingWidth(getResources().getDimensionPixelSize(R.dimen.drawable_ring_size))
                .setOutlineColor(getResources().getColor(R.color.purple_dialog_bg))
                .setRingColor(getResources().getColor(R.color.blue_data))
                .setCenterColor(getResources().getColor(R.color.purple_dialog_bg))
                .create();
        ivDrawable.setImageDrawable(drawable);
        // The battery icon starts full until a device frame reports a level.
        drawable.setCircleScale(1.0F);
        setPercentIcon(percentVal, 100);
        tempVal = (TextView) findViewById(R.id.tempVal);
        powerVal = (TextView) findViewById(R.id.powerVal);
        voltageVal = (TextView) findViewById(R.id.voltageVal);
        vaporVal = (TextView) findViewById(R.id.vaporVal);
        vaporTxt = (TextView) findViewById(R.id.vaporTxt);
        // The dialogs receive handler; its R.id.powerSet case expects the power in msg.obj, and
        // R.id.tempSet the temperature and type in arg1 and arg2.
        findViewById(R.id.powerSet).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                UIHelper.showPowerSetDiag(MainActivity.this, handler);
            }
        });
        findViewById(R.id.tempSet).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                UIHelper.showtempSetDiag(MainActivity.this, handler);
            }
        });
        findViewById(R.id.vapor_setting).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                UIHelper.showModePickDialog(MainActivity.this, handler);
            }
        });

        findViewById(R.id.scheduler_setting).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                UIHelper.startSchedulerActivity(MainActivity.this);
            }
        });
        findViewById(R.id.setTodayMaxPuff).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                UIHelper.showTodayPuffDialog(MainActivity.this, handler);
            }
        });
        findViewById(R.id.history).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                UIHelper.startHistoryChartActivity(MainActivity.this);
            }
        });
        findViewById(R.id.setting).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                UIHelper.startSettingActivity(MainActivity.this);
            }
        });
    }

    /**
     * Runs on a Timer thread every 100 ms from a full ring. Each tick posts the fraction and
     * lowers it by 0.1/MaxTime, so the ring empties in MaxTime seconds: with 12 that is about
     * 0.0083 per tick over 120 ticks. The task cancels its timer once the fraction is no longer
     * above 0.
     */
    private void startClockAnimate() {
        progressFraction = 1f;
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if (progressFraction > 0) {
                    handler.obtainMessage(PROGRESS, progressFraction).sendToTarget();
                    progressFraction -= 0.1f / MaxTime;
                } else {
                    timer.cancel();
                }
            }
        }, 0L, 100L);
    }

    /**
     * Cancels any running countdown and posts a full ring, so the display resets before a new
     * countdown starts.
     */
    private void stopClockAnimate() {
        if (timer != null) {
            timer.cancel();
        }
        progressFraction = 1f;
        handler.obtainMessage(PROGRESS, progressFraction).sendToTarget();
    }

    /**
     * Collects the Constants action names into one filter.
     */
    public IntentFilter makeFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Constants.ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(Constants.ACTION_UPDATE_RSSI);
        intentFilter.addAction(Constants.ACTION_READ_DATA);
        intentFilter.addAction(Constants.ACTION_NOTIFY_DATA);
        intentFilter.addAction(Constants.ACTION_READ_DATA_DEVICE_NAME);
        return intentFilter;
    }

    @Override
    protected void onResume() {
        super.onResume();
        App app = (App) getApplication();
        this.mBle = app.getIBle();
        if (mBle != null && mDeviceAddress != null && !isConnected) {
            mBle.requestConnect(mDeviceAddress);
        }
        L.d(TAG, "current mBle " + mBle);
    }

    private void initSP() {
        // App.setmKV is called with the device address before any App.getmKV use, so the reads and
        // writes below follow the selection made for this device.
        App.setmKV(this, mDeviceAddress, 0);
        // A missing device name is saved as an empty string; cid is not declared in this class and
        // comes from BaseActivity.
        App.getmKV(this).put(Constants.SP_DEVICE_NAME, mDeviceName == null ? "" : mDeviceName).put(Constants.SP_COMPANY_ID, cid).commit();
        // Saving the unit again writes the F default on a first run, so later reads agree.
        App.getmKV(this).put(Constants.SP_TEMP_UNIT,
                App.getmKV(this).getInt(Constants.SP_TEMP_UNIT, Constants.RECORD_TYPE_F)).commit();
        // The unit label and the saved limit are shown once the handler processes this message.
        handler.obtainMessage(R.id.setUnit, App.getmKV(this).getInt(Constants.SP_TEMP_UNIT, Constants.RECORD_TYPE_F))
                .sendToTarget();
        // onCreate already runs on the UI thread, so this runs at once.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                todayMaxPuff.setText("" + App.getTodayMaxPuff());
            }
        });
    }

    /**
     * Only 18-byte frames with 0x3 in byte 0 are parsed; byte 1 picks the handler, and values not
     * listed are ignored.
     */
    private void handleCharData(byte[] data) {
        if (data == null || data.length != 18) {
            L.e("zero data");
            return;
        }
        L.d(TAG, "handle data" + DataUtil.byteArrayToHex(data));

        if (data[0] == 0x3) {
            switch (data[1]) {
            // A start frame restarts the countdown from full before handleStartRecord reads the
            // new MaxTime from byte 4.
            case 0x06:
                L.d(TAG, "start vapor");
                stopClockAnimate();
                startClockAnimate();
                handleStartRecord(data);
                break;
            // A stop frame freezes the countdown and records the puff; 0x16 records it the same
            // way without touching the timer.
            case 0x07:
                L.d(TAG, "stop vapor");
                if (timer != null) {
                    timer.cancel();
                }
                handleStopRecord(data);
                break;
            case 0x15:
                handleRecord(data);
                break;
            case 0x16:
                handleStopRecord(data);
                break;
            case 0x14:
                handleAll(data);
                break;
            }
        }
    }

    /**
     * Byte 4 is the puff length, byte 5 the mode, bytes 6-7 the coil resistance divided by 1000
     * for display, byte 8 the unit and bytes 9-10 the set value.
     */
    private void handleStartRecord(final byte[] data) {
        L.d(TAG, "handleStartRecord" + DataUtil.byteArrayToHex(data));
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MainActivity.this.MaxTime = data[4] & 0xff;
                if (data[5] == Constants.MODEL_TYPE_COMMON) {

                } else if (data[5] == Constants.MODEL_TYPE_NI_200) {

                } else if (data[5] == Constants.MODEL_TYPE_TI) {

                }
                // The mode is saved as the signed byte 5, and MaxTime as just read.
                App.getmKV(MainActivity.this).put(Constants.SP_MODEL_TYPE, (int) data[5]).put(Constants.SP_MAX_SMOKE_TIME, MaxTime)
                        .commit();
                // If raw2RecordVal yields 1500, the resistance shows as "1.5", with at most two
                // fraction digits.
                int resistance = DataUtil.raw2RecordVal(new byte[] { data[6], data[7] });
                NumberFormat nf = NumberFormat.getInstance();
                nf.setMaximumFractionDigits(2);
                vaporVal.setText(nf.format(resistance / 1000f));
                // Power mode shows the value as power and zeroes the temperature. C and F show it
                // as a temperature, save the unit and keep the value in temp for handleRecord. Any
                // other unit byte changes nothing below.
                if (data[8] == Constants.RECORD_TYPE_POWER) {
                    int recordVal = DataUtil.raw2RecordVal(new byte[] { data[9], data[10] });
                    tempVal.setText("0");
                    powerVal.setText("" + recordVal);
                } else if (data[8] == Constants.RECORD_TYPE_CENTIGRADE) {
                    int recordVal = DataUtil.raw2RecordVal(new byte[] { data[9], data[10] });
                    tempVal.setText("" + recordVal);
                    tempUnit.setText(R.string.tab_temp_c);
                    temp = recordVal;
                    App.getmKV(MainActivity.this).put(Constants.SP_TEMP_UNIT, Constants.RECORD_TYPE_CENTIGRADE)
                            .commit();
                } else if (data[8] == Constants.RECORD_TYPE_F) {
                    int recordVal = DataUtil.raw2RecordVal(new byte[] { data[9], data[10] });
                    tempVal.setText("" + recordVal);
                    tempUnit.setText(R.string.tab_temp_f);
                    temp = recordVal;
                    App.getmKV(MainActivity.this).put(Constants.SP_TEMP_UNIT, Constants.RECORD_TYPE_F).commit();
                }
            }
        });
    }

    /**
     * Bytes 4-9 give the timestamp, 10 the unit, 11-12 the value, 13 the output mode, 14-15 the
     * atomizer in thousandths, 16 the seconds and 17 the battery percent.
     */
    private void handleStopRecord(byte[] data) {
        L.d(TAG, "handleStopRecord " + DataUtil.byteArrayToHex(data));
        long time = TimeUtils.dataArr2TimeStamp(new byte[] { data[4], data[5], data[6], data[7], data[8], data[9] });
        L.d(TAG, "vapor log" + time);
        SmokeLog log = new SmokeLog();
        log.time = time;
        // A temperature in F is saved in C; a power record leaves temp at its default, and a
        // temperature record leaves power at its default.
        if (data[10] == Constants.RECORD_TYPE_POWER) {
            log.power = DataUtil.raw2RecordVal(new byte[] { data[11], data[12] });

        } else if (data[10] == Constants.RECORD_TYPE_CENTIGRADE) {
            log.temp = DataUtil.raw2RecordVal(new byte[] { data[11], data[12] });
        } else if (data[10] == Constants.RECORD_TYPE_F) {
            log.temp = DataUtil.raw2RecordVal(new byte[] { data[11], data[12] });
            log.temp = App.F2cent(log.temp);
        }
        log.outputMode = data[13];
        log.atomizer = 1.0f * DataUtil.raw2RecordVal(new byte[] { data[14], data[15] }) / 1000;
        log.seconds = data[16] & 0xff;
        try {
            // The log list is kept as JSON text; each entry is put as the Gson output string, so
            // the array holds strings that must be parsed again when read.
            JSONArray logs = new JSONArray(App.getmKV(this).getString(Constants.SP_SMOKE_LOG, "[]"));
            logs.put(gson.toJson(log));
            App.getmKV(this).put(Constants.SP_SMOKE_LOG, logs.toString()).commit();
            L.d(TAG, "log " + logs);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        int battPercent = data[17] & 0xff;
        // A battery byte of 0 leaves the icon unchanged.
        if (battPercent > 0) {
            setPercentIcon(percentVal, battPercent);
        }
        // Each stop frame adds one to today's puffs; handleAllOne can later overwrite the count
        // with the device's own.
        int puff = App.getmKV(this).getInt(Constants.SP_TODAY_PUFFS, 0);
        App.getmKV(this).put(Constants.SP_TODAY_PUFFS, puff + 1).commit();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                todayPuff.setText("" + (puff + 1));
            }
        });
    }

    /**
     * True when the saved mode is MODEL_TYPE_COMMON, which is also the default when no mode is
     * saved.
     */
    private boolean isPowerMode() {
        int mode = App.getmKV(this).getInt(Constants.SP_MODEL_TYPE, Constants.MODEL_TYPE_COMMON);
        if (mode == Constants.MODEL_TYPE_COMMON) {
            return true;
        }
        return false;
    }

    private void handleAll(final byte[] data) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Byte 2 chooses the layout: ALL_ONE goes to handleAllOne and any other value to
                // handleAllTwo.
                if (data[2] == BLEFrame.CMD2.ALL_ONE.val()) {
                    handleAllOne(data);
                } else {
                    handleAllTwo(data);
                }
            }
        });
    }

    /**
     * Bytes 4-12 are read unsigned, 0 to 255, and saved in one commit: four work times, then the
     * five screen settings that buildScreenParam sends back.
     */
    private void handleAllTwo(byte[] bytes) {
        L.d(TAG, "all2 " + DataUtil.byteArrayToHex(bytes));
        int normalWorkTime = bytes[4] & 0xff;
        int niWorkTime = bytes[5] & 0xff;
        int tiWorkTime = bytes[6] & 0xff;
        int ssWorkTime = bytes[7] & 0xff;
        int brightness = bytes[8] & 0xff;
        int screenDarkTime = bytes[9] & 0xff;
        int screenOffTime = bytes[10] & 0xff;
        int bg = bytes[11] & 0xff;
        int font = bytes[12] & 0xff;
        App.getmKV(this).put(Constants.SP_NORMAL_WORK_TIME, normalWorkTime).put(Constants.SP_NI_WORK_TIME, niWorkTime)
                .put(Constants.SP_TI_WORK_TIME, tiWorkTime).put(Constants.SP_SS_WORK_TIME, ssWorkTime).put(Constants.SP_BRIGHTNESS, brightness)
                .put(Constants.SP_SCREEN_DARK_TIME, screenDarkTime).put(Constants.SP_SCREEN_OFF_TIME, screenOffTime).put(Constants.SP_BG, bg)
                .put(Constants.SP_FONT, font).commit();
    }

    private void handleAllOne(byte[] bytes) {
        L.d(TAG, "all1 " + DataUtil.byteArrayToHex(bytes));

        // Byte 4 is the mode, byte 5 the unit and bytes 6-7 the limit: a power for the common
        // mode, a temperature for NI and TI. Other modes save no limit.
        int outputMode = bytes[4];
        int recordVal = DataUtil.raw2RecordVal(new byte[] { bytes[6], bytes[7] });
        // A limit reported in F (unit byte 0) is stored in C, as tempSet stores it.
        int tempLimit = bytes[5] == Constants.RECORD_TYPE_F ? App.F2cent(recordVal) : recordVal;
        if (bytes[4] == Constants.MODEL_TYPE_COMMON) {
            App.getmKV(this).put(Constants.SP_POWER_LIMIT, recordVal).put(Constants.SP_QUICK_POWER, recordVal)
                    .put(Constants.SP_MODEL_TYPE, bytes[4] & 0xff).commit();
        } else if (bytes[4] == Constants.MODEL_TYPE_NI_200) {
            App.getmKV(this).put(Constants.SP_NI_TEMP_LIMIT, tempLimit).put(Constants.SP_MODEL_TYPE, bytes[4] & 0xff).commit();
        } else if (bytes[4] == Constants.MODEL_TYPE_TI) {
            App.getmKV(this).put(Constants.SP_TI_TEMP_LIMIT, tempLimit).put(Constants.SP_MODEL_TYPE, bytes[4] & 0xff).commit();
        }
        // The temperature reading is cleared until a start frame brings a new value.
        tempVal.setText("0");
        // Byte 5 is the temperature unit, stored and shown. Other values leave the stored unit and
        // its label unchanged.
        switch (bytes[5]) {
        case Constants.RECORD_TYPE_CENTIGRADE:
            App.getmKV(this).put(Constants.SP_TEMP_UNIT, Constants.RECORD_TYPE_CENTIGRADE).commit();
            tempUnit.setText(R.string.tab_temp_c);
            break;
        case Constants.RECORD_TYPE_F:
            App.getmKV(this).put(Constants.SP_TEMP_UNIT, Constants.RECORD_TYPE_F).commit();
            tempUnit.setText(R.string.tab_temp_f);
            break;
        }
        // Byte 10 is saved as the alert percent, byte 11 as the timeout, bytes 12-13 as today's
        // puffs, bytes 14-15 as the daily maximum and byte 16 as the battery percent.
        int reminderEnergy = bytes[10];

        int standByTime = bytes[11];
        int currSmokeCount = DataUtil.raw2RecordVal(new byte[] { bytes[12], bytes[13] });
        int totalSmokeCount = DataUtil.raw2RecordVal(new byte[] { bytes[14], bytes[15] });
        int battPercent = bytes[16] & 0xff;
        todayMaxPuff.setText("" + totalSmokeCount);
        todayPuff.setText("" + currSmokeCount);
        setPercentIcon(percentVal, battPercent);
        // A maximum of 0 is shown but not saved, so the previously saved maximum stays.
        if (totalSmokeCount > 0) {
            App.saveTodayMaxPuff(totalSmokeCount);
        }

        // The mode is written again here from the signed byte, after the per-mode commits above.
        App.getmKV(this).put(Constants.SP_MODEL_TYPE, outputMode).put(Constants.SP_ALERT_PERCENT, reminderEnergy)
                .put(Constants.SP_TIMEOUT, standByTime).put(Constants.SP_TODAY_PUFFS, currSmokeCount).commit();
    }

    /**
     * Bytes 4-5 hold the voltage in hundredths, so a decoded 412 shows as 4.12; byte 6 is the
     * battery percent.
     */
    private void handleRecord(final byte[] result) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                byte status = result[3];
                float voltage = DataUtil.raw2RecordVal(new byte[] { result[4], result[5] }) / 100f;
                int battPercent = result[6];
                // temp is shown again only when it is nonzero and the saved mode is not
                // MODEL_TYPE_COMMON, so power mode keeps its 0.
                if (temp != 0 && App.getmKV(MainActivity.this).getInt(Constants.SP_MODEL_TYPE,
                        Constants.MODEL_TYPE_COMMON) != Constants.MODEL_TYPE_COMMON) {
                    tempVal.setText("" + temp);
                }
                voltageVal.setText("" + voltage);
                setPercentIcon(percentVal, battPercent);
            }
        });
    }

    /**
     * Above 95 shows full; 80-95, 60-79, 40-59 and 20-39 each pick their band; anything lower,
     * negatives included, shows the warning icon. So 95 gives battery80 and 19 gives the warning.
     */
    private void setPercentIcon(TextView view, int percentage) {
        Drawable d;
        if (percentage > 95) {
            d = getResources().getDrawable(R.drawable.battery100);
        } else if (percentage >= 80) {
            d = getResources().getDrawable(R.drawable.battery80);
        } else if (percentage >= 60) {
            d = getResources().getDrawable(R.drawable.battery60);
        } else if (percentage >= 40) {
            d = getResources().getDrawable(R.drawable.battery40);
        } else if (percentage >= 20) {
            d = getResources().getDrawable(R.drawable.battery20);
        } else {
            d = getResources().getDrawable(R.drawable.battery_warn);
        }
        view.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
    }

    /**
     * Posts to the same setUnit case that initSP uses; it only redraws the label and value and
     * sends nothing to the device.
     */
    public static void setTempUnit(int unit) {
        if (inst != null) {
            inst.handler.obtainMessage(R.id.setUnit, unit).sendToTarget();
        }
    }

    /**
     * Logs the flag and text only.
     */
    private void handleRegData(int flag, String res) {
        L.d(TAG, String.format("flag %s data %s", flag, res));
    }

    /**
     * The frame goes through send, so it is dropped if writeChar was never found, and it leaves
     * 200 ms later.
     */
    private void sendDisconnect() {
        isExit = true;
        L.d(TAG, "send disconnect");
        final byte[] data = new byte[] { -2, -2, -2 };
        BLEFrame frame = new BLEFrame.Builder(OP.OP_WRITE, CMD1.DISCONNECT).setData(data).create();
        send(mDeviceAddress, frame.getByteFrame(), false);
    }

    @Override
    protected void onPause() {
        // Only logs; the receiver stays registered while paused and is removed in onDestroy.
        super.onPause();
        L.d(TAG, "onpuse unregister" + mBleReceiver);
    }

    @Override
    protected void onDestroy() {
        // The disconnect frame is posted first; the disconnect below uses the same 200 ms delay
        // and is queued after it, so the handler writes the frame before dropping the link.
        sendDisconnect();
        unregisterReceiver(mBleReceiver);
        // Cleared only when no newer instance has replaced it, so the static setters keep
        // targeting the current activity.
        if (inst == this) {
            inst = null;
        }
        handler.postDelayed(new Runnable() {
            public void run() {
                if (mBle != null) {
                    mBle.disconnect(mDeviceAddress);
                }
            }
        }, 200);

        super.onDestroy();
    }

}
