/*
 * Reads the current Wi-Fi connection from the system WifiManager and turns it into display text.
 * getWifiInfo is the single gate: it checks permission through hasWifiPermission, returns the
 * connection info only while Wi-Fi is switched on, and returns null in every other case or on an
 * exception. getWifiDetails and getWifiFrequency both call it and turn a null result into a fixed
 * fallback string. No state is kept between calls.
 */
package com.zennedor.earcamera.Tool;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.format.Formatter;

import androidx.core.app.ActivityCompat;

/**
 * 增强版Wi-Fi工具类
 * 提供更详细的Wi-Fi信息
 */
public class AdvancedWifiUtils {

    /**
     * 获取详细的Wi-Fi信息
     * @param context 上下文
     * @return WifiInfo对象，包含连接的Wi-Fi详细信息
     */
    public static WifiInfo getWifiInfo(Context context) {
        // A missing permission is logged and answered with null, the same result as Wi-Fi being
        // off, so callers cannot tell the two apart.
        if (!hasWifiPermission(context)) {
            RXHLog.logCustomMessage("请检查Wi-Fi权限");
            return null;
        }

        try {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);

            // A disabled radio falls through to the null at the end rather than returning stale
            // info.
            if (wifiManager != null && wifiManager.isWifiEnabled()) {
                return wifiManager.getConnectionInfo();
            }
        } catch (Exception e) {
            RXHLog.logCustomMessage("获取Wi-Fi信息失败:" + e.getMessage());
        }

        return null;
    }

    /**
     * 获取Wi-Fi详细信息（返回格式化字符串）
     * @param context 上下文
     * @return 格式化的Wi-Fi信息字符串
     */
    public static String getWifiDetails(Context context) {
        WifiInfo wifiInfo = getWifiInfo(context);
        if (wifiInfo == null) {
            return "Wi-Fi未连接";
        }

        StringBuilder details = new StringBuilder();

        // 获取SSID并去除引号
        String ssid = wifiInfo.getSSID();
        // A plain-text SSID comes wrapped in double quotes, so "Home" with quotes becomes Home; a
        // value without both quotes is kept as it is.
        if (ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }

        details.append("网络名称: ").append(ssid).append("\n");
        details.append("BSSID: ").append(wifiInfo.getBSSID()).append("\n");
        details.append("信号强度: ").append(wifiInfo.getRssi()).append(" dBm").append("\n");
        // calculateSignalLevel with 5 levels yields 0 to 4, which is why the text ends in /4.
        details.append("信号级别: ").append(WifiManager.calculateSignalLevel(wifiInfo.getRssi(), 5))
                .append("/4").append("\n");

        // 添加连接速度
        details.append("连接速度: ").append(wifiInfo.getLinkSpeed()).append(" Mbps").append("\n");

        // 添加IP地址
        int ip = wifiInfo.getIpAddress();
        // getIpAddress packs the IPv4 address into an int, and formatIpAddress turns it into
        // dotted form such as 192.168.1.10.
        details.append("IP地址: ").append(Formatter.formatIpAddress(ip));

        return details.toString();
    }

    /**
     * 获取Wi-Fi频率（GHz）
     * @param context 上下文
     * @return 频率字符串，如 "2.4 GHz" 或 "5 GHz"
     */
    public static String getWifiFrequency(Context context) {
        WifiInfo wifiInfo = getWifiInfo(context);
        if (wifiInfo == null) {
            return "未知";
        }

        int frequency = wifiInfo.getFrequency();
        // Frequencies are in MHz: 2400–2500 reads as 2.4 GHz, 4900–5900 as 5 GHz, and any other
        // value, such as 5955, is shown as the raw number followed by MHz.
        if (frequency >= 2400 && frequency <= 2500) {
            return "2.4 GHz";
        } else if (frequency >= 4900 && frequency <= 5900) {
            return "5 GHz";
        } else {
            return frequency + " MHz";
        }
    }

    /**
     * 检查Wi-Fi权限
     * @param context 上下文
     * @return 是否有权限
     */
    public static boolean hasWifiPermission(Context context) {
        // From Android 10 on, reading connection details needs fine location, so that is what is
        // checked; older versions check ACCESS_WIFI_STATE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return ActivityCompat.checkSelfPermission(context,
                    Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        } else {
            return ActivityCompat.checkSelfPermission(context,
                    Manifest.permission.ACCESS_WIFI_STATE) == PackageManager.PERMISSION_GRANTED;
        }
    }
}
