/*
 * Shared constants: intent action and extra keys for broadcasts, Bluetooth SIG UUIDs, key names
 * for the KV preference store, bounds for settings, integer message codes, and byte codes for
 * output mode and temperature unit that RecordAdapter compares against log and setting values.
 */
package com.eltaria.vapor.common;

import java.util.UUID;

public class Constants {
    /**
     * Broadcast senders and receivers must use these exact strings for their intent filters to
     * match.
     */
    public static final String ACTION_UPDATE_RSSI = "com.eltaria.vapor.common.ACTION_UPDATE_RSSI";
    /**
     * the intent to update Logo
     */
    public static final String ACTION_UPDATE_LOGO = "com.eltaria.vapor.common.ACTION_UPDATE_LOGO";
    public static final String ACTION_GATT_DISCONNECTED = "com.eltaria.vapor.common.ACTION_GATT_DISCONNECTED";
    /**
     * GATT UUID
     */
    public static final UUID SERVICE_GENERIC_ACCESS = UUID.fromString("00001800-0000-1000-8000-00805f9b34fb");
    public static final UUID CHARACTER_DEVICE_NAME = UUID.fromString("00002a00-0000-1000-8000-00805f9b34fb");
    /**
     * This is the Serial Port Profile UUID 0x1101, kept as a String rather than a UUID object.
     */
    public static final String SPP_UUID = "00001101-0000-1000-8000-00805F9B34FB";
    public static final String ACTION_READ_DATA = "com.eltaria.vapor.common.ACTION_READ_DATA";
    public static final String ACTION_NOTIFY_DATA = "com.eltaria.vapor.common.ACTION_NOTIFY_DATA";
    public static final String ACTION_READ_DATA_DEVICE_NAME = "com.eltaria.vapor.common.ACTION_READ_DATA_DEVICE_NAME";
    public static final String EXTRA_RSSI = "extra_rssi";
    public static final String EXTRA_DATA = "extra_data";
    public static final String EXTRAS_DEVICE_NAME = "DEVICE_NAME";
    public static final String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS";
    public static final String EXTRA_REG_FLAG = "extra_reg_flag";
    public static final String BLUETOOTH_DEVICE = "bluetooth_device";
    public static final String VAPOR_TYPE = "vapor_type";
    public static final String EXTRAS_CHAR = "CHARACTERISTIC";

    /**
     * These are persisted preference keys, so renaming one leaves values saved under the old name
     * unread.
     */
    public static final String SP_MAX_SMOKE_TIME = "max_smoke_time";
    public static final String SP_TI_POWER_LIMIT = "ti_power_limit";
    public static final String SP_SS_POWER_LIMIT = "ss_power_limit";
    public static final String SP_NI_POWER_LIMIT = "ni_power_limit";
    public static final String SP_TI_TEMP_LIMIT = "ti_limit";
    public static final String SP_SS_TEMP_LIMIT = "ss_limit";
    public static final String SP_NI_TEMP_LIMIT = "ni_limit";
    public static final String SP_TI_WORK_TIME = "ti_work_time";
    public static final String SP_SS_WORK_TIME = "ss_work_time";
    public static final String SP_NI_WORK_TIME = "ni_work_time";
    public static final String SP_NORMAL_WORK_TIME = "normal_work_time";
    public static final String SP_POWER_LIMIT = "power_limit";
    public static final String SP_QUICK_POWER = "device_quick_power";
    /**
     * RecordAdapter shows Celsius only when this holds RECORD_TYPE_CENTIGRADE; any other value is
     * shown as Fahrenheit.
     */
    public static final String SP_TEMP_UNIT = "device_temp_unit";
    public static final String SP_TIMEOUT = "device_timeout";
    public static final String SP_ALERT_PERCENT = "alert_percent";
    public static final String SP_MODEL_TYPE = "device_model_type";
    public static final String SP_BG = "bg";
    public static final String SP_FONT = "font";
    public static final String SP_COMPANY_ID = "company_id";
    public static final String SP_WRITE_UUID = "uuid_write";
    public static final String SP_READ_UUID = "uuid_read";
    /**
     * Holds a JSON object that maps yyyy-MM-dd date strings to the day's max puff count, written
     * and read by App.saveTodayMaxPuff and getTodayMaxPuff.
     */
    public static final String SP_SCHEDULER = "sp_scheduler";
    public static final String SP_TODAY_PUFFS = "today_puffs";
    public static final String SP_BRIGHTNESS = "screen_brightness";
    public static final String SP_SCREEN_OFF_TIME = "screen_off_time";
    public static final String SP_SCREEN_DARK_TIME = "screen_dark_time";
    public static final String SP_DEVICE_NAME = "device_name";
    public static final String SP_BC = "ble_broadcast";
    public static final String SP_SMOKE_LOG = "sp_smoke_log";


    /**
     * In Fahrenheit through App.cent2F, this Celsius range is 212 to 572.
     */
    public static final int MIN_TEMP_CENTIGRADE = 100;
    public static final int MAX_TEMP_CENTIGRADE = 300;
    public static final int MIN_POWER = 5;
    public static final int MAX_POWER = 200;
    public static final int MIN_TIMEOUT = 5;
    public static final int MAX_TIMEOUT = 30;
    public static final int MIN_ALERT_PERCENT = 10;
    public static final int MAX_ALERT_PERCENT = 90;
    public static final int VAPOR_DEFAULT_POWER = 50;

    public static final int MESSAGE_READ = 140080;
    public static final int GET_DEVICENAME = 6290;

    public static final int SET_TEMP_MODE = 1075;

    public static final int SET_POWER_MODE = 1074;

    public static final int GET_TEMPUNIT = 2185;

    public static final int GET_ALERT = 40;

    public static final int SET_PUFF = 266816;

    /**
     * As a hex literal this exceeds Integer.MAX_VALUE, so the int value is negative.
     */
    public static final int GET_ALL = 0x99999999;

    public static final int GET_TIMEOUT = 137;

    public static final int SET_BRIGHTNESS = 1177;

    public static final int SET_TIME = 1144;

    public static final int SET_SCREEN = 34960;

    public static final int SYNC_SMOKE_LOG = 2182;

    /**
     * These output-mode codes have the same byte values as CMD2's TI_SET, NI_SET, POWER_SET and
     * SS_SET.
     */
    public static final byte MODEL_TYPE_TI = 0x00;
    public static final byte MODEL_TYPE_NI_200 = 0x01;
    public static final byte MODEL_TYPE_COMMON = 0x02;
    public static final byte MODEL_TYPE_SS = 0x03;
    public static final byte RECORD_TYPE_F = 0x00;//华氏度
    public static final byte RECORD_TYPE_CENTIGRADE = 0x01;//摄氏度
    public static final byte RECORD_TYPE_POWER = 0x02; //power
}
