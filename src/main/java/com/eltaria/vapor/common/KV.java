package com.eltaria.vapor.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.eltaria.vapor.common.ble.util.DataUtil;

/**
 * One SharedPreferences file. put and remove chain and take effect on commit.
 */
public class KV {
    private final SharedPreferences sp;
    private final SharedPreferences.Editor editor;

    public KV(Context context, String name, int mode) {
        sp = context.getSharedPreferences(name, mode);
        editor = sp.edit();
    }

    public KV put(String key, int value) {
        editor.putInt(key, value);
        return this;
    }

    public KV put(String key, String value) {
        editor.putString(key, value);
        return this;
    }

    /**
     * An Integer is kept as an int, a byte[] as its hex text, anything else as its text.
     */
    public KV put(String key, Object value) {
        if (value instanceof Integer) {
            return put(key, ((Integer) value).intValue());
        }
        if (value instanceof byte[]) {
            return put(key, DataUtil.byteArrayToHex((byte[]) value));
        }
        return put(key, String.valueOf(value));
    }

    public KV remove(String key) {
        editor.remove(key);
        return this;
    }

    public boolean contains(String key) {
        return sp.contains(key);
    }

    public int getInt(String key, int defValue) {
        return sp.getInt(key, defValue);
    }

    public String getString(String key, String defValue) {
        return sp.getString(key, defValue);
    }

    public boolean commit() {
        return editor.commit();
    }
}
