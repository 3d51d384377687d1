/*
 * Home screen of an Android app that tracks the phone's Wi-Fi connection and recognizes when the
 * SSID passes WifiNameTool's product-name check. On such a network it asks the device over UDP for
 * its product, vendor and version, and then opens the matching play screen. onResume and the Wi-Fi
 * broadcast receiver both strip quotes from the SSID, store it in last_ssid and call
 * init_device_type_udpmanager after 500 ms. That query's JSON reply, or its poll timeout, fills
 * deviceInfoModel and caches the product per SSID in SharedPreferences. Tapping the device icon
 * opens the play screen, re-runs the query, or, off a device network, runs Bluetooth discovery and
 * asks WifiConnector to join the found device's open network, with is_need_to_play letting the
 * next query result open the play screen. A second UDP query only fetches the version for the
 * version panel, and onDestroy releases the receivers, the scan timeout and both UDP managers.
 */
package com.zennedor.earcamera.UI.Activity;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.activity.OnBackPressedCallback;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.zennedor.earcamera.R;
import com.zennedor.earcamera.Tool.AdvancedWifiUtils;
import com.zennedor.earcamera.Tool.Network.UdpCallback;
import com.zennedor.earcamera.Tool.Network.UdpManager;
import com.zennedor.earcamera.Tool.PermissionUtils;
import com.zennedor.earcamera.Tool.RXHLog;
import com.zennedor.earcamera.Tool.RXHUiTool;
import com.zennedor.earcamera.Tool.SPUtil;
import com.zennedor.earcamera.Tool.ToastUtils;
import com.zennedor.earcamera.Tool.WifiConnector;
import com.zennedor.earcamera.Tool.WifiNameTool;
import com.zennedor.earcamera.UI.Model.DeviceInfoModel;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Lifecycle drives the work: onCreate builds views, attaches listeners and registers the Wi-Fi
 * receiver, onResume checks permissions and the current SSID, and onDestroy tears down what the
 * other two started.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * True only between registerReceiver in startBluetoothScan and unregisterBluetoothReceiver.
     * The scan can end through a found device, the discovery-finished broadcast, the timeout or
     * onDestroy, and this flag keeps the receiver from being unregistered twice.
     */
    private boolean isReceiverRegistered = false;

    private BluetoothAdapter bluetoothAdapter;
    /**
     * Request code of the system enable-Bluetooth dialog; onActivityResult starts the scan only
     * for this code together with RESULT_OK.
     */
    private static final int REQUEST_ENABLE_BT = 101;
    private ConstraintLayout version_layout;
    private ConstraintLayout version_content_layout;
    private ImageView device_icon_imageview;
    private ImageView go_home_imageview;
    private ImageView photo_library_imageview;
    private ImageView set_imageview;
    private ImageView soft_version_imageview;
    private TextView device_version_textview;
    private TextView ok_textview;
    //设备信息
    private TextView name_textview;
    
    /**
     * Created anew for each matching device a scan finds. onRequestPermissionsResult hands it
     * every request code other than PERMISSION_REQUEST_CODE, but only once it exists.
     */
    private WifiConnector wifiConnector;
    // 请求码
    private static final int PERMISSION_REQUEST_CODE = 100;
    // 注册广播接收器
    private BroadcastReceiver receiver;

    /**
     * Manager of the full device query (JSON with PRODUCT, VENDOR and VERSION). It is nulled once
     * a reply or timeout has been handled, so the next query builds a fresh manager.
     */
    private UdpManager device_type_udpManager;
    /**
     * Manager of the version-only query, used by the version panel when deviceInfoModel has no
     * VERSION.
     */
    private UdpManager version_udpManager;

    //广播
    private BroadcastReceiver wifiReceiver;

    /**
     * Set when the app itself joined the device's Wi-Fi after a Bluetooth scan. The next device
     * query result then opens the play screen after 100 ms and clears this flag, and onResume
     * shows the loading overlay while it is set.
     */
    private boolean is_need_to_play = false;

    /**
     * Full-screen overlay that stands in for a loading dialog; showLoadingDialog and
     * dismissLoadingDialog only toggle its visibility.
     */
    private ConstraintLayout load_progress_layout;

    /**
     * SSID with quotes removed, written in onResume and by the Wi-Fi receiver. It serves as the
     * product cache key and as the SSID extra.
     */
    private String last_ssid;
    /**
     * Null until a device query ends, and cleared again when a new one starts. A JSON reply fills
     * all three fields, while a poll timeout fills only PRODUCT (cached value or EARCAMERA).
     */
    private DeviceInfoModel deviceInfoModel;
    //蓝牙扫描超时处理
    private Handler btScanHandler = new Handler();
    /**
     * Timeout task of the current scan, kept in a field so that a found device, the
     * discovery-finished broadcast and onDestroy can cancel it.
     */
    private Runnable btScanTimeoutRunnable;

    /**
     * Window for the double back press that exits; see handleOnBackPressed.
     */
    private static final int TIME_INTERVAL = 2000; // 2秒
    private long lastClickTime = 0;
    // Wi-Fi 权限请求码
    public static final int REQUEST_WIFI_PERMISSION = 1001;

    /**
     * Set just before the 500 ms delayed query is posted, and reset to false at the end of
     * init_device_type_udpmanager. While the delay runs, a second trigger (onResume and the
     * receiver can both fire for one connection) is skipped instead of posting another query.
     */
    private boolean is_prepare_to_get_deviceInfo = false;///是否已经在准备获取设备信息
    /**
     * Views must exist before initListener attaches handlers and before the receiver writes to
     * name_textview, hence this order. The receiver stays registered for the whole life of the
     * activity, across pause and resume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
        initListener();

        // 注册 Wi-Fi 状态变化的广播接收器
        IntentFilter intentFilter = new IntentFilter();
        // WIFI_STATE_CHANGED reports the radio turning on or off; NETWORK_STATE_CHANGED reports
        // joining or leaving a network, which is where the SSID is read.
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);//网络状态改变

        wifiReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
                    // Wi-Fi 状态发生变化
                    int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,
                            WifiManager.WIFI_STATE_UNKNOWN);
                    // Only the disabled state is handled: the UI goes back to the no-device state
                    // and any network the process was bound to is released, so sockets follow the
                    // default network again.
                    switch (wifiState) {
                        case WifiManager.WIFI_STATE_DISABLED:
                            // Wi-Fi 已禁用
                            reset_no_device_connect();
                            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(CONNECTIVITY_SERVICE);
                            connectivityManager.bindProcessToNetwork(null);
                            break;
                        default:
                            break;
                    }
                }

                // Unlike onResume, this path does not compare with last_ssid, so each connected
                // broadcast on a device network can schedule a query, held back only by
                // is_prepare_to_get_deviceInfo. No loading overlay is shown here.
                if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)){
                    NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                    if (networkInfo != null) {
                        if (networkInfo.isConnected()) {
                            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                            WifiInfo wifiInfoTemp = wifiManager.getConnectionInfo();
                            String new_ssid = wifiInfoTemp.getSSID();
                            
                            // 移除 SSID 名称两边的双引号
                            if (new_ssid != null && new_ssid.startsWith("\"") && new_ssid.endsWith("\"")) {
                                // Android reports a UTF-8 SSID wrapped in double quotes. For "ABC"
                                // (length 5), substring(1, 4) yields ABC; only a value quoted at
                                // both ends is changed.
                                new_ssid = new_ssid.substring(1, (new_ssid.length() - 1));
                            }
                            // Stored before the product check, so joining a non-device network
                            // also replaces last_ssid and onResume's same-SSID test later sees the
                            // latest network.
                            last_ssid = new_ssid;
                            if (WifiNameTool.is_production_name(new_ssid)) {
                                name_textview.setText(new_ssid);
                                RXHLog.logCustomMessage("当前Wi-Fi SSID: " + new_ssid + " is_need " + is_need_to_play);
                                if (is_prepare_to_get_deviceInfo){
                                    RXHLog.logCustomMessage("已经在准备获取设备信息");
                                    return;
                                }
                                is_prepare_to_get_deviceInfo = true;
                                //等待稍许 再去连接 设备
                                Handler handler = new Handler();
                                // The query starts 500 ms after the connect broadcast, posted on
                                // the main thread's looper. The flag set just above keeps further
                                // broadcasts in that window from posting another one.
                                Runnable runnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        // 在这里执行你想要在0.5秒后执行的方法
                                        init_device_type_udpmanager();
                                    }
                                };
                                handler.postDelayed(runnable, 500);
                            }else{
                                reset_no_device_connect();
                            }
                        }else{
                            // A network that is no longer connected gets the same handling as
                            // Wi-Fi turned off: no-device UI and process binding cleared.
                            reset_no_device_connect();
                            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(CONNECTIVITY_SERVICE);
                            connectivityManager.bindProcessToNetwork(null);
                        }
                    }
                }
            }
        };
        // Paired with unregisterReceiver in onDestroy; this receiver is not tied to onPause.
        registerReceiver(wifiReceiver, intentFilter);

       
    }
    /**
     * The Wi-Fi receiver and both UDP managers are released behind null checks and nulled
     * afterwards. Retries posted on other Handlers are not removed here; each checks isDestroyed()
     * before starting a new query.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        // 释放 Wi-Fi 广播接收器
        if (wifiReceiver != null) {
            unregisterReceiver(wifiReceiver);
            wifiReceiver = null;
        }
        // A scan still running and the device and version queries end with the screen.
        btScanHandler.removeCallbacks(btScanTimeoutRunnable);
        unregisterBluetoothReceiver();
        if (device_type_udpManager != null) {
            device_type_udpManager.destroy();
            device_type_udpManager = null;
        }
        if (version_udpManager != null) {
            version_udpManager.destroy();
            version_udpManager = null;
        }
    }
   

    /**
     * 检测 Wi-Fi 是否已打开
     * @param context 上下文
     * @return true 如果 Wi-Fi 已打开，否则 false
     */
    public static boolean isWifiEnabled(Context context) {
        // Any exception from the system service is reported as Wi-Fi off, just like a missing
        // WifiManager.
        try {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiManager == null) {
                return false;
            }
            return wifiManager.isWifiEnabled();
        } catch (Exception e) {
            return false;
        }
    }
    /**
     * Without Wi-Fi permissions it requests them and stops, so the SSID is only read on a later
     * resume.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // 检查是否有必要的权限
        if (!PermissionUtils.hasWifiPermissions(MainActivity.this)) {
            // 没有权限，请求权限
            RXHLog.logCustomMessage("缺少Wi-Fi权限，正在请求权限...");
            PermissionUtils.requestWifiPermissions(MainActivity.this,REQUEST_WIFI_PERMISSION);
            return;
        }
        // 获取Wi-Fi信息
        WifiInfo wifiInfoTemp = AdvancedWifiUtils.getWifiInfo(this);
        
        String new_ssid = null;
        // A null WifiInfo with Wi-Fi enabled carries on with a null SSID, which also clears
        // last_ssid below.
        if (wifiInfoTemp != null) {
            new_ssid = wifiInfoTemp.getSSID();
        }else{
            if (!isWifiEnabled(this)) {
                RXHLog.logCustomMessage("Wi-Fi已关闭");
                ToastUtils.showToast(this, getString(R.string.Please_turn_on_Wi_Fi));
                return;
            }
        }
        
        // 移除 SSID 名称两边的双引号
        if (new_ssid != null && new_ssid.startsWith("\"") && new_ssid.endsWith("\"")) {
            new_ssid = new_ssid.substring(1, (new_ssid.length() - 1));
        }

        // Returning to this screen on the same SSID does nothing, so the device is not queried
        // again. A null SSID never matches, because the null check comes first. The receiver also
        // updates last_ssid, so the SSID passed to the play screen and used as the cache key is
        // the one last seen connected.
        if (last_ssid!=null && last_ssid.equals(new_ssid)){
            return;
        }
        // Stored before the product check, so leaving a device network for another is recorded and
        // a later return to the device network queries it again.
        last_ssid = new_ssid;
        RXHLog.logCustomMessage("当前Wi-Fi SSID: " + new_ssid);
        if (WifiNameTool.is_production_name(new_ssid)) {
            RXHLog.logCustomMessage("已连接至设备");
            name_textview.setText(new_ssid);

            if (is_prepare_to_get_deviceInfo){
                RXHLog.logCustomMessage("已经在准备获取设备信息");
                return;
            }
            is_prepare_to_get_deviceInfo = true;

            // After the app joined the device network itself, the overlay is shown here and
            // dismissed when the query's reply or timeout is handled.
            if (is_need_to_play){
                showLoadingDialog("");
            }
            //等待稍许 再去连接 设备
            Handler handler = new Handler();
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    // 在这里执行你想要在0.5秒后执行的方法
                    init_device_type_udpmanager();
                }
            };
            handler.postDelayed(runnable, 500);
        }else{
            reset_no_device_connect();
        }

        
    }
    /**
     * Changes only the name label and icon; deviceInfoModel is left as it was.
     */
    private void reset_no_device_connect(){
        name_textview.setText(R.string.disconnect_device);
        device_icon_imageview.setImageResource(R.mipmap.no_device_connect);
    }
    private void initListener() {
        // 定义返回按钮的回调逻辑
        OnBackPressedCallback onBackPressedCallback = new OnBackPressedCallback(true) {

            // Back press exits only when pressed twice within TIME_INTERVAL. Example: a press at
            // 10000 ms with lastClickTime 0 gives 10000 > 2000, so a toast shows and lastClickTime
            // becomes 10000. A press at 11500 gives 1500, so finish() runs.
            @Override
            public void handleOnBackPressed() {
                
                // 这里处理返回键的逻辑
                long currentTime = System.currentTimeMillis();
                if (currentTime - lastClickTime > TIME_INTERVAL) {
                    // 第一次点击，显示Toast提示
                    Toast.makeText(MainActivity.this, getString(R.string.exit_app), Toast.LENGTH_SHORT).show();
                    lastClickTime = currentTime;
                } else {
                    // 2秒内第二次点击，退出应用
                    finish();
                }
            }
        };
        // 将回调注册到 OnBackPressedDispatcher
        getOnBackPressedDispatcher().addCallback(this, onBackPressedCallback);
        // Settings, media library and the version panel buttons open their screens or panel
        // directly, without the Wi-Fi checks of the device button.
        set_imageview.setOnClickListener(v -> {
            startActivity(new Intent(this, SetActivity.class));
        });
        //前往播放页面
        View.OnClickListener goDevicePlayActivityListener = new View.OnClickListener() {
            // Checks run in order: permissions, Wi-Fi on, then SSID. On a device network it opens
            // the play screen if info is known, or else restarts the query. On any other network
            // it falls back to Bluetooth discovery, or to the manual connect screen when the phone
            // has no Bluetooth adapter.
            @Override
            public void onClick(View view) {
                // 检查是否有必要的权限
                if (!PermissionUtils.hasWifiPermissions(MainActivity.this)) {
                    // 没有权限，请求权限
                    RXHLog.logCustomMessage("缺少Wi-Fi权限，正在请求权限...");
                    PermissionUtils.requestWifiPermissions(MainActivity.this,REQUEST_WIFI_PERMISSION);
                    return;
                }
                WifiInfo wifiInfo = AdvancedWifiUtils.getWifiInfo(MainActivity.this);
                
                String ssid = null;
                if (wifiInfo != null) {
                    ssid = wifiInfo.getSSID();
                }else{
                    // The user is sent to the system Wi-Fi settings only when WifiInfo is null and
                    // Wi-Fi is off; if that screen cannot be opened, a toast is shown instead.
                    if (!isWifiEnabled(MainActivity.this)) {
                        RXHLog.logCustomMessage("Wi-Fi已关闭");
                        Toast.makeText(MainActivity.this, getString(R.string.Please_turn_on_Wi_Fi), Toast.LENGTH_LONG).show();
                        // 尝试打开Wi-Fi设置页面
                        try {
                            Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                            startActivity(intent);
                        } catch (Exception e) {
                            RXHLog.logCustomMessage("无法打开Wi-Fi设置:" + e.getMessage());
                            Toast.makeText(MainActivity.this, getString(R.string.Unable_to_open_Wi_Fi_settings), Toast.LENGTH_SHORT).show();
                        }
                            
                        return;
                    }

                }
               

                // 移除 SSID 名称两边的双引号
                if (ssid != null && ssid.startsWith("\"") && ssid.endsWith("\"")) {
                    ssid = ssid.substring(1, (ssid.length() - 1));
                }

                RXHLog.logCustomMessage("当前Wi-Fi SSID: " + ssid);
                if (WifiNameTool.is_production_name(ssid)) {
                    RXHLog.logCustomMessage("已连接至设备");
                    
                    //直接进入
                    if (deviceInfoModel != null){
                        // Uses the stored deviceInfoModel, which may have come from the
                        // poll-timeout fallback instead of a real reply.
                        go_device_play_activity();
                    }else{
                        RXHLog.logCustomMessage("未获取设备信息");
                        // The old manager is only disconnected here; init_device_type_udpmanager
                        // then destroys it before replacing it. This retry shows no overlay and
                        // leaves is_need_to_play unchanged.
                        if (device_type_udpManager!=null){
                            device_type_udpManager.disconnect();
                        }
                        //重新获取设备信息
                        init_device_type_udpmanager();
                    }
                    
                }else{
                    RXHLog.logCustomMessage("未连接至设备");
                    BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                    if (bluetoothAdapter == null) {
                        RXHLog.logCustomMessage("设备不支持蓝牙");
                        Intent intent = new Intent(MainActivity.this, GoToConnectDeviceActivity.class);
                        startActivity(intent);
                    } else {
                        // 检查蓝牙权限
                        checkPermissions();
                    }
                }
            }
            
        };
        // The home button and the device icon share one handler, so both follow the same decision
        // path.
        go_home_imageview.setOnClickListener(goDevicePlayActivityListener);
        device_icon_imageview.setOnClickListener(goDevicePlayActivityListener);
        photo_library_imageview.setOnClickListener(view -> {
            startActivity(new Intent(this,MediaLibraryCenterActivity.class));
        });

        // OK only hides the panel; a version query still running keeps updating the label in the
        // background.
        ok_textview.setOnClickListener(v -> {
            version_layout.setVisibility(View.INVISIBLE);
        });
        // The panel becomes visible before the permission check, so without permission it shows
        // whatever version text it last held.
        soft_version_imageview.setOnClickListener(v -> {
            version_layout.setVisibility(View.VISIBLE);
            if (!PermissionUtils.hasWifiPermissions(MainActivity.this)) {
                // 没有权限，请求权限
                RXHLog.logCustomMessage("缺少Wi-Fi权限，正在请求权限...");
                PermissionUtils.requestWifiPermissions(MainActivity.this,REQUEST_WIFI_PERMISSION);
                return;
            }
            // 获取Wi-Fi信息
            WifiInfo wifiInfoTemp = AdvancedWifiUtils.getWifiInfo(MainActivity.this);

            String new_ssid = null;
            if (wifiInfoTemp != null) {
                new_ssid = wifiInfoTemp.getSSID();
            }
            

            // 移除 SSID 名称两边的双引号
            if (new_ssid != null && new_ssid.startsWith("\"") && new_ssid.endsWith("\"")) {
                new_ssid = new_ssid.substring(1, (new_ssid.length() - 1));
            }
            RXHLog.logCustomMessage("当前Wi-Fi SSID: " + new_ssid);
            // On a device network the version comes from deviceInfoModel if known, otherwise from
            // its own UDP query. On any other network the label shows the disconnected text.
            if (WifiNameTool.is_production_name(new_ssid)) {
                RXHLog.logCustomMessage("已连接至设备");
                // 获取设备信息
                if (deviceInfoModel != null && deviceInfoModel.VERSION!=null) {
                    device_version_textview.setText(deviceInfoModel.VERSION);
                }else{
                    init_version_udpmanager();
                }
            }else{
                device_version_textview.setText(getString(R.string.disconnect_device));
            }
        });

    }
    /**
     * Needs a non-null deviceInfoModel; callers check it or have just set it. Only the exact
     * product TX-BLACK goes to TXBlackDevicePlayActivity, with just the SSID. Any other product,
     * null included, goes to DevicePlayActivity with PRODUCT and SSID extras.
     */
    private void go_device_play_activity(){
        if (deviceInfoModel.PRODUCT!=null && deviceInfoModel.PRODUCT.equals("TX-BLACK")){
            Intent intent = new Intent(MainActivity.this, TXBlackDevicePlayActivity.class);
            intent.putExtra("device_wifi_ssid", last_ssid);
            startActivity(intent);
        }else{
            Intent intent = new Intent(MainActivity.this, DevicePlayActivity.class);
            intent.putExtra("PRODUCT",deviceInfoModel.PRODUCT);
            intent.putExtra("device_wifi_ssid", last_ssid);
            startActivity(intent);
        }
    }
    /**
     * Each call starts a fresh query: it clears deviceInfoModel, replaces the manager and
     * registers the callbacks. The command goes out from onConnected, only after the manager
     * reports a connection. The method ends by clearing is_prepare_to_get_deviceInfo, so from then
     * on another trigger may schedule a new query.
     */
    private void init_device_type_udpmanager(){
        RXHLog.logCustomMessage("初始化设备类型UDP管理器");
        deviceInfoModel = null;
        // A query still pending is destroyed before its manager is replaced.
        if (device_type_udpManager != null) {
            device_type_udpManager.destroy();
        }
        device_type_udpManager = new UdpManager("192.168.1.1", 20128, 20128,200);
        // The callbacks of a replaced manager are ignored, so they can't act on its successor.
        final UdpManager manager = device_type_udpManager;
        UdpCallback tempCallback = new UdpCallback() {
            @Override
            public void onConnected() {
                if (device_type_udpManager != manager) return;
                RXHLog.logCustomMessage("已连接至设备");
                // 连接成功，发送获取设备信息指令
                byte[] data = {(byte) 0x66, 0x00, 0x06};
                // The three bytes are sent exactly as built; the reply is read as text from
                // message, not from rawData.
                device_type_udpManager.sendBytes(data,null);
            }

            @Override
            public void onDisconnected() {
                RXHLog.logCustomMessage("已断开与设备的连接");
            }

            @Override
            public void onDataReceived(String message, byte[] rawData) {
                if (device_type_udpManager != manager) return;
                RXHLog.logCustomMessage("收到数据: " + message);
                //解析得到设备结构数据
                if (message==null){
                    return;
                }
                // Anything that is not text starting with {" is ignored, and the manager is left
                // in place.
                if (!message.startsWith("{\"")) {
                    return;
                }
                // 解析JSON字符串并提取设备信息
                try {
                    JSONObject jsonObject = new JSONObject(message);
                    // 创建设备信息模型
                    DeviceInfoModel deviceInfo = new DeviceInfoModel();
                    // getString throws JSONException when a key is missing, and the catch then
                    // only logs and dismisses the overlay: deviceInfoModel stays null and the
                    // manager is not destroyed.
                    deviceInfo.PRODUCT = jsonObject.getString("PRODUCT");
                    deviceInfo.VENDOR = jsonObject.getString("VENDOR");
                    deviceInfo.VERSION = jsonObject.getString("VERSION");
                    // 保存设备信息
                    deviceInfoModel = deviceInfo;
                    // Cached under the current SSID, so a later poll timeout on the same network
                    // can still report the right product.
                    setProductToPreferences(deviceInfo.PRODUCT);
                    // 记录获取成功的信息
                    RXHLog.logCustomMessage("设备信息获取成功: " + deviceInfo.PRODUCT + " " + deviceInfo.VENDOR + " " + deviceInfo.VERSION);
                    
                    get_device_info_success_update();

                    //获取了设备信息 销毁udp
                    device_type_udpManager.destroy();
                    // Once nulled, any further callback from this manager fails the identity check
                    // and is ignored.
                    device_type_udpManager = null;

                    // After a scan-driven connection the play screen opens 100 ms later and the
                    // flag is cleared, so later queries only update the UI.
                    if (is_need_to_play){
                        Handler handler = new Handler();
                        Runnable runnable = new Runnable() {
                            @Override
                            public void run() {
                                // 在这里执行你想要在0.1秒后执行的方法
                                dismissLoadingDialog();
                                go_device_play_activity();
                                //恢复状态
                                is_need_to_play = false;
                            }
                        };
                        handler.postDelayed(runnable, 100);
                    }else{
                        dismissLoadingDialog();
                    }
                } catch (Exception e) {
                    RXHLog.logCustomMessage("解析数据失败: " + e.getMessage());
                    dismissLoadingDialog();
                }
            }

            @Override
            public void onSendSuccess(String message) {
                RXHLog.logCustomMessage("发送数据成功: " + message);
            }

            @Override
            public void onError(String errorMessage) {
                if (device_type_udpManager != manager) return;
                RXHLog.logCustomMessage("发送数据失败: " + errorMessage);
                
                // Only this exact timeout text counts as an answer. The device is assumed present
                // and its product comes from the per-SSID cache, or EARCAMERA when nothing is
                // cached. Example: TX-BLACK cached for this SSID gives the TX-BLACK icon and play
                // screen, while VENDOR and VERSION stay null.
                if (errorMessage.equals("数据接收失败: Poll timed out")){
                    deviceInfoModel = new DeviceInfoModel();
                    deviceInfoModel.PRODUCT = "EARCAMERA";
                    //从本地获取缓存的产品型号
                    String temp_product = getProductFromPreferences();
                    // getProductFromPreferences returns an empty string when nothing is stored or
                    // last_ssid is null, so the length check keeps the default.
                    if (temp_product!=null && temp_product.length()>0){
                        deviceInfoModel.PRODUCT = temp_product;
                    }

                    //获取了设备信息 销毁udp
                    device_type_udpManager.destroy();
                    device_type_udpManager = null;
                    
                    get_device_info_success_update();
                    if (is_need_to_play){
                        Handler handler = new Handler();
                        Runnable runnable = new Runnable() {
                            @Override
                            public void run() {
                                // 在这里执行你想要在0.1秒后执行的方法
                                //隐藏加载对话框
                                dismissLoadingDialog();
                                go_device_play_activity();
                                is_need_to_play = false;
                            }
                        };
                        handler.postDelayed(runnable, 100);
                    }else{
                        dismissLoadingDialog();
                    }
                }else{
                    // 检查device_type_udpManager是否为空
                    if (device_type_udpManager != null) {
                        // Any other error destroys the manager and retries after 1 s. This repeats
                        // until a reply or poll timeout is handled or the activity is destroyed.
                        RXHLog.logCustomMessage("断开与设备的连接");
                        device_type_udpManager.destroy();
                        device_type_udpManager = null;
                        // Set for the waiting second so the Wi-Fi receiver and onResume do not
                        // post a query of their own; the retried call clears it again at its end.
                        is_prepare_to_get_deviceInfo = true;

                        Handler handler = new Handler();
                        handler.postDelayed(() -> {
                            // isDestroyed() stops a retry posted before onDestroy from creating a
                            // manager that nothing would release.
                            if (!isDestroyed()) init_device_type_udpmanager();
                        }, 1000);
                    }
                }
                
            }
        };
        // 设置回调
        device_type_udpManager.initialize(tempCallback);
        //重置 当前获取设备信息状态 以供下次识别
        is_prepare_to_get_deviceInfo = false;
    }
    /**
     * Fills the version label and icon from deviceInfoModel. Only TX-BLACK, EARCAMERA and
     * XRH-TX-AISEEMAX change the icon, so other products keep the current one. A null model shows
     * the ear-camera icon.
     */
    private void get_device_info_success_update(){
        if (deviceInfoModel!=null){
            device_version_textview.setText(deviceInfoModel.VERSION);
            if (deviceInfoModel.PRODUCT!=null){
                //TXBLACK
                if (deviceInfoModel.PRODUCT.equals("TX-BLACK")){
                    device_icon_imageview.setImageResource(R.mipmap.txblack_icon);
                }else if (deviceInfoModel.PRODUCT.equals("EARCAMERA") || deviceInfoModel.PRODUCT.equals("XRH-TX-AISEEMAX")){
                    device_icon_imageview.setImageResource(R.mipmap.ai_ear_camera_icon);
                }
            }
        }else{
            device_icon_imageview.setImageResource(R.mipmap.ai_ear_camera_icon);
        }
    }
    /**
     * Opens the app's private preferences file named by SPUtil.SP_NAME; both product cache methods
     * go through this overload.
     */
    public SharedPreferences getSharedPreferences(){

        return getSharedPreferences(SPUtil.SP_NAME, MODE_PRIVATE);
    }
    /**
     * 将产品型号保存到本地
     * @param product 产品型号
     */
    public void setProductToPreferences(String product) {
        //判断last_ssid是否为null
        if (last_ssid==null){
            // Without an SSID there is no key, so nothing is stored.
            return;
        }
        SharedPreferences sharedPreferences = getSharedPreferences();
        // Key example: SSID ABC gives the key ABC_product, so each device network keeps its own
        // product.
        String key = last_ssid + "_product";
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, product);
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        editor.apply();
    }

    /**
     * 从本地获取产品型号
     * @return 产品型号
     */
    public String getProductFromPreferences() {
        //判断last_ssid是否为null
        if (last_ssid==null){
            // No SSID means no key, so it reports an empty value, which callers treat as nothing
            // cached.
            return "";
        }
        try{
            SharedPreferences sharedPreferences = getSharedPreferences();
            String key = last_ssid + "_product";
            // 如果没有找到存储的值，返回空字符串
            return sharedPreferences.getString(key, "");
        }catch (ClassCastException e){
            // A ClassCastException means the key holds a non-string value; this is also treated as
            // nothing cached.
            return "";
        }

    }
    /**
     * Same replace-and-ignore-stale pattern as the device query, but it never clears
     * deviceInfoModel and uses its own manager, so both queries can be in flight.
     */
    private void init_version_udpmanager(){
        if (version_udpManager != null) {
            version_udpManager.destroy();
        }
        version_udpManager = new UdpManager("192.168.1.1", 20128, 20128,100);
        // The callbacks of a replaced manager are ignored, so they can't act on its successor.
        final UdpManager manager = version_udpManager;
        UdpCallback tempCallback = new UdpCallback() {
            @Override
            public void onConnected() {
                if (version_udpManager != manager) return;
                RXHLog.logCustomMessage("已连接至设备");
                // 连接成功，发送获取版本号指令
                byte[] data = {(byte) 0x66, 0x00, 0x02};
                version_udpManager.sendBytes(data,null);
            }

            @Override
            public void onDisconnected() {
                RXHLog.logCustomMessage("已断开与设备的连接");
            }

            @Override
            public void onDataReceived(String message, byte[] rawData) {
                if (version_udpManager != manager) return;
                // A reply counts only if it is longer than 2 bytes and starts with the same three
                // bytes that were sent. The rest is decoded as UTF-8: an 8-byte reply yields bytes
                // 3 to 7 as the version, and a 3-byte reply yields an empty one.
                RXHLog.logCustomMessage("收到数据: " + rawData.length);
                if (rawData.length > 2 && rawData[0] == (byte) 0x66 && rawData[1] == 0x00 && rawData[2]==0x02) {
                    String version = new String(rawData, 3, rawData.length - 3, StandardCharsets.UTF_8);
                    device_version_textview.setText(version);
                    // Stored into deviceInfoModel so the next panel opening shows it without a
                    // query; without a model the value is only displayed.
                    if (deviceInfoModel != null) {
                        deviceInfoModel.VERSION = version;
                    }
                    version_udpManager.destroy();
                    version_udpManager = null;
                }
            }
            @Override
            public void onSendSuccess(String message) {
                RXHLog.logCustomMessage("发送数据成功: " + message);
            }

            @Override
            public void onError(String errorMessage) {
                if (version_udpManager != manager) return;
                RXHLog.logCustomMessage("发送数据失败: " + errorMessage);
                // Every error destroys this manager and starts a new query 1 s later, until a
                // reply with the header arrives or the screen is destroyed.
                version_udpManager.destroy();
                version_udpManager = null;
                Handler handler = new Handler();
                handler.postDelayed(() -> {if (!isDestroyed()) init_version_udpmanager();}, 1000);
            }
        };
        // 设置回调
        version_udpManager.initialize(tempCallback);
    }
    /**
     * Android 12 (API 31) and later need both BLUETOOTH_SCAN and BLUETOOTH_CONNECT. Older versions
     * need fine location for discovery to report devices. Either way initBluetooth runs at once
     * when granted, or after onRequestPermissionsResult.
     */
    private void checkPermissions() {
        // Android 12+ 的蓝牙扫描权限处理
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            if (checkSelfPermission(
                    Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED && checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                // 权限已授予，继续蓝牙操作
                initBluetooth();
            } else {
                // 请求蓝牙扫描权限
                requestPermissions(new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}, PERMISSION_REQUEST_CODE);
            }
        }
        // Android 6-11 的权限处理（位置权限）
        else {
            if (checkSelfPermission(
                    Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // 请求定位权限
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_REQUEST_CODE);
            } else {
                // 权限已授予，继续蓝牙操作
                initBluetooth();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // PERMISSION_REQUEST_CODE results belong to the Bluetooth flow. Every other code,
        // REQUEST_WIFI_PERMISSION included, goes to wifiConnector only if one has been created.
        if (requestCode == PERMISSION_REQUEST_CODE) {
            // 检查权限是否被授予
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // 权限被授予，继续蓝牙操作
                initBluetooth();
            } else {
                // 权限被拒绝，提示用户
                Toast.makeText(this, getString(R.string.Permission_required_to_scan_Bluetooth_devices), Toast.LENGTH_SHORT).show();
            }

        }else{
                // 将请求结果传递给WifiConnector处理
            if (wifiConnector != null) {
                wifiConnector.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }

        }
    }

    // 初始化蓝牙并进行扫描
    private void initBluetooth() {
        // Fetched again on each call and stored in the field that the scan, its timeout and its
        // receiver use.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            RXHLog.logCustomMessage("设备不支持蓝牙");
        } else {
            if (!bluetoothAdapter.isEnabled()) {
                // 蓝牙未开启，请求开启
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                // The user's answer arrives in onActivityResult under REQUEST_ENABLE_BT.
                startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            } else {
                // 蓝牙已开启，开始扫描设备
                startBluetoothScan();
            }
        }
    }

    // 处理返回的请求结果
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Refusing to turn Bluetooth on ends the flow with a toast; no scan and no connect screen
        // follow.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_ENABLE_BT) {
            if (resultCode == RESULT_OK) {
                // 用户同意开启蓝牙，开始扫描设备
                startBluetoothScan();
            } else {
                // 用户拒绝开启蓝牙，提示用户
                Toast.makeText(this,getString(R.string.Bluetooth_must_be_turned_on_to_scan_devices), Toast.LENGTH_SHORT).show();
                RXHLog.logCustomMessage("需要开启蓝牙才能扫描设备");
            }
        }
    }
    // 开始蓝牙扫描
    private void startBluetoothScan() {
        // Shows the overlay, arms a 10 s timeout, registers a receiver for found devices and
        // discovery end, then starts discovery. Besides onDestroy, the scan ends in one of three
        // ways. A matching device hands over to WifiConnector; discovery finishing or the timeout
        // opens GoToConnectDeviceActivity.
        RXHLog.logCustomMessage("开始扫描蓝牙设备...");
        
        // 显示加载对话框
        showLoadingDialog("");
        
        // 设置10秒超时
        btScanTimeoutRunnable = () -> {
            RXHLog.logCustomMessage("蓝牙扫描超时，未找到设备，停止扫描");
            if (bluetoothAdapter != null && bluetoothAdapter.isDiscovering()) {
                bluetoothAdapter.cancelDiscovery();
            }
            // 关闭页面
            dismissLoadingDialog();
            unregisterBluetoothReceiver();
            Intent goToConnectActivity = new Intent(MainActivity.this, GoToConnectDeviceActivity.class);
            startActivity(goToConnectActivity);
            
        };
        // 10000 ms timeout. Discovery may end earlier with ACTION_DISCOVERY_FINISHED, which
        // cancels this task.
        btScanHandler.postDelayed(btScanTimeoutRunnable, 10000);
        
        // 创建广播接收器，处理蓝牙扫描结果
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                    // 找到蓝牙设备
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    // The Bluetooth name goes through the same product-name test as SSIDs; on a
                    // match it is used as the SSID of the Wi-Fi network to join.
                    String deviceName = device.getName();
                    String deviceAddress = device.getAddress();
                    // 信号强度
                    short rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE);
                    RXHLog.logCustomMessage((deviceName != null ? deviceName : "未知设备") + "\n地址: " + deviceAddress + "\n信号强度: " + rssi + " dBm");
                    if (WifiNameTool.is_production_name(deviceName)) {
                        RXHLog.logCustomMessage("已找到设备");
                        //停止扫描
                        btScanHandler.removeCallbacks(btScanTimeoutRunnable);
                        // The receiver is unregistered right after cancelDiscovery, so the
                        // discovery-finished broadcast that ends the scan no longer reaches the
                        // branch that opens the connect screen.
                        bluetoothAdapter.cancelDiscovery();
                        unregisterBluetoothReceiver();
                        
                        // 使用 WifiConnector 连接到设备 Wi-Fi
                        wifiConnector = new WifiConnector(MainActivity.this);
                        // Granted does not open the play screen itself. It sets is_need_to_play,
                        // and the Wi-Fi receiver's query on the new network opens it. Both
                        // callbacks post their UI work through runOnUiThread.
                        WifiConnector.PermissionCallback callback = new WifiConnector.PermissionCallback() {
                            @Override
                            public void onPermissionsGranted() {
                                MainActivity.this.runOnUiThread(() -> {
                                    RXHLog.logCustomMessage("已连接Wi-Fi");
                                    is_need_to_play = true;
                                    dismissLoadingDialog();
                                });
                            }

                            @Override
                            public void onPermissionsDenied() {
                                MainActivity.this.runOnUiThread(() -> {
                                    dismissLoadingDialog();
                                    // 检查Wi-Fi是否开启
                                    WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
                                    // A false return leads to the system Wi-Fi settings; true
                                    // shows a toast to wait for Wi-Fi.
                                    if (!wifiManager.setWifiEnabled(true)) {
                                        RXHLog.logCustomMessage("Wi-Fi 未开启");
                                        Toast.makeText(MainActivity.this, getString(R.string.Please_turn_on_Wi_Fi), Toast.LENGTH_LONG).show();
                                        // 尝试打开Wi-Fi设置页面
                                        try {
                                            Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                                            startActivity(intent);
                                        } catch (Exception e) {
                                            RXHLog.logCustomMessage("无法打开Wi-Fi设置:" + e.getMessage());
                                            Toast.makeText(MainActivity.this, getString(R.string.Unable_to_open_Wi_Fi_settings), Toast.LENGTH_SHORT).show();
                                        }
                                        
                                    } else {
                                        Toast.makeText(MainActivity.this, getString(R.string.Waiting_for_Wi_Fi), Toast.LENGTH_SHORT).show();
                                    }
                                    
                                });
                            }
                        };

                        // Joined as an open network with no password, using the device's Bluetooth
                        // name as the SSID.
                        wifiConnector.connectToWifiWithPermissionCheck(deviceName, null, WifiConnector.SecurityMode.OPEN,callback);

                    }

                } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                    // 扫描结束
                    btScanHandler.removeCallbacks(btScanTimeoutRunnable);
                    // 关闭页面
                    dismissLoadingDialog();
                    
                    // No matching device was found before discovery ended, so the manual connect
                    // screen is opened, as on timeout.
                    unregisterBluetoothReceiver();
                    
                    Intent goToConnectActivity = new Intent(MainActivity.this, GoToConnectDeviceActivity.class);
                    startActivity(goToConnectActivity);
                    
                }
            }
        };

        // 注册广播接收器
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        // Set together with registration so that unregisterBluetoothReceiver, from any of the scan
        // endings or onDestroy, knows there is a receiver to remove.
        isReceiverRegistered = true;
        registerReceiver(receiver, filter);

        // 开始扫描
        if (bluetoothAdapter.isDiscovering()) {
            // A discovery already running is cancelled first, so startDiscovery begins a fresh
            // one.
            bluetoothAdapter.cancelDiscovery();
        }
        bluetoothAdapter.startDiscovery();
    }
    /**
     * Repeated calls unregister only once, because the flag is cleared after the first.
     */
    private void unregisterBluetoothReceiver(){
        // 注销蓝牙扫描接收器
        if (isReceiverRegistered) {
            unregisterReceiver(receiver);
            receiver = null;
            isReceiverRegistered = false;
        }
    }
  
    private void initView() {
        // The inset listener pads the root view by the system bar sizes, so content drawn edge to
        // edge stays clear of the status and navigation bars.
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_main);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            RXHLog.logCustomMessage("systemBars: " + systemBars);
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        device_icon_imageview = findViewById(R.id.device_icon_imageview);
        go_home_imageview = findViewById(R.id.go_home_imageview);
        photo_library_imageview = findViewById(R.id.photo_library_imageview);
        set_imageview = findViewById(R.id.set_imageview);
        version_layout = findViewById(R.id.version_layout);
        // The version panel and the loading overlay start hidden. The overlay starts INVISIBLE,
        // while dismissLoadingDialog later uses GONE.
        version_layout.setVisibility(View.INVISIBLE);
        version_content_layout = findViewById(R.id.version_content_layout);
        // 创建圆角背景
        GradientDrawable rounded_background = RXHUiTool.createRoundedBackground(this,4, Color.WHITE);
        // 设置背景
        version_content_layout.setBackground(rounded_background);
        TextView app_version_textview = findViewById(R.id.app_version_textview);
        GradientDrawable app_version_background = RXHUiTool.createRoundedBackground(this,15, Color.parseColor("#0070f9"));
        app_version_textview.setBackground(app_version_background);
        app_version_textview.setText(getAppVersion());
        GradientDrawable device_version_background = RXHUiTool.createRoundedBackground(this,15, Color.parseColor("#0070f9"));
        device_version_textview = findViewById(R.id.device_version_textview);
        device_version_textview.setBackground(device_version_background);
        device_version_textview.setText("");
        GradientDrawable ok_background = RXHUiTool.createRoundedBackground(this,22, Color.parseColor("#0070f9"));
        ok_textview = findViewById(R.id.ok_textview);
        ok_textview.setBackground(ok_background);
        soft_version_imageview = findViewById(R.id.soft_version_imageview);
        //设备信息
        name_textview = findViewById(R.id.name_textview);

        load_progress_layout = findViewById(R.id.load_progress_layout);
        load_progress_layout.setVisibility(View.INVISIBLE);
    }
    //获取app版本号
    private String getAppVersion(){
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String versionName = packageInfo.versionName;
            // versionName can be null, and it is shown as an empty label.
            return versionName == null ? "" : versionName;
        } catch (PackageManager.NameNotFoundException e) {
            RXHLog.logCustomMessage("获取版本信息异常: " + e.getMessage());
        }
        return "";
    }
    /**
     * Repeated calls have no cumulative effect: one dismiss hides the overlay however many times
     * it was shown.
     */
    private void showLoadingDialog(String message) {
        load_progress_layout.setVisibility(View.VISIBLE);
    }
    private void dismissLoadingDialog() {
        load_progress_layout.setVisibility(View.GONE);
    }
}
