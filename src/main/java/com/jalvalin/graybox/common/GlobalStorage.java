/*
 * Stores settings in a private preferences file named "global_settings" and mirrors each write to
 * SystemSettings. Reads prefer the local file and fall back to the SystemSettings global value
 * when the local one is absent. Absence is detected by a sentinel default: MIN_VALUE for numbers,
 * null or empty for strings. Booleans are stored as the ints 1 and 0 through the int methods.
 */
package com.jalvalin.graybox.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 全局Preferences
 */
@SuppressWarnings("unused")
public class GlobalStorage {

    /**
     * Opened lazily with the application context. The first caller's context fixes the instance
     * for the rest of the process.
     */
    private static SharedPreferences getPrefs(Context context) {
        if (mPrefs == null)
            mPrefs = context.getApplicationContext().getSharedPreferences(
                    "global_settings", Context.MODE_PRIVATE);
        return mPrefs;
    }

    /**
     * Integer.MIN_VALUE marks "not stored", so a genuinely stored MIN_VALUE is also treated as
     * absent and read from SystemSettings.
     */
    public static int getInt(Context context, String key) {
        int value = getPrefs(context).getInt(key, DEFAULT_INT);
        if (value != DEFAULT_INT) {
            return value;
        } else {
            return SystemSettings.getGlobalInt(context, key);
        }
    }

    /**
     * A stored value equal to defValue is treated as absent, and the SystemSettings value is
     * returned instead of defValue.
     */
    public static int getInt(Context context, String key, int defValue) {
        int value = getPrefs(context).getInt(key, defValue);
        if (value != defValue) {
            return value;
        } else {
            return SystemSettings.getGlobalInt(context, key);
        }
    }

    public static long getLong(Context context, String key) {
        long value = getPrefs(context).getLong(key, DEFAULT_LONG);
        if (value != DEFAULT_LONG) {
            return value;
        } else {
            return SystemSettings.getGlobalLong(context, key);
        }
    }

    /**
     * An empty string is treated like a missing one and triggers the SystemSettings fallback.
     */
    public static String getString(Context context, String key) {
        String value = getPrefs(context).getString(key, null);
        if (value != null && !value.isEmpty()) {
            return value;
        } else {
            return SystemSettings.getGlobalString(context, key);
        }
    }

    /**
     * Writes locally, then reports the result of the SystemSettings write only.
     */
    public static boolean put(Context context, String key, int value) {
        getPrefs(context).edit().putInt(key, value).apply();
        return SystemSettings.putGlobal(context, key, value);
    }

    public static void put(Context context, String key, long value) {
        getPrefs(context).edit().putLong(key, value).apply();
        SystemSettings.putGlobal(context, key, value);
    }

    public static void put(Context context, String key, String value) {
        getPrefs(context).edit().putString(key, value).apply();
        SystemSettings.putGlobal(context, key, value);
    }

    /**
     * Any non-zero int reads as true, for example a stored 1.
     */
    public static boolean getBoolean(Context context, String key) {
        return getInt(context, key) != 0;
    }

    public static void put(Context context, String key, boolean value) {
        put(context, key, value ? 1 : 0);
    }

    private static SharedPreferences mPrefs;

    private static final int DEFAULT_INT = Integer.MIN_VALUE;
    private static final long DEFAULT_LONG = Long.MIN_VALUE;
}
