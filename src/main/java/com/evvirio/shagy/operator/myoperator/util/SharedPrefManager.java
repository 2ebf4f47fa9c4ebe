package com.evvirio.shagy.operator.myoperator.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's preferences. getSharedPreferences is called first, so the static getters and putters
 * have preferences to work on; values are written at once, so they are there on the next start.
 */
public class SharedPrefManager {

    private static final String PREF_NAME = "MyOperatorPrefs";
    private static SharedPreferences sharedPreferences;

    public static void getSharedPreferences(Context context) {
        sharedPreferences = context.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return sharedPreferences.getBoolean(key, defValue);
    }

    public static void putBoolean(String key, boolean value) {
        sharedPreferences.edit().putBoolean(key, value).commit();
    }

    public static String getString(String key, String defValue) {
        return sharedPreferences.getString(key, defValue);
    }

    public static void putString(String key, String value) {
        sharedPreferences.edit().putString(key, value).commit();
    }

    public static long getLong(String key, long defValue) {
        return sharedPreferences.getLong(key, defValue);
    }

    public static void putLong(String key, long value) {
        sharedPreferences.edit().putLong(key, value).commit();
    }
}
