/*
 * Requests the Wi-Fi and fine-location permissions, then joins a named Wi-Fi network, choosing the
 * platform API by Android version. connectToWifiWithPermissionCheck checks permissions, asks for
 * missing ones through an Activity, and runs connectToWifi once they are granted. Permission
 * answers arrive later, so the hosting Activity must pass its permission results to
 * onRequestPermissionsResult, which replies through the stored permissionCallback. On Q and later
 * the connection is a network request whose outcome is only logged. Below Q a WifiConfiguration is
 * built, any saved entry for the same SSID is replaced, and the network is enabled.
 */
package com.zennedor.earcamera.Tool;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class WifiConnector {
    private static final String TAG = "WifiConnector";
    /**
     * hasRequiredPermissions and requestPermissions both check each of these, and all three must
     * be granted before the permission-checking entry point connects.
     */
    private static final String[] REQUIRED_PERMISSIONS = {
            Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.CHANGE_WIFI_STATE,
            Manifest.permission.ACCESS_FINE_LOCATION
    };
    /**
     * Tags this class's request so onRequestPermissionsResult ignores results from other requests
     * the Activity makes.
     */
    private static final int PERMISSION_REQUEST_CODE = 1101;

    private Context context;
    private WifiManager wifiManager;
    /**
     * Answered by onRequestPermissionsResult. Each call to requestPermissions or
     * connectToWifiWithPermissionCheck overwrites it, so only the latest request gets an answer.
     */
    private PermissionCallback permissionCallback;

    /**
     * Below Q each value picks a key setup in createWifiConfig. On Q and later only OPEN is
     * treated differently, and every other mode is sent as a WPA2 passphrase.
     */
    public enum SecurityMode {OPEN, WEP, WPA, WPA2 }

    /**
     * Also used by connectToWifiWithPermissionCheck to report the connection attempt. There,
     * denied covers both refused permissions and a failed attempt.
     */
    public interface PermissionCallback {
        void onPermissionsGranted();
        void onPermissionsDenied();
    }

    public WifiConnector(Context context) {
        // The caller's context is kept as given: only an Activity can show the permission dialog.
        this.context = context;
        // Obtained from the application context so the service handle does not hold on to an
        // Activity.
        this.wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * 检查是否已具备必要权限
     */
    public boolean hasRequiredPermissions() {
        // Checks every permission without stopping early, and returns true only when none is
        // missing.
        boolean allGranted = true;
        for (String permission : REQUIRED_PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                allGranted = false;
            }
        }
        return allGranted;
    }

    /**
     * 请求必要的权限
     */
    public void requestPermissions(PermissionCallback callback) {
        // Kept so onRequestPermissionsResult can answer it once the dialog closes.
        this.permissionCallback = callback;

        // Only missing permissions are requested. If none is missing, the callback is told at once
        // and no dialog appears.
        List<String> permissionsToRequest = new ArrayList<>();
        for (String permission : REQUIRED_PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                permissionsToRequest.add(permission);
            }
        }

        if (!permissionsToRequest.isEmpty()) {
            if (context instanceof Activity) {
                // The answer is not returned here. It reaches the Activity's own result handler,
                // which must forward it to onRequestPermissionsResult.
                ActivityCompat.requestPermissions((Activity) context,
                        permissionsToRequest.toArray(new String[0]),
                        PERMISSION_REQUEST_CODE);
            } else {
                RXHLog.logCustomMessage("Context 不是 Activity，无法请求权限");
                if (callback != null) {
                    callback.onPermissionsDenied();
                }
            }
        } else {
            if (callback != null) {
                callback.onPermissionsGranted();
            }
        }
    }

    /**
     * 处理权限请求结果
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PERMISSION_REQUEST_CODE) {
            boolean allGranted = true;
            // An empty grantResults array leaves allGranted true, so the callback hears that the
            // permissions were granted.
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    break;
                }
            }

            if (permissionCallback != null) {
                if (allGranted) {
                    permissionCallback.onPermissionsGranted();
                } else {
                    permissionCallback.onPermissionsDenied();
                }
            }
        }
    }

    /**
     * 带权限检查的连接方法
     */
    public void connectToWifiWithPermissionCheck(String ssid, String password, SecurityMode security, PermissionCallback callback) {
        // When permissions are missing, requestPermissions at once replaces this with the wrapper
        // below. The dialog's answer then goes through that wrapper to the connection attempt.
        permissionCallback = callback;
        if (!hasRequiredPermissions()) {
            // 请求缺失的权限
            RXHLog.logCustomMessage("缺少必要权限，开始请求权限");
            // The wrapper turns a grant into a call to connectToWifi and reports that call's
            // result to the caller. A refusal goes straight to the caller as denied.
            requestPermissions(new PermissionCallback() {
                @Override
                public void onPermissionsGranted() {
                    // 权限已授予，执行连接
                    RXHLog.logCustomMessage("权限已授予，开始连接Wi-Fi");
                    boolean isOk = connectToWifi(ssid, password, security);
                    if (callback != null) {
                        if (isOk) {
                            callback.onPermissionsGranted();
                        } else {
                            callback.onPermissionsDenied();
                        }
                    }
                }

                @Override
                public void onPermissionsDenied() {
                    // 权限被拒绝
                    RXHLog.logCustomMessage("权限被拒绝，无法连接Wi-Fi");
                    if (callback != null) {
                        callback.onPermissionsDenied();
                    }
                }
            });
        } else {
            RXHLog.logCustomMessage("已有所有权限，直接连接Wi-Fi");
            // 已有所有权限，直接连接
            boolean isOk = connectToWifi(ssid, password, security);
            // In this branch the connection runs on the calling thread, and the callback fires
            // before this method returns.
            if (callback != null) {
                if (isOk) {
                    callback.onPermissionsGranted();
                } else {
                    callback.onPermissionsDenied();
                }
            }
        }
    }

    /**
     * 连接Wi-Fi
     *
     * @param ssid     无线网络名称
     * @param password 无线密码（OPEN模式可为空）
     * @param security 安加密模式（OPEN, WEP, WPA, WPA2）
     * @return 是否发起连接（非成功状态）
     */
    public boolean connectToWifi(String ssid, String password, SecurityMode security) {
        // 1. 检查SSID有效性
        if (TextUtils.isEmpty(ssid)) {
            RXHLog.logCustomMessage("SSID 不能为空");
            return false;
        }
        // 2. 检查WifiManager是否可用
        if (wifiManager == null) {
            RXHLog.logCustomMessage("获取 WifiManager 失败");
            return false;
        }
        // 3. 检查Wi-Fi是否开启，未开启时尝试开启
        if (!wifiManager.isWifiEnabled()) {
            // setWifiEnabled returns false when the app may not switch Wi-Fi on, which includes
            // ordinary apps on Android Q and later; the attempt then ends here.
            if (!wifiManager.setWifiEnabled(true)) {
                RXHLog.logCustomMessage("Wi-Fi 未开启");
                return false;
            }
            // 等待Wi-Fi开启完成
            try {
                // Blocks the calling thread for two seconds so the radio can come up. An interrupt
                // is only logged, and the connection attempt goes ahead.
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                RXHLog.logCustomMessage("线程中断");
            }
        }
        // 4. 根据Android版本选择连接方式
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // On Q and later, true means only that the network request was filed. Below Q it is
            // the result of enabling the saved network.
            return connectToWifiAndroidQ(ssid, password, security);
        } else {
            return connectToWifiLegacy(ssid, password, security);
        }
    }

    /**
     * 使用Android Q+的API连接Wi-Fi
     */
    private boolean connectToWifiAndroidQ(String ssid, String password, SecurityMode security) {
        RXHLog.logCustomMessage("开始连接 Wi-Fi: " + ssid + ", 安全模式: " + security);
        try {
            WifiNetworkSpecifier.Builder builder = new WifiNetworkSpecifier.Builder();
            builder.setSsid(ssid);
            // For OPEN mode, or with an empty password, the specifier has no passphrase and so
            // describes an open network with that SSID.
            if (security != SecurityMode.OPEN && !TextUtils.isEmpty(password)) {
                builder.setWpa2Passphrase(password);
            }
            WifiNetworkSpecifier netSpec = builder.build();
            // Removing the internet capability lets a Wi-Fi network that offers no internet access
            // still satisfy the request.
            NetworkRequest netReq = new NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .setNetworkSpecifier(netSpec)
                    .build();

            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // requestNetwork returns at once and the callbacks run later. A failure after this
            // point is only logged, and the method still returns true.
            connectivityManager.requestNetwork(netReq, new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    super.onAvailable(network);
                    RXHLog.logCustomMessage("连接成功: " + ssid);
                    // Once the process is bound, its sockets use this network even though it was
                    // requested without internet access.
                    connectivityManager.bindProcessToNetwork(network); // 绑定当前应用到该网络
                }

                @Override
                public void onUnavailable() {
                    super.onUnavailable();
                    RXHLog.logCustomMessage("连接失败: " + ssid);
                }
            });
        } catch (Exception e) {
            RXHLog.logCustomMessage("连接 Wi-Fi 异常: " + e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * 使用传统方式（Android 10 以下）连接Wi-Fi
     */
    private boolean connectToWifiLegacy(String ssid, String password, SecurityMode security) {
        RXHLog.logCustomMessage("开始连接 Wi-Fi: " + ssid + ", 安全模式: " + security);
        try {
            WifiConfiguration conf = createWifiConfig(ssid, password, security);
            if (conf == null) {
                RXHLog.logCustomMessage("创建网络配置失败");
                return false;
            }

            // A saved network with the same quoted SSID is removed before the new configuration is
            // added, so a changed password or mode replaces the old entry instead of sitting
            // beside it.
            Integer existingNetworkId = findExistingNetworkId(ssid);
            int netId;

            if (existingNetworkId != null) {
                // 删除对应ID的网络
                wifiManager.removeNetwork(existingNetworkId);
                //update the network
                netId = wifiManager.addNetwork(conf);
            } else {
                // Add it to WifiManager and get the networkId
                netId = wifiManager.addNetwork(conf);
            }

            // addNetwork returns -1 when the system rejects the configuration.
            if (netId == -1) {
                RXHLog.logCustomMessage("添加网络失败");
                return false;
            }

            // Passing true disables the other configured networks so the device tries this one.
            // The result says whether the request was accepted.
            boolean success = wifiManager.enableNetwork(netId, true);
            if (success) {
                wifiManager.saveConfiguration(); // 保存网络配置
                RXHLog.logCustomMessage("已连接至 " + ssid);
            } else {
                RXHLog.logCustomMessage("连接失败");
            }
            return success;
        } catch (Exception e) {
            RXHLog.logCustomMessage("传统连接方式异常: " + e.getMessage());
            return false;
        }
    }

    /**
     * 创建网络配置
     */
    private WifiConfiguration createWifiConfig(String ssid, String password, SecurityMode security) {
        // The SSID is wrapped in double quotes, as WifiConfiguration expects for a text name. An
        // SSID of cam is stored as "cam", the same form findExistingNetworkId searches for.
        WifiConfiguration conf = new WifiConfiguration();

        // 处理SSID格式
        conf.SSID = "\"" + ssid + "\"";
        conf.status = WifiConfiguration.Status.ENABLED;

        // 处理不同加密模式
        switch (security) {
            case OPEN:
                // An open network uses no key management, and the other sets are cleared so no
                // algorithm, cipher or protocol is required.
                conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                conf.allowedAuthAlgorithms.clear();
                conf.allowedPairwiseCiphers.clear();
                conf.allowedProtocols.clear();
                break;
            case WEP:
                // WEP配置
                if (!TextUtils.isEmpty(password)) {
                    // The quoted password marks an ASCII key and goes in slot 0, which is also the
                    // transmit key. An empty password leaves every WEP setting unset.
                    conf.wepKeys[0] = "\"" + password + "\""; // 假设使用第一个密钥
                    conf.wepTxKeyIndex = 0;
                    conf.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                    conf.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
                    conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                    conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40); // 根据需求可调整
                }
                break;
            case WPA:
            // WPA and WPA2 share one setup that allows both protocols and both TKIP and CCMP
            // ciphers. An empty password adds no key settings at all.
            case WPA2:
                if (!TextUtils.isEmpty(password)) {
                    conf.preSharedKey = "\"" + password + "\"";

                    // 配置WPA/WPA2
                    conf.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                    // 协议选择
                    conf.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                    conf.allowedProtocols.set(WifiConfiguration.Protocol.WPA);

                    // 密钥管理
                    conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);

                    // 密码套件（pairwise）
                    conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                    conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);

                    // 分组加密套件（group）
                    conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                    conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                }
                break;
            // None of the four modes reaches this branch. A null return makes connectToWifiLegacy
            // stop with false.
            default:
                Log.e(TAG, "不支持的加密类型: " + security);
                return null;
        }

        return conf;
    }

    /**
     * 查找已存在的网络ID
     */
    private Integer findExistingNetworkId(String ssid) {
        // Matches on the quoted form that createWifiConfig stores, and returns the first saved
        // network that matches.
        String quotedSSID = "\"" + ssid + "\"";
        // The list can be null, and in that case no match is reported.
        List<WifiConfiguration> existingConfigs = wifiManager.getConfiguredNetworks();
        if (existingConfigs != null) {
            for (WifiConfiguration existingConfig : existingConfigs) {
                if (quotedSSID.equals(existingConfig.SSID)) {
                    return existingConfig.networkId;
                }
            }
        }
        return null;
    }

}
