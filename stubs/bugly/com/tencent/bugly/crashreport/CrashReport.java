/*
 * Stand-in for the Tencent Bugly SDK (com.tencent.bugly.crashreport.CrashReport), written from
 * its one caller, App.onCreate. It reaches no server and reports nothing: it only records that
 * crash reporting was started, so a test can see that App started it.
 */
package com.tencent.bugly.crashreport;

import android.content.Context;
import android.util.Log;

public class CrashReport {

    /** True once initCrashReport has been called. */
    public static volatile boolean started = false;

    public static void initCrashReport(Context context, String appId, boolean isDebug) {
        started = true;
        Log.i("CrashReport", "crash reporting started (stand-in, nothing is sent)");
    }
}
