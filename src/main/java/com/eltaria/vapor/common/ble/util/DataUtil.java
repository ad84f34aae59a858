/*
 * Converts between hex text and byte arrays, renders bytes as hex or binary text, and reads a
 * two-byte big-endian value; all helpers are static and keep no state beyond the log tag.
 */
package com.eltaria.vapor.common.ble.util;

import android.util.Log;

public class DataUtil {

    private static final String TAG = "DataUtil";

    /**
     * Null or empty input returns null. An odd-length string is left-padded with a zero, so "ABC"
     * becomes "0ABC" and yields {0x0A, 0xBC}. A pair that is not hex throws NumberFormatException
     * to the caller.
     */
    public static byte[] hexToByteArray(String hexStr) throws NumberFormatException{
        if (hexStr == null || hexStr.length() == 0) {
            return null;
        }
        if (hexStr.length() % 2 == 1) {
            hexStr = "0" + hexStr;
        }
        String[] strArray = new String[hexStr.length() / 2];
        byte[] byteArray = new byte[strArray.length];

        for (int i = 0; i<strArray.length; i++) {
            int beginIndex = i*2;
            int endIndex = beginIndex+2;
            strArray[i] = hexStr.substring(beginIndex, endIndex);
            byteArray[i] = (byte) Integer.parseInt(strArray[i], 16);
        }

        return byteArray;
    }

    public static byte[] hexToReversedByteArray(String hexStr) {
        if (hexStr == null || hexStr.length() == 0) {
            return null;
        }
        if (hexStr.length() % 2 == 1) {
            hexStr = "0" + hexStr;
        }
        String[] strArray = new String[hexStr.length() / 2];
        byte[] byteArray = new byte[strArray.length];

        for (int i = 0; i<strArray.length; i++) {

            // Reads pairs from the end, so "0A0B" yields {0x0B, 0x0A}. A pair that fails to parse
            // leaves its byte at 0 and the loop goes on.
            int beginIndex = (strArray.length -1 - i)*2;
            int endIndex = beginIndex+2;
            strArray[i] = hexStr.substring(beginIndex, endIndex);
            try {
                byteArray[i] = (byte) Integer.parseInt(strArray[i], 16);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        return byteArray;
    }

    public static String byteArrayToHex(byte[] data) {
        if (data==null || data.length==0)
            return "";

        StringBuilder sb = new StringBuilder(data.length);
        for (int i = 0; i < data.length; i++) {
            // Each byte becomes two uppercase digits plus a space, so {0x0A, 0xFF} gives "0A FF "
            // with a trailing space.
            sb.append(String.format("%02X ", data[i]));
        }
        return sb.toString();
    }

    public static String byteToBinaryString(byte b) {
        StringBuilder sb = new StringBuilder(8);
        // Emits bits 7 down to 0, so 5 gives "00000101" and -1 gives "11111111".
        for (int i = 7; i > -1; i--) {
            sb.append(bit(b, i));
        }
        Log.d(TAG, "byteToBinaryString() - " + b + ": " + sb.toString());

        return sb.toString();
    }

    private static int bit(int src, int bitIndex) throws IllegalArgumentException {

        if (bitIndex < 0) {
            throw new IllegalArgumentException("bitIndex must >= 0");
        }

        int result = (src >> bitIndex) & 1;

        return result;
    }

    public static int raw2RecordVal(byte[] bytes) {
        int value = 0;
        try {
            // Unsigned and big-endian: {0x01, 0x2C} gives 300. A null array or one shorter than
            // two bytes is caught and returns 0.
            value = ((bytes[0] & 0xff) << 8) + (bytes[1] & 0xff);
        } catch (Exception e) {
        }
        return value;
    }

}
