package com.zennedor.earcamera.Tool;

import android.util.Log;

/**
 * 日志工具
 */
public class RXHLog {

    private static final String TAG = "RXHLog";

    // 输出自定义日志
    public static void logCustomMessage(String message) {
        // Callers pass e.getMessage(), which may be null; Log refuses a null message.
        Log.d(TAG, String.valueOf(message));
    }
}
