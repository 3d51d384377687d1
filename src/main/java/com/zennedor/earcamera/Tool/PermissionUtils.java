package com.zennedor.earcamera.Tool;

import android.Manifest;
import android.app.Activity;
import android.content.Context;

import androidx.core.app.ActivityCompat;

/**
 * 权限工具: 读取Wi-Fi名称(SSID)所需的权限
 */
public class PermissionUtils {

    // Same check as AdvancedWifiUtils.hasWifiPermission, so the two stay in step.
    public static boolean hasWifiPermissions(Context context) {
        return AdvancedWifiUtils.hasWifiPermission(context);
    }

    public static void requestWifiPermissions(Activity activity, int requestCode) {
        // From Android 10 (the minimum SDK) the SSID needs fine location. From Android 12 fine
        // location is only granted when requested together with coarse location.
        String[] permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION};
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }
}
