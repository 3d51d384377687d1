/*
 * Holds one SharedPreferences file for the whole process, for boolean settings. init must run
 * before getInstance, which returns null until then, and each put is written back in the
 * background with apply.
 */
package com.zennedor.earcamera.Tool;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences 工具类, init 须在 App.onCreate 中先调用
 */
public class SPUtil {

    // Same private file that MainActivity keeps the product cache in.
    public static final String SP_NAME = "RXHSharedPreferences";

    private static SPUtil instance;

    private final SharedPreferences sharedPreferences;

    private SPUtil(Context context) {
        sharedPreferences = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    public static void init(Context context) {
        // Only the application context is kept, so the singleton holds no activity; calling init
        // again replaces the instance.
        instance = new SPUtil(context.getApplicationContext());
    }

    public static SPUtil getInstance() {
        return instance;
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return sharedPreferences.getBoolean(key, defaultValue);
    }

    public void put(String key, boolean value) {
        sharedPreferences.edit().putBoolean(key, value).apply();
    }
}
