/*
 * Shows device settings and applies the changes picked in UIHelper dialogs. action opens the
 * dialog for the tapped row and passes mHandler. Results are expected back with msg.what set to
 * that row's view id and the new value in msg.obj. handleMessage updates the row text, persists
 * unit, alert percent and timeout, and forwards each change to a static MainActivity method.
 * Notify-data broadcasts from the local broadcast manager are only logged, and only while this
 * screen exists.
 */
package com.eltaria.vapor.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.eltaria.vapor.App;
import com.eltaria.vapor.R;
import com.eltaria.vapor.common.Constants;
import com.eltaria.vapor.common.L;
import com.eltaria.vapor.common.TimeUtils;
import com.eltaria.vapor.common.UIHelper;
import com.eltaria.vapor.common.ble.util.DataUtil;

import java.util.Date;

public class SettingActivity extends BaseActivity {
    Handler mHandler;

    static final String TAG = SettingActivity.class.getName();
    TextView setName;
    TextView setUnit;
    TextView setTimeOut;
    TextView setTime;
    TextView batAlert;
    TextView version;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_settting);

        initView();

        // Uses the filter from MainActivity.inst, so a MainActivity instance must exist when this
        // screen is created. The receiver is removed in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(mGattReceiver, MainActivity.inst.makeFilter());
    }

    @Override
    protected void initView() {
        setName = (TextView) findViewById(R.id.setName);
        setTimeOut = (TextView) findViewById(R.id.setTimeOut);
        setUnit = (TextView) findViewById(R.id.setUnit);
        setTime = (TextView) findViewById(R.id.setTime);
        batAlert = (TextView) findViewById(R.id.batAlert);
        version = (TextView) findViewById(R.id.version);

        // Seeds defaults on first use (10 percent, 10 minutes, Fahrenheit), so the getInt
        // fallbacks below agree with what is stored.
        if (!App.getmKV(this).contains(Constants.SP_ALERT_PERCENT))
            App.getmKV(this).put(Constants.SP_ALERT_PERCENT, 10).commit();
        if (!App.getmKV(this).contains(Constants.SP_TIMEOUT))
            App.getmKV(this).put(Constants.SP_TIMEOUT, 10).commit();

        if (!App.getmKV(this).contains(Constants.SP_TEMP_UNIT))
            App.getmKV(this).put(Constants.SP_TEMP_UNIT, Constants.RECORD_TYPE_F).commit();

        setName.setText(App.getmKV(this).getString(Constants.SP_DEVICE_NAME, "tzl"));
        setUnit.setText(tempUnit(App.getmKV(this).getInt(Constants.SP_TEMP_UNIT,Constants.RECORD_TYPE_F)));
        setTimeOut.setText(App.getmKV(this).getInt(Constants.SP_TIMEOUT,10) + "min");
        // Shows the phone's current time, not a value read from the device.
        setTime.setText(TimeUtils.toYYYY_MM_DD_HHMMSS(new Date()));
        batAlert.setText(App.getmKV(this).getInt(Constants.SP_ALERT_PERCENT,10) + "%");
        version.setText(App.getVersion());

        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // The name and the device time are shown and forwarded but not stored here.
                    case R.id.setName:
                        setName.setText("" + msg.obj);
                        MainActivity.setName((String) msg.obj);
                        break;
                    case R.id.setUnit:
                        // msg.obj must be an Integer. Any value other than RECORD_TYPE_CENTIGRADE
                        // shows as Fahrenheit.
                        if ((Integer) msg.obj == Constants.RECORD_TYPE_CENTIGRADE)
                            setUnit.setText(R.string.centigrade);
                        else
                            setUnit.setText(R.string.fahrenheit);
                        App.getmKV(SettingActivity.this).
                                put(Constants.SP_TEMP_UNIT, msg.obj).commit();
                        MainActivity.setTempUnit((Integer) msg.obj);
                        break;
                    case R.id.batAlert:
                        batAlert.setText(msg.obj + "%");
                        // Stored through its text form, while MainActivity receives msg.obj cast
                        // to Integer, so the dialog must send an Integer.
                        App.getmKV(SettingActivity.this).
                                put(Constants.SP_ALERT_PERCENT, Integer.parseInt("" + msg.obj)).commit();
                        MainActivity.batAlert((Integer) msg.obj);
                        break;
                    case R.id.setTimeOut:
                        setTimeOut.setText(msg.obj + "min");
                        App.getmKV(SettingActivity.this).
                                put(Constants.SP_TIMEOUT, Integer.parseInt("" + msg.obj)).commit();
                        MainActivity.setTimeOut((Integer) msg.obj);
                        break;

                    case R.id.setTime:
                        // msg.obj is a time in epoch milliseconds, the form the Date constructor
                        // takes.
                        setTime.setText(TimeUtils.toYYYY_MM_DD_HHMMSS(new Date((Long) msg.obj)));
                        MainActivity.setTime((Long) msg.obj);
                        break;
                }
            }
        };

    }
    /**
     * Any unit other than RECORD_TYPE_CENTIGRADE maps to the Fahrenheit label.
     */
    private String tempUnit(int unit){
        if(unit == Constants.RECORD_TYPE_CENTIGRADE)
            return getString(R.string.centigrade);
        return getString(R.string.fahrenheit);
    }
    private void handleRegData(byte[] data) {
        L.d(TAG,"handle " +DataUtil.byteArrayToHex(data));
    }

    /**
     * Dispatches on the clicked view's id. Ids without a case do nothing.
     */
    public void action(View v) {
        switch (v.getId()) {
            case R.id.setName:
                UIHelper.showSetDeviceName(this, mHandler);
                break;
            case R.id.setUnit:
                UIHelper.showSetUnit(this, mHandler);
                break;
            case R.id.batAlert:
                UIHelper.showSetBatAlert(this, mHandler);
                break;
            case R.id.setTimeOut:
                UIHelper.showSetTimeOut(this, mHandler);
                break;
            case R.id.setTime:
                UIHelper.showSetTime(this, mHandler);
                break;
            case R.id.setSceen:
                UIHelper.showSetScreen(this, mHandler);
                break;
            case R.id.version:
                UIHelper.showVersion(this);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mGattReceiver);
    }

    /**
     * Only ACTION_NOTIFY_DATA is handled, and handleRegData just logs its bytes in hex.
     */
    private final BroadcastReceiver mGattReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Constants.ACTION_NOTIFY_DATA.equals(action)) {
                byte[] data = intent.getByteArrayExtra(Constants.EXTRA_DATA);
                handleRegData(data);
            }
        }
    };
}
