/*
 * Static date helpers that format Dates with SimpleDateFormat in the default locale and time zone,
 * and read the day of month or a localized weekday label. They also convert between millisecond
 * timestamps and a 6-byte year, month, day, hour, minute, second array, and compute fixed-time
 * markers for the first and last day of a Calendar's month. Formatters are created per call, so
 * the formatting methods share no state. The month helpers change the passed Calendar only
 * temporarily and restore its original time before returning.
 */
package com.eltaria.vapor.common;

import android.content.Context;

import com.eltaria.vapor.R;
import com.eltaria.vapor.common.ble.util.DataUtil;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TimeUtils {

    /**
     * A new SimpleDateFormat per call avoids sharing one, since SimpleDateFormat is not
     * thread-safe.
     */
    public final static String toYYYY_MM_DD_HHMMSS(Date date) {
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return format.format(date);
    }

    public final static String toYYYY_MM_DD(Date date) {
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        return format.format(date);
    }

    public final static String toYYYY_MM(Date date) {
        DateFormat format = new SimpleDateFormat("yyyy-MM");
        return format.format(date);
    }

    public final static int toDayOfMonth(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return cal.get(Calendar.DATE);
    }


    /**
     * The year keeps the last two digits of its four-digit form, so a year ending in 07 gives 7,
     * and the month becomes 1-based. dataArr2TimeStamp adds 2000 back, so the round trip holds for
     * years 2000 to 2099.
     */
    public final static byte[] toTimeArray(long time) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        byte y = Byte.parseByte(Integer.toString(cal.get(Calendar.YEAR)).substring(2));
        byte m = (byte) (cal.get(Calendar.MONTH) + 1);
        byte d = (byte) (cal.get(Calendar.DATE));
        byte h = (byte) (cal.get(Calendar.HOUR_OF_DAY));
        byte min = (byte) (cal.get(Calendar.MINUTE));
        byte s = (byte) (cal.get(Calendar.SECOND));
        
        byte[] data = new byte[]{y, m, d, h, min, s};
        return data;
    }

    /**
     * Sunday is the only DAY_OF_WEEK value that reaches the default branch.
     */
    public final static String toDayOfWeek(Date date, Context ctx) {
        String week;
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);

        switch (cal.get(Calendar.DAY_OF_WEEK)) {
            case Calendar.MONDAY:
                week = ctx.getString(R.string.mon);
                break;

            case Calendar.TUESDAY:
                week = ctx.getString(R.string.tue);
                break;

            case Calendar.WEDNESDAY:
                week = ctx.getString(R.string.wen);
                break;

            case Calendar.THURSDAY:
                week = ctx.getString(R.string.thu);
                break;

            case Calendar.FRIDAY:
                week = ctx.getString(R.string.fri);
                break;

            case Calendar.SATURDAY:
                week = ctx.getString(R.string.sat);
                break;
            default:
                week = ctx.getString(R.string.sun);
        }
        return week;

    }

    /**
     * Bytes are year (since 2000), month, day, hour, minute, second.
     */
    public static long dataArr2TimeStamp(byte[] dataArr) {
        L.d("time is " + DataUtil.byteArrayToHex(dataArr));
        int y = (0x00ff & dataArr[0]) + 2000;
        int mon = 0x00ff & dataArr[1];
        int d = 0x00ff & dataArr[2];
        int h = 0x00ff & dataArr[3];
        int min = 0x00ff & dataArr[4];
        int s = 0x00ff & dataArr[5];

        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, y);
        cal.set(Calendar.MONTH, mon - 1);
        cal.set(Calendar.DATE, d);
        cal.set(Calendar.HOUR_OF_DAY, h);
        cal.set(Calendar.MINUTE, min);
        cal.set(Calendar.SECOND, s);

        return cal.getTimeInMillis();
    }
    

    /**
     * Returns day 1 of the calendar's month at 01:01:01, keeping the calendar's milliseconds, then
     * restores cal to its original time.
     */
    public static Date getFirstOfthisMonth(Calendar cal){
        Date origin = cal.getTime();
        cal.set(Calendar.DATE , 1);
        cal.set(Calendar.HOUR_OF_DAY , 1);
        cal.set(Calendar.MINUTE , 1);
        cal.set(Calendar.SECOND , 1);
        Date firstDate = cal.getTime();
        cal.setTime(origin);

        return firstDate;
    }

    /**
     * Moves to day 1, adds one month and steps back a day to land on the month's last day, for
     * example the 30th in a 30-day month. The time is 01:23:59, not the end of the day.
     */
    public static Date getLastOfthisMonth(Calendar cal){
        Date origin = cal.getTime();
        cal.set(Calendar.DATE , 1);
        cal.set(Calendar.HOUR_OF_DAY , 1);
        cal.set(Calendar.MINUTE , 23);
        cal.set(Calendar.SECOND , 59);
        cal.add(Calendar.MONTH , 1);
        cal.add(Calendar.DATE, -1);
        Date firstDate = cal.getTime();
        cal.setTime(origin);
        return firstDate;
    }

}
