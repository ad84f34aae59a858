/*
 * Application subclass that, on startup, stores itself in the static instance field, turns on
 * analytics debug mode and binds to the BLE service; once binding completes, the connection
 * callback caches the service and its IBle handle for getIBle. It also holds a static KV store,
 * set by setmKV, that the puff-schedule methods read directly, so setmKV must run before them,
 * while getmKV and checkMKV show a toast and fall back when it is unset. The other helpers convert
 * temperatures, tag analytics events with a count and read the app version from the package
 * manager.
 */
package com.eltaria.vapor;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.IBinder;

import com.eltaria.vapor.common.KV;
import com.eltaria.vapor.common.L;
import com.eltaria.vapor.common.T;
import com.eltaria.vapor.common.TimeUtils;
import com.umeng.analytics.MobclickAgent;
import com.landatia.sdk.ble.BleService;
import com.landatia.sdk.ble.IBle;

import java.util.Calendar;
import java.util.HashMap;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import static com.eltaria.vapor.common.Constants.SP_SCHEDULER;

public class App extends Application {
    private IBle mBle;
    private static KV mKV;

    /**
     * 蓝牙服务
     */
    private BleService mService;
    private static final String TAG = App.class.getName();

    public static UUID WRITE_UUID;
    public static UUID READ_UUID;
    public static App instance;

    @Override
    public void onCreate() {
        super.onCreate();
        // getVersion reads this field, so it only works after onCreate has run.
        instance = this;
        MobclickAgent.setDebugMode(true);

        bindService();
    }

    /**
     * 绑定蓝牙服务
     */
    public void bindService() {
        Intent bindIntent = new Intent(this, BleService.class);
        // The bind completes asynchronously through mServiceConnection, so mBle stays null until
        // onServiceConnected fires; BIND_AUTO_CREATE starts the service if it is not running.
        bindService(bindIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * 注销蓝牙服务
     */
    public void unbindService() {
        try {
            // The platform throws IllegalArgumentException when the connection is not registered,
            // so this catch lets unbindService be called without a prior bind or more than once.
            unbindService(mServiceConnection);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 连接系统service的回调
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder rawBinder) {
            // The cast holds only for a local bind, where the binder is BleService's LocalBinder
            // living in the same process.
            mService = ((BleService.LocalBinder) rawBinder).getService();
            mBle = mService.getBle();
            L.d(TAG, "ble init " + mBle);
            if (mBle != null && !mBle.adapterEnabled()) {
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName classname) {
            // Only the service reference is dropped; mBle keeps its last value, so getIBle can
            // still return it.
            mService = null;
        }
    };


    /**
     * Reads the SP_SCHEDULER JSON object, sets the key for today's yyyy-MM-dd date to max and
     * writes it back, so a second call on the same day overwrites the first; if the stored text is
     * not valid JSON, the trace is printed and nothing is saved.
     */
    public static void saveTodayMaxPuff(int max) {
        String schedule = mKV.getString(SP_SCHEDULER, "{}");
        try {
            JSONObject arr = new JSONObject(schedule);

            Calendar cal = Calendar.getInstance();
            String today = TimeUtils.toYYYY_MM_DD(cal.getTime());
            arr.put(today, max);

            mKV.put(SP_SCHEDULER, arr.toString()).commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * A missing key for today, a non-numeric value or unparseable stored JSON all make getInt or
     * the parser throw, and the method then returns 0.
     */
    public static int getTodayMaxPuff() {
        String schedule = mKV.getString(SP_SCHEDULER, "{}");
        int i = 0;
        try {
            JSONObject arr = new JSONObject(schedule);

            Calendar cal = Calendar.getInstance();
            String today = TimeUtils.toYYYY_MM_DD(cal.getTime());
            i =  arr.getInt(today);
        } catch (JSONException e) {
        }

        return i;
    }


    public static void setmKV(Context context, String kvName, int mode) {
        mKV = new KV(context, kvName, mode);
    }

    public static KV getmKV(Context ctx) {
        // When the static store is unset, checkMKV shows the disconnected toast and the caller
        // receives a separate store named "fake" instead.
        return checkMKV(ctx) ? mKV : new KV(ctx, "fake", Context.MODE_PRIVATE);
    }


    /**
     * For example, 100 gives 212 and 37 gives 98.6, which rounds to 99.
     */
    public static int cent2F(int cent) {
        return (int) Math.round((1.8 * cent + 32));
    }

    /**
     * This truncates toward zero instead of rounding, so 99 gives 67 / 1.8 = 37.2, then 37, and
     * 212 gives 100.
     */
    public static int F2cent(int f) {
        return (int) ((f - 32) / 1.8);
    }

    public static boolean checkMKV(Context ctx) {
        if (mKV == null) {
            T.showShort(ctx, R.string.disconnected);
            return false;
        }
        return true;
    }

    public static void onEvent(Context context, String id, HashMap<String, String> m, int value) {
        // The count is written into the caller's map under "__ct__", so the map passed in is
        // changed.
        m.put("__ct__", String.valueOf(value));
        MobclickAgent.onEvent(context, id, m);
    }

    /**
     * 获取版本号
     *
     * @return 当前应用的版本号
     */
    public static String getVersion() {
        // If the package lookup fails, the default "1.0" is returned.
        String pkName = instance.getPackageName();
        String versionName = "1.0";
        try {
            versionName = instance.getPackageManager().getPackageInfo(
                    pkName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            //do nothing
        }
        return versionName;
    }

    public IBle getIBle() {
        return mBle;
    }
}
