/*
 * Thin wrappers over android.util.Log at debug and error level. The one-argument forms log under
 * the fixed tag in TAG.
 */
package com.eltaria.vapor.common;

import android.util.Log;

/**
 * Logging over android.util.Log.
 */
public class L {
    private static final String TAG = "vapor";

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
