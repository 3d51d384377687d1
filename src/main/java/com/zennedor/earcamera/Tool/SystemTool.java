/*
 * Logs the Android release, API level, manufacturer and model through RXHLog from a lazily created
 * singleton; getInstance is synchronized, so concurrent first calls still create one instance.
 */
package com.zennedor.earcamera.Tool;

import android.os.Build;

/**
 * 系统信息工具
 */
public class SystemTool {

    private static SystemTool instance;

    public static synchronized SystemTool getInstance() {
        if (instance == null) {
            instance = new SystemTool();
        }
        return instance;
    }

    // 打印手机系统版本
    public void printSystemVersionTest() {
        RXHLog.logCustomMessage("系统版本: Android " + Build.VERSION.RELEASE
                + " (API " + Build.VERSION.SDK_INT + ") " + Build.MANUFACTURER + " " + Build.MODEL);
    }
}
