/*
 * Shows a live camera stream from a device on Wi-Fi, and lets the user take photos, record video
 * and work the device's light. Video arrives as JPEG frames split over UDP packets on one socket;
 * a single-thread executor joins each frame, sends it to the GL view, keeps it as the snapshot and
 * queues it on a second single-thread executor that encodes it while recording. A second socket
 * polls the device for battery and light state once a second, sends light commands, and is
 * recreated when replies stop for over three seconds. Both sockets are created only by the Wi-Fi
 * receiver, when the phone joins a network whose name passes the device name check, and are
 * recreated when that name changes. On destroy, a close-video command goes out first if the link
 * is up, and the video socket and both executors are released in its callback.
 */
package com.zennedor.earcamera.UI.Activity;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.zennedor.earcamera.R;
import com.zennedor.earcamera.Tool.CustomVideoEncoder;
import com.zennedor.earcamera.Tool.EARCVideoFrameRateTool;
import com.zennedor.earcamera.Tool.Image.ImageSaveUtil;
import com.zennedor.earcamera.Tool.Image.RXHJpegDataTool;
import com.zennedor.earcamera.Tool.Image.VideoSaveUtil;
import com.zennedor.earcamera.Tool.Network.UdpCallback;
import com.zennedor.earcamera.Tool.Network.UdpManager;
import com.zennedor.earcamera.Tool.RXHLog;
import com.zennedor.earcamera.Tool.RXHUiTool;
import com.zennedor.earcamera.Tool.ToastUtils;
import com.zennedor.earcamera.Tool.WifiNameTool;
import com.zennedor.earcamera.UI.Model.DeviceJpegDataModel;
import com.zennedor.earcamera.UI.Model.DeviceJpegPackageDataModel;
import com.zennedor.earcamera.UI.View.CircleMaskView;
import com.zennedor.earcamera.UI.View.JpegGLSurfaceView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Much of this state is touched by the parsing and recording executors as well as the main thread;
 * only executorService (with lock) and the snapshot fields (with snapshot_lock) are guarded.
 */
public class DevicePlayActivity extends AppCompatActivity {

    /**
     * Gets each finished frame from the parsing executor through displayJpegFrame, and scale,
     * mirroring and base rotation from the click handlers.
     */
    private JpegGLSurfaceView jpegglsurfaceview; // 自定义SurfaceView
    /**
     * Each manager is replaced on every re-init: the old one is destroyed first, and both are set
     * to null during teardown so later sends return early.
     */
    private UdpManager video_udpManager,control_udpManager; // UDP管理器
    
    // 线程池
    private ExecutorService executorService;
    /**
     * Guards executorService between the socket callback (null check and submit) and teardown
     * (shutdown and nulling).
     */
    private Lock lock;
    
    // 视频流数据
    private DeviceJpegDataModel deviceJpegDataModel, last_deviceJpegDataModel;

    // 快照用锁
    private DeviceJpegDataModel snapshot_deviceJpegDataModel;
    /**
     * Guards snapshot_deviceJpegDataModel and the first-frame size fields, shared by the parsing
     * executor, the photo button and start_record_video.
     */
    private Lock snapshot_lock;
    /**
     * One thread, so frames are encoded in arrival order and an encoder stop queued after them
     * runs only once they are done; it is set to null during teardown.
     */
    private ExecutorService video_record_executorService;
    private Lock video_record_lock;

    // 视频编码器
    private CustomVideoEncoder videoEncoder;
    // 视频帧率工具
    private EARCVideoFrameRateTool frame_rate_tool;

    // 录制状态
    private boolean is_video_recording = false;
    // 最后录制的帧索引
    private int last_record_frame_index = 0;
    // 视频分辨率
    private int video_width = 480, video_height = 480;
    // 是否刷新视频分辨率
    private boolean refresh_video_size = false;
    
    // 视图组件
    private ImageView back_imageview, lock_imageview, light_imageview,
            battery_imageview, take_photo_imageview, rotato_imageview,
            record_video_imageview,photo_libraty_imageview,right_ear_imageview;
    /**
     * In the Chinese layout each of the four type_1 views holds one character of the wide-angle
     * label and each type_2 view one character of the focus label; the two video_show_type text
     * views hold the whole labels otherwise.
     */
    private TextView type_1_index_1_textview, type_1_index_2_textview
            , type_1_index_3_textview, type_1_index_4_textview,
            type_2_index_1_textview, type_2_index_2_textview,
            type_2_index_3_textview, type_2_index_4_textview,
            video_show_type_1_textview, video_show_type_2_textview;
    // 约束布局
    private ConstraintLayout video_show_type_1_layout;
    /**
     * In the Chinese layout this is the focus button; tapping it sets the view scale to 1.4.
     */
    private ConstraintLayout video_show_type_2_layout;
    
    // 视频内容布局
    private ConstraintLayout video_content_layout;

    /**
     * Set in initView to draw the circle over the video.
     */
    private CircleMaskView circle_mask_view;
    /**
     * Hidden together with bottom_lineview and the label text views while the screen is locked.
     */
    private ConstraintLayout bottom_control_layout;
    private View bottom_lineview;

    //是否横屏
    private boolean is_landscape = false;

    //是右耳
    private boolean is_right_ear = true;

    //是否锁定
    private boolean is_locked = false;

    //是否打开灯
    private boolean is_light_on = false;

    
    /**
     * Set true on connect and on every video packet, false on disconnect; onDestroy uses it to
     * decide whether to send the close-video command before releasing the socket.
     */
    private boolean is_connected = false;

    /**
     * Counts consecutive poll timeouts on the video socket; any received packet resets it, and a
     * count above 5 recreates the socket.
     */
    private int Poll_timed_out_count = 0;

    private long Poll_timed_out_interval = 0;

    /**
     * Set after each open-video command is sent; send_close_video_data sends only while it is true
     * and clears it, so the close command goes out at most once.
     */
    private boolean is_video_playing = false;

    
    // 视频录制信息布局
    private ConstraintLayout video_record_info_layout;
    // 视频录制时间显示
    private TextView video_record_time_textview;
    
    // 录制时间更新处理器
    private Handler mRecordTimeHandler = new Handler();
    // 录制开始时间
    private long mRecordingStartTime = 0;
    // 是否正在更新录制时间
    private boolean mIsRecordingTimerRunning = false;
    
    // 录制时间更新间隔(毫秒)
    private static final int RECORD_TIME_UPDATE_INTERVAL = 300;

    /**
     * Starts at 100, so the first reading at or below 20 raises the alert; after that it holds the
     * last reported level, which picks the next threshold to watch.
     */
    private int low_battery_alert_value = 100;

    /**
     * Passed to the frame-rate tool in onCreate.
     */
    private String device_ssid;

    private String PRODUCT;

    //上次的wifi名称
    private String last_wifi_ssid = null;


    /**
     * 缩放比例
     */
    private double scale = 1;

    /**
     * Each run calls updateRecordingTime, which posts this runnable again after 300 ms while the
     * timer flag is set.
     */
    private Runnable mRecordTimeUpdater = new Runnable() {
        @Override
        public void run() {
            updateRecordingTime();
        }
    };

    /**
     * Time of the last device-info reply, or of the last control re-init the watchdog started; 0
     * means the watchdog has not started.
     */
    long get_device_info_last_time = 0l;

    /**
     * Main-looper handler that drives the once-a-second device-info poll.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    // 每秒获取一次设备信息
    private Runnable deviceInfoRunnable = new Runnable() {
        // Posts itself again after every run, so polling goes on until stopPeriodicTask removes
        // it.
        @Override
        public void run() {
            get_device_info();
            handler.postDelayed(this, 1000);
        }
    };
    
    // 启动定时任务
    private void startPeriodicTask() {
        // The first poll runs on the next main-loop turn, not after a one-second wait.
        handler.post(deviceInfoRunnable);
    }
    
    // 停止定时任务
    private void stopPeriodicTask() {
        // Removing the pending post ends the loop, because the runnable posts again only when it
        // runs.
        handler.removeCallbacks(deviceInfoRunnable);
    }

    private BroadcastReceiver wifiReceiver;

    /**
     * Builds the executors, locks and views and starts polling; the sockets wait for the Wi-Fi
     * receiver registered at the end.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        PRODUCT = getIntent().getStringExtra("PRODUCT");

        // A single thread keeps packets in arrival order, which frame assembly depends on.
        executorService = Executors.newSingleThreadExecutor();
        // Held by the video callback while it submits, and by teardown while it shuts the executor
        // down and sets it to null.
        lock = new ReentrantLock();

        // Receives one encode task per finished frame plus the encoder start and stop tasks.
        video_record_executorService = Executors.newSingleThreadExecutor();
        video_record_lock = new ReentrantLock();

        snapshot_lock = new ReentrantLock();

        device_ssid = getIntent().getStringExtra("device_wifi_ssid");

        // Frame indices from every packet are fed to this tool, and its frame_rate is read when an
        // encoder is created.
        frame_rate_tool = new EARCVideoFrameRateTool(this);
        frame_rate_tool.setSsid(device_ssid);

        // initView has to run first, because initListener attaches handlers to the views it looks
        // up.
        initView();
        initListener();

        // Until the receiver creates control_udpManager, each tick logs and returns without
        // sending.
        startPeriodicTask();

        // 监听Wi-Fi状态变化
        IntentFilter filter = new IntentFilter();
        // Both actions are registered, but only network-state changes lead to any action below.
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);

        // Connection to a network whose name passes the device check creates or recreates both
        // sockets; any other network, or a lost connection, finishes the activity.
        wifiReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
                    intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
                }

                if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
                    // A broadcast with no network info is ignored.
                    NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                    if (networkInfo == null) {
                        return;
                    }

                    if (networkInfo.isConnected()) {
                        RXHLog.logCustomMessage("已连接到 Wi-Fi 网络");

                        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                        // getSSID may return the name wrapped in double quotes, e.g. "\"CAM\""
                        // becomes CAM after the strip below.
                        String ssid = wifiManager.getConnectionInfo().getSSID();

                        // 去掉SSID两侧的引号
                        if (ssid != null && ssid.startsWith("\"") && ssid.endsWith("\"")) {
                            ssid = ssid.substring(1, ssid.length() - 1);
                        }

                        // 不是设备的Wi-Fi则退出
                        if (!WifiNameTool.is_production_name(ssid)) {
                            // Cleared so that a later return to the device network counts as a
                            // change.
                            last_wifi_ssid = null;
                            finish();
                            return;
                        }

                        RXHLog.logCustomMessage("检测到连接到Wi-Fi");

                        // Wi-Fi发生变化则重新连接
                        if (last_wifi_ssid == null || !last_wifi_ssid.equals(ssid)) {
                            last_wifi_ssid = ssid;
                            re_init_video_UdpManager(0);
                            re_init_device_control_UdpManager(0);
                        }
                    } else {
                        // Finishing sends control to onDestroy, which does the socket and executor
                        // teardown.
                        finish();
                        RXHLog.logCustomMessage("已断开连接");
                        last_wifi_ssid = null;
                    }
                }
            }
        };
        registerReceiver(wifiReceiver, filter);
    }

    /**
     * Stops the timers and the receiver first, so nothing new schedules a socket re-init or a
     * device poll during teardown.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        RXHLog.logCustomMessage("onDestroy");

        stopRecordingTimer();
        stopPeriodicTask();

        if (wifiReceiver != null) {
            unregisterReceiver(wifiReceiver);
            wifiReceiver = null;
        }

        // When connected, the close command is sent and its send callback destroys the video
        // socket and shuts down both executors, so those steps run only after the send has
        // finished or failed.
        if (is_connected) {
            // 发送关闭视频命令，发送结束后释放资源
            send_close_video_data();
        } else {
            RXHLog.logCustomMessage("已断开连接,不需要发送命令，直接关闭socket即可");

            if (video_udpManager != null) {
                video_udpManager.destroy();
                video_udpManager = null;
            }

            // Taken so a packet callback either submits before the shutdown or sees null and drops
            // the packet.
            lock.lock();
            executorService.shutdown();
            executorService = null;
            lock.unlock();

            // Queues the encoder stop before the recording executor is shut down; shutdown still
            // runs tasks already queued.
            stop_record_video();

            video_record_executorService.shutdown();
            video_record_executorService = null;
        }

        // The control socket is released in both branches, right away.
        if (control_udpManager != null) {
            control_udpManager.destroy();
            control_udpManager = null;
        }
    }

    /**
     * Modal notice whose only button just dismisses it.
     */
    private void showLowBatteryAlert(){

        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.Low_battery_alert))
                .setMessage(getString(R.string.Your_devices_battery_is_almost_depleted_Please_charge_it_promptly))
                .setPositiveButton(getString(R.string.confirm), (dialog, which) -> {

                })
                .setCancelable(true) // 可选项，是否允许点击对话框外部或者返回键取消对话框
                .show();
    }

    /**
     * Sends the device-info request and also acts as the control link watchdog, recreating the
     * socket when replies stop.
     */
    private void get_device_info(){

        // Tag and two command bytes; the remaining thirteen bytes stay zero.
        byte[] data = new byte[16]; // 创建一个大小为16的字节数组
        // 赋值
        data[0] = (byte) 0x66; // Tag
        data[1] = 0x00; // cmd1
        data[2] = 0x01; // cmd2
        if(control_udpManager == null){
            RXHLog.logCustomMessage("control_udpManager ==  null");
            return;
        }

        // The first call with a control socket starts the watchdog clock.
        if (get_device_info_last_time == 0){
            get_device_info_last_time = System.currentTimeMillis();
        }

        // Example: a reply at 10 000 ms and ticks each second send at 11 000, 12 000 and 13 000
        // (13 000 − 10 000 = 3000 is not over 3000); the tick at 14 000 recreates the socket
        // instead of sending.
        if (get_device_info_last_time != 0 && System.currentTimeMillis() - get_device_info_last_time > 3000) {

            //超时,重新连接
            re_init_device_control_UdpManager(100);

            // Resetting the clock makes the next watchdog re-init at least three seconds later if
            // replies still do not come.
            get_device_info_last_time = System.currentTimeMillis();

            return;

        }
        // 发送数据
        control_udpManager.sendBytes(data, new UdpManager.Send_Data_Callback() {
            @Override
            public void send_data_success(byte[] data) {

            }

            @Override
            public void send_data_fail(Exception e) {
                RXHLog.logCustomMessage("发送数据失败:" + e.getMessage());
            }
        });
    }

    // 控制灯光的方法
    private void control_light(boolean lightOn) {
        // 创建一个字节数组用于存储要发送的数据
        byte[] data = new byte[16]; // 16个字节的命令包
        data[0] = (byte) 0x66;
        data[1] = 0x00;
        data[2] = 0x05;
        if (lightOn) {
            data[3] = 0x01; // 打开灯光
        } else {
            data[3] = 0x00; // 关闭灯光
        }

        // 发送数据
        if(control_udpManager == null){
            return;
        }

        control_udpManager.sendBytes(data, new UdpManager.Send_Data_Callback() {
            @Override
            public void send_data_success(byte[] data) {
                RXHLog.logCustomMessage("发送数据成功");
            }

            @Override
            public void send_data_fail(Exception e) {
                RXHLog.logCustomMessage("发送数据失败:" + e.getMessage());
            }
        });
    }

    /**
     * Creates the control socket and handles its replies: device info updates the light and
     * battery icons and the low-battery alert, and a light-control reply reverts the icon on
     * failure.
     */
    private void init_control_UdpManager(){



        RXHLog.logCustomMessage("初始化 init_control_UdpManager");

        // Same as for the video manager: the one made by an earlier queued re-init is let go.
        if (control_udpManager != null) {
            // A second queued re-init would otherwise leave the earlier new socket still bound to
            // the port.
            control_udpManager.destroy();
        }
        // Local and remote port are both 20128.
        control_udpManager = new UdpManager("192.168.1.1",20128,20128,1000);
        control_udpManager.initialize(new UdpCallback() {
            @Override
            public void onConnected() {
                RXHLog.logCustomMessage("control_udpManager已连接至设备");

                // Asks for device info at once, without waiting for the next tick.
                get_device_info();
            }

            @Override
            public void onDisconnected() {
                RXHLog.logCustomMessage("control_udpManager已断开连接");
            }

            @Override
            public void onDataReceived(String message, byte[] rawData) {
                //正常数据格式应该是16个字节byte,它的第一个字节应该是0x66
                 // 检查数据有效性
                if (rawData == null || rawData.length < 10) {
                    return;
                }                
                // 检查第一个字节是否为0x66
                if (rawData[0] == 0x66) {
                    // 获取数据的第二个和第三个字节
                    byte secondByte = rawData[1];
                    byte thirdByte = rawData[2];
                    
                    // 验证是否为预期的数据类型 (0x00, 0x01) - 设备信息
                    if (secondByte == 0x00 && thirdByte == 0x01) {
                        // 提取设备信息
                        // 电池电量 (第6个字节)
                        byte batteryLevel = rawData[5];
                        // 充电状态 (第7个字节)
                        byte chargingState = rawData[6];
                        // 灯光状态 (第10个字节)
                        byte lightState = rawData[9];
                        
                        // Any info reply refreshes the watchdog clock in get_device_info.
                        get_device_info_last_time = System.currentTimeMillis();
                        
                        // 更新UI显示
                        is_light_on = lightState > 0;
                        if (is_light_on){
                            // 打开灯光
                            light_imageview.setImageResource(R.mipmap.light_icon_select);
                        }else{
                            // 关闭灯光
                            light_imageview.setImageResource(R.mipmap.light_icon_unselect);
                        }

                        // 根据电池电量更新显示
                        if (chargingState == 1) {
                            // 正在充电状态
                            battery_imageview.setImageResource(R.mipmap.battery_level_charge);
                        } else {
                            // 电量分级
                            if (batteryLevel > 75) {
                                battery_imageview.setImageResource(R.mipmap.battery_level_100);
                            } else if (batteryLevel > 50) {
                                battery_imageview.setImageResource(R.mipmap.battery_level_75);
                            } else if (batteryLevel > 25) {
                                battery_imageview.setImageResource(R.mipmap.battery_level_50);
                            } else {
                                battery_imageview.setImageResource(R.mipmap.battery_level_25);
                            }

                            // The last stored level picks the next threshold (20, 15, 10, 5, 0),
                            // and the alert fires once when the new level reaches it. Example:
                            // stored 30 and new 18 alerts; then 18 again is checked against 15 and
                            // stays silent; 14 alerts.
                            if (low_battery_alert_value > 20){

                                if (batteryLevel <= 20){
                                    low_battery_alert_value = batteryLevel;
                                    showLowBatteryAlert();
                                }

                            } else if (low_battery_alert_value > 15) {
                                if (batteryLevel <= 15){
                                    low_battery_alert_value = batteryLevel;
                                    showLowBatteryAlert();
                                }
                            } else if (low_battery_alert_value > 10) {
                                if (batteryLevel <= 10){
                                    low_battery_alert_value = batteryLevel;
                                    showLowBatteryAlert();
                                }

                            } else if (low_battery_alert_value > 5) {
                                if (batteryLevel <= 5){
                                    low_battery_alert_value = batteryLevel;
                                    showLowBatteryAlert();
                                }
                            }else if (low_battery_alert_value > 0) {
                                if (batteryLevel <= 0){
                                    low_battery_alert_value = batteryLevel;
                                    showLowBatteryAlert();
                                }
                            }

                        }
                        
                        // 记录设备信息
                        low_battery_alert_value = batteryLevel;
                    } else if (secondByte == 0x00 && thirdByte == 0x05) {
                        //第四个字节是0x01说明控制成功
                        if (rawData[3] == 0x01){
                            RXHLog.logCustomMessage("控制成功");
                        }else{
                            // 恢复图标
                            is_light_on = !is_light_on;
                            if (is_light_on){
                                // 打开灯光
                                light_imageview.setImageResource(R.mipmap.light_icon_select);
                            }else {
                                // 关闭灯光
                                light_imageview.setImageResource(R.mipmap.light_icon_unselect);
                            }
                        }
                    }
                }
            }

            @Override
            public void onError(String message) {

                // Control poll timeouts are ignored here; silence is handled by the watchdog in
                // get_device_info.
                if (message.contains("数据接收失败: Poll timed out")){
                    return;
                }else if (message.contains("bind failed: EADDRINUSE (Address already in use)")) {
                    // 重新初始化连接
                    RXHLog.logCustomMessage("onError:" + message);
                    // Port in use: recreate after 3 ms, which stays as given since only 0 is
                    // replaced by 1000.
                    re_init_device_control_UdpManager(3);

                    return;
                }
                RXHLog.logCustomMessage("onError:" + message);

            }

            @Override
            public void onSendSuccess(String message) {

            }
        });
        
    }

    // 初始化UDP连接
    private void init_video_UdpManager() {

        RXHLog.logCustomMessage("初始化UdpManager");

        // 获取WifiManager实例
        Context context = this.getApplicationContext();
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        // 检查Wi-Fi状态
        if (!wifiManager.isWifiEnabled()) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){// 安卓 10 及以上
                RXHLog.logCustomMessage("Wi-Fi 未开启,不进行连接");
                return;
            }else{
                // 开启Wi-Fi
                if (!wifiManager.setWifiEnabled(true)) {
                    RXHLog.logCustomMessage("Wi-Fi 未开启,不进行连接");
                    return;
                }
            }
        }

        // A second re-init queued before this one ran would otherwise leave the first new manager
        // bound to the port.
        if (video_udpManager != null) {
            // Destroys any manager a previously queued re-init created, so two re-inits in a row
            // do not leave two sockets on the port.
            video_udpManager.destroy();
        }
        // 初始化UDP管理器，设置接收和发送端口为20132
        video_udpManager = new UdpManager("192.168.1.1", 20132, 20132,50);
        video_udpManager.initialize(new UdpCallback() {
            @Override
            public void onConnected() {
                RXHLog.logCustomMessage("video_udpManager已连接至设备");

                //发送打开视频命令
                send_open_video_data();

                is_connected = true;
            }

            @Override
            public void onDisconnected() {

                is_connected = false;
            }

            @Override
            public void onDataReceived(String message, byte[] rawData) {
                // 接收到数据就已连接
                Poll_timed_out_count = 0;
                is_connected = true;

                lock.lock();
                // Null means teardown has shut down the executor, so the packet is dropped.
                if(executorService == null){

                    lock.unlock();

                    return;
                }

                // 将数据解析成DeviceJpegPackageDataModel对象
                // The lock is held until the task is queued, so teardown cannot shut down or null
                // executorService in between.
                executorService.submit(new Runnable() {
                    @Override
                    public void run() {

                        // Parsing and assembly run on the single parse thread, so the shared frame
                        // fields are used by one thread at a time here.
                        DeviceJpegPackageDataModel deviceJpegPackageDataModel = new DeviceJpegPackageDataModel(rawData);

                        // 添加到帧率计算工具
                        frame_rate_tool.add_new_frame_index(deviceJpegPackageDataModel.frame_index);


                        // Packet index 0 opens a new frame: the current one, complete or not,
                        // moves to last_deviceJpegDataModel and is not used further.
                        if (deviceJpegPackageDataModel.package_index == 0){

                            // Still null at the first two frame starts, because at the first one
                            // it takes the still-null current model; the scale reset is posted to
                            // the UI thread each time.
                            if (last_deviceJpegDataModel == null){
                                // 第一帧,自适应大小
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        set_textureview_scale(1.0f);
                                    }
                                });
                            }

                            // 首个数据包,保存上一帧并开始新的一帧
                            last_deviceJpegDataModel = deviceJpegDataModel;
                            deviceJpegDataModel = new DeviceJpegDataModel();
                            deviceJpegDataModel.header = deviceJpegPackageDataModel.header;
                            deviceJpegDataModel.package_count = deviceJpegPackageDataModel.package_count;

                            deviceJpegDataModel.frame_index = deviceJpegPackageDataModel.frame_index;

                            deviceJpegDataModel.image_direction = deviceJpegPackageDataModel.image_direction_value;

                            deviceJpegDataModel.jpegPackageDataModels = new ArrayList<>();
                            deviceJpegDataModel.jpegPackageDataModels.add(deviceJpegPackageDataModel);

                        }else if(deviceJpegPackageDataModel.package_index == deviceJpegPackageDataModel.package_count - 1){
                            if (last_deviceJpegDataModel == null){
                                return;
                            }
                            deviceJpegDataModel.jpegPackageDataModels.add(deviceJpegPackageDataModel);
                            
                            // 计算总长度
                            if (deviceJpegDataModel.package_count == deviceJpegDataModel.jpegPackageDataModels.size()) {
                                
                                // Each packet's offset and length must lie inside its own buffer,
                                // and the running total must not pass Integer.MAX_VALUE. Example:
                                // a 1500-byte buffer at offset 40 allows lengths up to 1460.
                                int totalLength = 0;
                                for (int i = 0; i < deviceJpegDataModel.jpegPackageDataModels.size(); i++) {
                                    DeviceJpegPackageDataModel dataModel = deviceJpegDataModel.jpegPackageDataModels.get(i);

                                    // 检验偏移和长度是否在数据包范围内
                                    if (dataModel.image_upd_data == null
                                            || dataModel.image_data_offset < 0
                                            || dataModel.image_data_length < 0
                                            || dataModel.image_data_offset > dataModel.image_upd_data.length
                                            || dataModel.image_data_length > dataModel.image_upd_data.length - dataModel.image_data_offset
                                            || totalLength > Integer.MAX_VALUE - dataModel.image_data_length) {
                                        RXHLog.logCustomMessage("数据处理失败:数据包长度错误");
                                        return;
                                    }

                                    totalLength += dataModel.image_data_length;

                                    // 如果不是最后一个包,则检验长度是否大于1460
                                    if (i != deviceJpegDataModel.jpegPackageDataModels.size() - 1) {
                                        if (dataModel.image_upd_data.length - dataModel.image_data_offset < 1460) {
                                            RXHLog.logCustomMessage("数据处理失败:数据包长度错误:" + dataModel.image_upd_data.length);
                                            return;
                                        }
                                    }
                                }
                                
                                // 创建最终的字节数组
                                byte[] finalBytes = new byte[totalLength];

                                // 按顺序拼接每个包的图片数据
                                int currentIndex = 0;
                                for (int i = 0; i < deviceJpegDataModel.jpegPackageDataModels.size(); i++) {
                                    DeviceJpegPackageDataModel dataModel = deviceJpegDataModel.jpegPackageDataModels.get(i);
                                    System.arraycopy(dataModel.image_upd_data, dataModel.image_data_offset, finalBytes, currentIndex, dataModel.image_data_length);
                                    currentIndex += dataModel.image_data_length;
                                }
                                
                                // A fresh array per frame, so a reader that took a reference under
                                // snapshot_lock never sees it change.
                                deviceJpegDataModel.video_jpeg_data = finalBytes;

                                // 显示JPEG帧
                                jpegglsurfaceview.displayJpegFrame(deviceJpegDataModel);

                                // The snapshot reference and the size fields are updated under the
                                // lock the photo and record handlers use.
                                snapshot_lock.lock();
                                // 用于拍摄照片
                                snapshot_deviceJpegDataModel = deviceJpegDataModel;

                                // Only the first frame that decodes sets video_width and
                                // video_height, which stay 480 × 480 until then and size any
                                // encoder created later.
                                if (!refresh_video_size) {
                                    Bitmap bitmap = BitmapFactory.decodeByteArray(snapshot_deviceJpegDataModel.video_jpeg_data, 0, snapshot_deviceJpegDataModel.video_jpeg_data.length);

                                    if (bitmap != null) {
                                        int newWidth = bitmap.getWidth();
                                        int newHeight = bitmap.getHeight();
                                        video_width = newWidth;
                                        video_height = newHeight;
                                        bitmap.recycle();
                                        RXHLog.logCustomMessage("视频分辨率:" + newWidth + "x" + newHeight);

                                        refresh_video_size = true;
                                    }
                                }
                                snapshot_lock.unlock();


                                // 录像
                                if (video_record_executorService != null){
                                    // 拿到JPEG数据
                                    byte[] jpegData = deviceJpegDataModel.video_jpeg_data;
                                    // 拿到帧索引
                                    int frameIndex = deviceJpegDataModel.frame_index;
                                    // 拿到图片方向
                                    double imageDirection = deviceJpegDataModel.image_direction;

                                    video_record_executorService.submit(new Runnable() {
                                        @Override
                                        public void run() {
                                            // 录像
                                            record_video_data_and_frame_index(jpegData,frameIndex,imageDirection);

                                        }
                                    });

                                }
                            }
                        }else{
                            if (last_deviceJpegDataModel == null){
                                return;
                            }

                            deviceJpegDataModel.jpegPackageDataModels.add(deviceJpegPackageDataModel);
                        }


                    }
                });

                // Released only after submit, so teardown cannot shut down or null the executor in
                // between.
                lock.unlock();



            }

            // Picks a recovery by error text: re-init on lost network, resend or re-init on poll
            // timeouts, delayed re-init when the port is in use.
            @Override
            public void onError(String message) {
                // 显示错误消息
                RXHLog.logCustomMessage("发出错误: " + message);

                if (message != null){
                    // Delay 0 becomes 1000 ms inside re_init_video_UdpManager when a manager
                    // exists.
                    if (message.contains("Network is unreachable") || message.contains("UDP未连接，无法发送数据")) {
                        // 重新初始化连接
                        re_init_video_UdpManager(0);
                    }else if (message.contains("数据接收失败: Poll timed out")){

                        // Timeouts one to five resend the open command; the sixth brings the count
                        // to 6, over 5, so the socket is recreated and the count reset.
                        Poll_timed_out_count += 1;

                        if (Poll_timed_out_count > 5){

                            re_init_video_UdpManager(0);
                            Poll_timed_out_count = 0;

                        }else {
                            send_open_video_data();
                        }

                    }else if (message.contains("bind failed: EADDRINUSE (Address already in use)")) {
                        // 重新初始化连接
                        re_init_video_UdpManager(2000);
                    }
                }
            }

            @Override
            public void onSendSuccess(String message) {

            }
        });

    }



    /**
     * 录制视频帧数据,丢失的帧用当前帧补齐
     * @param jpegData JPEG格式的图片数据
     * @param frameIndex 当前帧索引
     * @param imageDirection 图片方向
     */
    private void record_video_data_and_frame_index(byte[] jpegData,int frameIndex,double imageDirection) {

        // Null while not recording, and after a start failure or a finished stop.
        if (videoEncoder == null){
            return;
        }

        if (last_record_frame_index == frameIndex){
            return;
        }

        // Wraps 255 to 0. Example: counter 255 and incoming 1 become 0, then 1, so two frames are
        // encoded.
        last_record_frame_index += 1;
        if (last_record_frame_index == 256){
            last_record_frame_index = 0;
        }

        if (last_record_frame_index < frameIndex) {

            // 发生丢失数据
            RXHLog.logCustomMessage("数据丢失:" + frameIndex + "->" + last_record_frame_index);

            // 递归补齐丢失的帧
            record_video_data_and_frame_index(jpegData, frameIndex, imageDirection);

        }

        // 转换数据格式
        record_video_data(jpegData,imageDirection);


    }


    /**
     * 录制视频数据
     * @param jpegData JPEG格式的图片数据
     * @param imageDirection 图片方向
     */
    private void record_video_data(byte[] jpegData,double imageDirection) {



        // 旋转/镜像处理
        Bitmap bitmap = rotateBitmapIfNeeded(BitmapFactory.decodeByteArray(jpegData, 0, jpegData.length),imageDirection,!is_right_ear);

        // 圆形处理，类似于截取图
        Bitmap circularJpeg = circleMask(bitmap,0);

        videoEncoder.encodeFrame_bitmap(circularJpeg);

        if (circularJpeg != null && !circularJpeg.isRecycled()) {

            circularJpeg.recycle();
            circularJpeg = null;
        }

        if (bitmap != null && !bitmap.isRecycled()) {

            bitmap.recycle();
            bitmap = null;
        }

    }

    /**
     * Bitmap 转 NV12 编码
     * @param bitmap 输入的Bitmap
     * @return NV12格式的字节数组
     */
    public static byte[] bitmapToNV12(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int frameSize = width * height;

        int[] argb = new int[frameSize];
        bitmap.getPixels(argb, 0, width, 0, 0, width, height);

        // NV12 数据大小 = 1.5 * width * height
        byte[] nv12 = new byte[frameSize * 3 / 2];
        int yIndex = 0; // Y 平面的索引
        int uvIndex = frameSize; // UV 平面的索引

        int index = 0;
        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                int rgb = argb[index];
                double r = (rgb >> 16) & 0xFF;
                double g = (rgb >> 8) & 0xFF;
                double b = rgb & 0xFF;

                // U and V use the BT.601 colour-difference weights offset by 128; each value is
                // clamped to 0..255 before it is stored.
                int u = (int) (-0.169 * r - 0.331 * g + 0.5 * b + 128);
                int v = (int) (0.5 * r - 0.419 * g - 0.081 * b + 128);

                // Y 平面：亮度信息
                int y = (int) (0.299 * r + 0.587 * g + 0.114 * b);
                nv12[yIndex++] = (byte) Math.max(0, Math.min(255, y));

                // UV 平面：色度信息 (仅每 2x2 像素写入一次)
                if (j % 2 == 0 && i % 2 == 0) {
                    // UV 平面数据存储顺序为 U, V
                    nv12[uvIndex++] = (byte) Math.max(0, Math.min(255, u)); // U 分量
                    nv12[uvIndex++] = (byte) Math.max(0, Math.min(255, v)); // V 分量
                }

                index++;
            }
        }

        return nv12;
    }

    // 重新初始化UDP连接
    private void re_init_video_UdpManager(int time_interval) {

        RXHLog.logCustomMessage("重新初始化连接udp");

        if (video_udpManager!=null){

            video_udpManager.destroy();

            if (time_interval == 0){
                time_interval = 1000;
            }
        }

        // 延迟后重新初始化
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {

                // 重新初始化
                lock.lock();
                if(executorService == null){
                    lock.unlock();
                    return;
                }
                lock.unlock();

                // init destroys whatever manager exists at that moment, so overlapping re-inits
                // end with one socket.
                init_video_UdpManager();

            }
        }, time_interval);


    }

    // 重新初始化UDP连接
    private void re_init_device_control_UdpManager(int time_interval) {


        RXHLog.logCustomMessage("重新初始化连接控制udp");

        if (control_udpManager!=null){

            control_udpManager.destroy();

            if (time_interval == 0){
                time_interval = 1000;
            }

            RXHLog.logCustomMessage("重新初始化控制udp:destroy 上一个对象");
        }

        // 延迟后重新初始化
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // 重新初始化
                if(executorService == null){
                    return;
                }

                init_control_UdpManager();

            }
        }, time_interval);

    }

    /**
     * 对 Bitmap 进行圆形遮罩处理，圆形以外的像素填充为黑色。
     *
     * @param bitmap 输入的原始 Bitmap，处理后会被回收。
     * @param radius 圆形半径，小于等于0时取宽高一半中的较小值。
     * @return 处理后的 Bitmap。如果输入 Bitmap 为空或已被回收，则返回 null。
     */
    public static Bitmap circleMask(Bitmap bitmap,int radius) {
        if (bitmap == null || bitmap.isRecycled()) {
            return null;
        }

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int centerX = width / 2;
        int centerY = height / 2;

        // The smaller half-side keeps the circle inside a non-square bitmap, e.g. 640 × 480 gives
        // radius 240.
        if (radius <= 0) {
            radius = Math.min(centerX, centerY);
        }
        int radiusSquared = radius * radius;

        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        // 圆形以外的像素设为黑色
        for (int y = 0; y < height; y++) {
            int dy = y - centerY;
            for (int x = 0; x < width; x++) {
                int dx = x - centerX;
                if (dx * dx + dy * dy > radiusSquared) {
                    pixels[y * width + x] = Color.BLACK;
                }
            }
        }

        // 创建输出 Bitmap
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        output.setPixels(pixels, 0, width, 0, 0, width, height);

        // 释放原始 Bitmap
        bitmap.recycle();

        return output;
    }



    /**
     * 根据设备方向信息旋转图片
     *
     * @param bitmap           原始 Bitmap
     * @param imageDirection   图片方向（度数）
     * @param need_mirror      是否需要水平镜像
     * @return                 处理后的 Bitmap
     */
    private Bitmap rotateBitmapIfNeeded(Bitmap bitmap, double imageDirection, boolean need_mirror) {
        if (bitmap == null) {
            return null;
        }

        // 如果是默认方向且不需要镜像，直接返回原图
        if (imageDirection == 0 && !need_mirror) {
            RXHLog.logCustomMessage("无旋转");
            return bitmap;
        }

        try {

            // 创建变换矩阵
            Matrix matrix = new Matrix();

            // 应用旋转
            matrix.postRotate((float) imageDirection);

            // 应用水平镜像
            if (need_mirror) {
                matrix.postScale(-1f, 1f);
            }

            // 旋转后图片可能变大，需要重新计算 Bitmap 大小
            Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0,
                    bitmap.getWidth(), bitmap.getHeight(), matrix, true);


            // 创建目标 Bitmap，保证长宽比是原宽高
            int targetWidth = bitmap.getWidth();
            int targetHeight = bitmap.getHeight();
            int x = (rotated.getWidth() - targetWidth) / 2;
            int y = (rotated.getHeight() - targetHeight) / 2;

            // 确保坐标不出界
            x = Math.max(0, x);
            y = Math.max(0, y);

            // 截取有效区域并创建新 Bitmap
            Bitmap result = Bitmap.createBitmap(rotated, x, y, targetWidth, targetHeight);

            // Only the intermediate is recycled; the input bitmap is left to the caller.
            rotated.recycle();

            return result;

        } catch (Exception e) {
            RXHLog.logCustomMessage("图片旋转失败:" + e.getMessage());
            // 出错时返回原图
            return bitmap;
        }
    }

    // 发送打开视频命令
    private void send_open_video_data(){

        // 创建一个字节数组用于存储要发送的数据
        byte[] data = new byte[2]; // 2个字节的命令包
        data[0] = (byte) 0x23;
        data[1] = (byte) 0x36;

        // 发送数据
        if(video_udpManager == null){
            return;
        }
        video_udpManager.sendBytes(data, new UdpManager.Send_Data_Callback() {
            @Override
            public void send_data_success(byte[] data) {
                RXHLog.logCustomMessage("发送视频播放成功: " + data.length + "字节");
            }

            @Override
            public void send_data_fail(Exception e) {
                RXHLog.logCustomMessage("发送视频播放失败: " + e.getMessage());
            }
        });


        is_video_playing = true;
    }

    // 发送关闭视频命令
    private void send_close_video_data(){


        // Returns when no open command was sent or the socket is already gone.
        if(!is_video_playing || video_udpManager == null){

            return;

        }

        RXHLog.logCustomMessage("发送视频关闭命令");

        // Cleared before sending, so a second call returns early.
        is_video_playing = false;

        // 创建一个字节数组用于存储要发送的数据
        byte[] data = new byte[2]; // 2个字节的命令包
        data[0] = (byte) 0x23;
        data[1] = (byte) 0x37;

        // 发送数据
        video_udpManager.sendBytes(data, new UdpManager.Send_Data_Callback() {
            @Override
            public void send_data_success(byte[] data) {
                RXHLog.logCustomMessage("视频关闭成功: " + data.length + "字节");

                if (video_udpManager!=null){

                    video_udpManager.destroy();
                    video_udpManager = null;


                }

                lock.lock();
                executorService.shutdown();
                executorService = null;
                lock.unlock();

                // Must come before the shutdown so its stop task is accepted; tasks already queued
                // still run.
                stop_record_video();

                video_record_executorService.shutdown();
                video_record_executorService = null;

            }

            @Override
            public void send_data_fail(Exception e) {
                RXHLog.logCustomMessage("数据发送失败: " + e.getMessage());
                if (video_udpManager!=null){

                    video_udpManager.destroy();
                    video_udpManager = null;
                    
                }

                lock.lock();
                executorService.shutdown();
                executorService = null;
                lock.unlock();

                stop_record_video();
                video_record_executorService.shutdown();
                video_record_executorService = null;
            }
        });
    }

    // 设置TextureView缩放比例
    private void set_textureview_scale(float scale) {

        jpegglsurfaceview.setScale(scale);

        this.scale = scale;
    }

    /**
     * Wires the lens buttons, back, photo, lock, light, ear, rotate, library and record buttons.
     */
    private void initListener() {

        // The wide-angle button: whichever of the two button styles is in use, it is highlighted
        // and the focus button cleared, and the view scale goes back to 1.0.
        video_show_type_1_layout.setOnClickListener(v -> {

            String text = getString(R.string.Wide_angle);

            // The four-character layouts are used only when the label is one of the two Chinese
            // wide-angle strings.
            if (text.equals("广视镜头") || text.equals("廣視鏡頭")){

                type_2_index_1_textview.setTextColor(Color.parseColor("#FFFFFF"));
                type_2_index_2_textview.setTextColor(Color.parseColor("#FFFFFF"));
                type_2_index_3_textview.setTextColor(Color.parseColor("#FFFFFF"));
                type_2_index_4_textview.setTextColor(Color.parseColor("#FFFFFF"));
                video_show_type_2_layout.setBackground(null);

                type_1_index_1_textview.setTextColor(Color.parseColor("#000000"));
                type_1_index_2_textview.setTextColor(Color.parseColor("#000000"));
                type_1_index_3_textview.setTextColor(Color.parseColor("#000000"));
                type_1_index_4_textview.setTextColor(Color.parseColor("#000000"));
                video_show_type_1_layout.setBackgroundResource(R.mipmap.yellow_4_corner_background);

            }else{

                video_show_type_2_textview.setTextColor(Color.parseColor("#FFFFFF"));
                video_show_type_2_textview.setBackground(null);

                video_show_type_1_textview.setTextColor(Color.parseColor("#000000"));
                video_show_type_1_textview.setBackgroundResource(R.mipmap.yellow_4_corner_background);

            }

            // 设置TextureView缩放比例
            set_textureview_scale(1.0f);


        });
        // Same handler as the wide-angle layout, for the text-view style.
        video_show_type_1_textview.setOnClickListener(v -> {


            String text = getString(R.string.Wide_angle);

            if (text.equals("广视镜头") || text.equals("廣視鏡頭")){

                type_2_index_1_textview.setTextColor(Color.parseColor("#FFFFFF"));
                type_2_index_2_textview.setTextColor(Color.parseColor("#FFFFFF"));
                type_2_index_3_textview.setTextColor(Color.parseColor("#FFFFFF"));
                type_2_index_4_textview.setTextColor(Color.parseColor("#FFFFFF"));
                video_show_type_2_layout.setBackground(null);

                type_1_index_1_textview.setTextColor(Color.parseColor("#000000"));
                type_1_index_2_textview.setTextColor(Color.parseColor("#000000"));
                type_1_index_3_textview.setTextColor(Color.parseColor("#000000"));
                type_1_index_4_textview.setTextColor(Color.parseColor("#000000"));
                video_show_type_1_layout.setBackgroundResource(R.mipmap.yellow_4_corner_background);

            }else{

                video_show_type_2_textview.setTextColor(Color.parseColor("#FFFFFF"));
                video_show_type_2_textview.setBackground(null);

                video_show_type_1_textview.setTextColor(Color.parseColor("#000000"));
                video_show_type_1_textview.setBackgroundResource(R.mipmap.yellow_4_corner_background);

            }

            // 设置TextureView缩放比例
            set_textureview_scale(1.0f);
        });

        // 添加约束布局点击事件
        video_show_type_2_layout.setOnClickListener(v -> {


            // Focus button: highlights itself, clears the wide-angle button and sets the view
            // scale to 1.4.
            String text = getString(R.string.Wide_angle);

            if (text.equals("广视镜头") || text.equals("廣視鏡頭")){

                type_1_index_1_textview.setTextColor(Color.parseColor("#FFFFFF"));
                type_1_index_2_textview.setTextColor(Color.parseColor("#FFFFFF"));
                type_1_index_3_textview.setTextColor(Color.parseColor("#FFFFFF"));
                type_1_index_4_textview.setTextColor(Color.parseColor("#FFFFFF"));
                video_show_type_1_layout.setBackground(null);

                type_2_index_1_textview.setTextColor(Color.parseColor("#000000"));
                type_2_index_2_textview.setTextColor(Color.parseColor("#000000"));
                type_2_index_3_textview.setTextColor(Color.parseColor("#000000"));
                type_2_index_4_textview.setTextColor(Color.parseColor("#000000"));
                video_show_type_2_layout.setBackgroundResource(R.mipmap.yellow_4_corner_background);

            }else{

                video_show_type_1_textview.setTextColor(Color.parseColor("#FFFFFF"));
                video_show_type_1_textview.setBackground(null);

                video_show_type_2_textview.setTextColor(Color.parseColor("#000000"));
                video_show_type_2_textview.setBackgroundResource(R.mipmap.yellow_4_corner_background);

            }

            // 设置TextureView缩放比例
            set_textureview_scale(1.4f);

        });
        // Same handler as the focus layout, for the text-view style.
        video_show_type_2_textview.setOnClickListener(v -> {



            String text = getString(R.string.Wide_angle);

            if (text.equals("广视镜头") || text.equals("廣視鏡頭")){

                type_1_index_1_textview.setTextColor(Color.parseColor("#FFFFFF"));
                type_1_index_2_textview.setTextColor(Color.parseColor("#FFFFFF"));
                type_1_index_3_textview.setTextColor(Color.parseColor("#FFFFFF"));
                type_1_index_4_textview.setTextColor(Color.parseColor("#FFFFFF"));
                video_show_type_1_layout.setBackground(null);

                type_2_index_1_textview.setTextColor(Color.parseColor("#000000"));
                type_2_index_2_textview.setTextColor(Color.parseColor("#000000"));
                type_2_index_3_textview.setTextColor(Color.parseColor("#000000"));
                type_2_index_4_textview.setTextColor(Color.parseColor("#000000"));
                video_show_type_2_layout.setBackgroundResource(R.mipmap.yellow_4_corner_background);

            }else{

                video_show_type_1_textview.setTextColor(Color.parseColor("#FFFFFF"));
                video_show_type_1_textview.setBackground(null);

                video_show_type_2_textview.setTextColor(Color.parseColor("#000000"));
                video_show_type_2_textview.setBackgroundResource(R.mipmap.yellow_4_corner_background);

            }

            // 设置TextureView缩放比例
            set_textureview_scale(1.4f);


        });

        // Finishing leads to onDestroy, which does all socket and executor teardown.
        back_imageview.setOnClickListener(v -> {
            // 返回按钮点击事件

            finish();

        });
        // The frame reference and direction are read under the lock; the slow image work runs
        // after it is released so the parse thread is not held up.
        take_photo_imageview.setOnClickListener(v -> {

            snapshot_lock.lock();

            if (snapshot_deviceJpegDataModel == null){
                RXHLog.logCustomMessage("没有图片数据");

                snapshot_lock.unlock();

                return;
            }

            byte[] video_jpeg_data = snapshot_deviceJpegDataModel.video_jpeg_data;
            double image_direction = snapshot_deviceJpegDataModel.image_direction;

            snapshot_lock.unlock();

            // Uses the current scale and ear setting, so the photo matches the shown crop and
            // mirroring.
            Bitmap circularBitmap = RXHJpegDataTool.createCircularJpeg(video_jpeg_data,image_direction,scale,is_right_ear);

            if (circularBitmap == null){

                RXHLog.logCustomMessage("图片处理失败");

                return;

            }


            ImageSaveUtil imageSaveUtil = new ImageSaveUtil(this);

            // When the permission check returns false, the bitmap is passed to saveImage and
            // handlePermissionResult before it is recycled.
            if (!imageSaveUtil.checkAndRequestPermissions(this)){
                RXHLog.logCustomMessage("权限未授予");
                imageSaveUtil.saveImage(this,circularBitmap);

                imageSaveUtil.handlePermissionResult(0,null,circularBitmap);
                if (circularBitmap != null && !circularBitmap.isRecycled()) {
                    circularBitmap.recycle();
                    circularBitmap = null;
                }
                return;
            }

            // The bitmap is recycled right after this call.
            imageSaveUtil.saveImageToGallery(circularBitmap);

            if (circularBitmap != null && !circularBitmap.isRecycled()) {
                circularBitmap.recycle();
                circularBitmap = null;
            }

        });

        // Locking hides the back button, bottom controls and label text views; unlocking shows
        // them again.
        lock_imageview.setOnClickListener(v -> {
            is_locked = !is_locked;
            if (is_locked){
                // 设置图标

                lock_imageview.setImageResource(R.mipmap.luck_icon);
                //设置其他控件隐藏
                back_imageview.setVisibility(View.INVISIBLE);
                bottom_lineview.setVisibility(View.INVISIBLE);
                bottom_control_layout.setVisibility(View.INVISIBLE);

                video_show_type_1_textview.setVisibility(View.INVISIBLE);
                video_show_type_2_textview.setVisibility(View.INVISIBLE);

            }else{
                //恢复图标

                lock_imageview.setImageResource(R.mipmap.unluck_icon);
                //恢复其他控件显示
                back_imageview.setVisibility(View.VISIBLE);
                bottom_lineview.setVisibility(View.VISIBLE);
                bottom_control_layout.setVisibility(View.VISIBLE);

                video_show_type_1_textview.setVisibility(View.VISIBLE);
                video_show_type_2_textview.setVisibility(View.VISIBLE);

            }

        });

        // The icon flips at once; a failed control reply flips it back, and the next info reply
        // sets it to the device's state.
        light_imageview.setOnClickListener(v -> {

            is_light_on = !is_light_on;
            if (is_light_on){
                // 设置图标
                light_imageview.setImageResource(R.mipmap.light_icon_select);
                // 发送控制灯的指令
                control_light(true);
            }else{
                //恢复图标
                light_imageview.setImageResource(R.mipmap.light_icon_unselect);
                // 发送控制灯的指令
                control_light(false);
            }

        });

        // Left ear mirrors the live view; photos and recordings read is_right_ear when they are
        // made.
        right_ear_imageview.setOnClickListener(v -> {
            is_right_ear = !is_right_ear;
            if (is_right_ear){
                //恢复图标
                right_ear_imageview.setScaleX(1.0f);
                // 恢复镜像
                jpegglsurfaceview.setNeed_Mirror(false);
            }else{
                // 设置图标
                right_ear_imageview.setScaleX(-1.0f);
                // 进行镜像
                jpegglsurfaceview.setNeed_Mirror(true);
            }
        });

        // Landscape turns the listed views to 90° and portrait back to 0° over 300 ms, starting
        // from each view's current rotation so a tap mid-animation does not jump.
        rotato_imageview.setOnClickListener(v -> {
            // 横向预览切换
            is_landscape = !is_landscape;

            if (is_landscape){

                // 需要旋转的视图列表
                View[] viewsToAnimate = {
                        back_imageview, lock_imageview, light_imageview, battery_imageview,
                        take_photo_imageview, rotato_imageview, right_ear_imageview, record_video_imageview,
                        photo_libraty_imageview, type_1_index_1_textview, type_1_index_2_textview,
                        type_1_index_3_textview, type_1_index_4_textview, type_2_index_1_textview,
                        type_2_index_2_textview, type_2_index_3_textview, type_2_index_4_textview,
                        video_record_info_layout
                };

                // 创建一个 AnimatorSet 用于同时执行所有动画
                AnimatorSet animatorSet = new AnimatorSet();

                // 创建一个列表来保存所有的旋转动画
                ArrayList<Animator> rotateAnimators = new ArrayList<>();

                // 为每个视图创建旋转动画
                for (View view : viewsToAnimate) {
                    // 创建旋转动画，从当前角度旋转到90度
                    ObjectAnimator rotateAnimator = ObjectAnimator.ofFloat(view, "rotation", view.getRotation(), 90);

                    // 设置动画持续时间（300毫秒）
                    rotateAnimator.setDuration(300);

                    // 设置动画插值器以平滑过渡
                    rotateAnimator.setInterpolator(new LinearInterpolator());

                    // 将动画添加到列表中
                    rotateAnimators.add(rotateAnimator);
                }

                // 将所有动画添加到 AnimatorSet 并开始播放
                animatorSet.playTogether(rotateAnimators);
                animatorSet.start();

                String wide_angle_text = getString(R.string.Wide_angle);
                String focus_text = getString(R.string.Focus);
                // In landscape the four characters are placed in reverse, e.g. a label ABCD shows
                // D, C, B, A in index views 1 to 4, and portrait restores A to D.
                if (wide_angle_text.equals("广视镜头") || wide_angle_text.equals("廣視鏡頭")){

                    type_1_index_1_textview.setText(wide_angle_text.subSequence(3,4));
                    type_1_index_2_textview.setText(wide_angle_text.subSequence(2,3));
                    type_1_index_3_textview.setText(wide_angle_text.subSequence(1,2));
                    type_1_index_4_textview.setText(wide_angle_text.subSequence(0,1));

                    type_2_index_1_textview.setText(focus_text.subSequence(3,4));
                    type_2_index_2_textview.setText(focus_text.subSequence(2,3));
                    type_2_index_3_textview.setText(focus_text.subSequence(1,2));
                    type_2_index_4_textview.setText(focus_text.subSequence(0,1));

                }

                // Rotates the video inside the GL view to match the turned controls.
                jpegglsurfaceview.set_base_rotation(90.0f);

            }else{

                // 需要旋转的视图列表
                View[] viewsToAnimate = {
                        back_imageview, lock_imageview, light_imageview, battery_imageview,
                        take_photo_imageview, rotato_imageview, right_ear_imageview, record_video_imageview,
                        photo_libraty_imageview, type_1_index_1_textview, type_1_index_2_textview,
                        type_1_index_3_textview, type_1_index_4_textview, type_2_index_1_textview,
                        type_2_index_2_textview, type_2_index_3_textview, type_2_index_4_textview,
                        video_record_info_layout
                };

                // 创建一个 AnimatorSet 用于同时执行所有动画
                AnimatorSet animatorSet = new AnimatorSet();

                // 创建一个列表来保存所有的旋转动画
                ArrayList<Animator> rotateAnimators = new ArrayList<>();

                // 为每个视图创建旋转动画
                for (View view : viewsToAnimate) {
                    // 创建旋转动画，从当前角度旋转到0度
                    ObjectAnimator rotateAnimator = ObjectAnimator.ofFloat(view, "rotation", view.getRotation(), 0);

                    // 设置动画持续时间（300毫秒）
                    rotateAnimator.setDuration(300);

                    // 设置动画插值器以平滑过渡
                    rotateAnimator.setInterpolator(new LinearInterpolator());

                    // 将动画添加到列表中
                    rotateAnimators.add(rotateAnimator);
                }

                // 将所有动画添加到 AnimatorSet 并开始播放
                animatorSet.playTogether(rotateAnimators);
                animatorSet.start();

                String wide_angle_text = getString(R.string.Wide_angle);
                String focus_text = getString(R.string.Focus);
                if (wide_angle_text.equals("广视镜头") || wide_angle_text.equals("廣視鏡頭")){

                    type_1_index_1_textview.setText(wide_angle_text.subSequence(0,1));
                    type_1_index_2_textview.setText(wide_angle_text.subSequence(1,2));
                    type_1_index_3_textview.setText(wide_angle_text.subSequence(2,3));
                    type_1_index_4_textview.setText(wide_angle_text.subSequence(3,4));

                    type_2_index_1_textview.setText(focus_text.subSequence(0,1));
                    type_2_index_2_textview.setText(focus_text.subSequence(1,2));
                    type_2_index_3_textview.setText(focus_text.subSequence(2,3));
                    type_2_index_4_textview.setText(focus_text.subSequence(3,4));

                }

                jpegglsurfaceview.set_base_rotation(0f);

            }
        });

        // Opens the media library screen.
        photo_libraty_imageview.setOnClickListener(v -> {

            Intent intent = new Intent(this, MediaLibraryCenterActivity.class);
            startActivity(intent);

        });

        // While recording, back and lock are hidden and the library, ear, rotate and photo buttons
        // are greyed and disabled, so mirroring cannot change mid-recording.
        record_video_imageview.setOnClickListener(v -> {

            is_video_recording = !is_video_recording;

            if (is_video_recording){

                back_imageview.setVisibility(View.INVISIBLE);
                lock_imageview.setVisibility(View.INVISIBLE);
                set_gray_filter_and_disable(photo_libraty_imageview);
                set_gray_filter_and_disable(right_ear_imageview);
                set_gray_filter_and_disable(rotato_imageview);
                set_gray_filter_and_disable(take_photo_imageview);
                
                // 开始视频录制
                start_record_video();
            }else{
                
                back_imageview.setVisibility(View.VISIBLE);
                lock_imageview.setVisibility(View.VISIBLE);
                remove_gray_filter_and_enable(photo_libraty_imageview);
                remove_gray_filter_and_enable(right_ear_imageview);
                remove_gray_filter_and_enable(rotato_imageview);
                remove_gray_filter_and_enable(take_photo_imageview);
                
                // 停止视频录制
                stop_record_video();

            }

            RXHLog.logCustomMessage("录制状态:" + is_video_recording);

        });

    }

    /**
     * MULTIPLY with grey darkens the icon to show it is disabled.
     */
    private void set_gray_filter_and_disable(ImageView imageView){
        imageView.setEnabled(false);
        imageView.setClickable(false);
        imageView.setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
    }

    /**
     * Clears the filter set by set_gray_filter_and_disable.
     */
    private void remove_gray_filter_and_enable(ImageView imageView){
        imageView.setEnabled(true);
        imageView.setClickable(true);
        imageView.setColorFilter(null);
    }

    /**
     * Starts the timer, prepares the output file, saves a cover image from the newest snapshot,
     * builds the encoder for the first frame's size and frame rate, and starts it on the recording
     * executor ahead of the frames that follow.
     */
    private void start_record_video(){
        
        RXHLog.logCustomMessage("开始录制视频");
        
        // 重置录制时间显示
        video_record_time_textview.setText("00:00");
        // 开始计时
        startRecordingTimer();
        
        // 显示录制信息布局
        video_record_info_layout.setVisibility(View.VISIBLE);
        
        // 生成唯一的视频文件路径
        VideoSaveUtil.Output out = new VideoSaveUtil(this).prepareOutput();
        
        // No output means no encoder, so the timer started above is stopped here.
        if (out == null) {
            RXHLog.logCustomMessage("打开媒体文件失败");
            Toast.makeText(this, getString(R.string.Failed_to_create_recording_file), Toast.LENGTH_SHORT).show();
            // No encoder is made, so no later stop_record_video would end the timer.
            stopRecordingTimer();
            return;
        }
        // The same timestamp names the cover image, tying it to this video.
        String timestamp = out.timestamp;
        
        // 取第一帧图片作为视频封面
        snapshot_lock.lock();

        // Without any frame yet, the prepared output is closed and its entry deleted, leaving
        // nothing behind.
        if (snapshot_deviceJpegDataModel == null){
            RXHLog.logCustomMessage("没有图片数据");

            snapshot_lock.unlock();

            // The prepared output is given up: its descriptor closed and its empty entry removed.
            try {
                out.pfd.close();
            } catch (IOException e) {
                RXHLog.logCustomMessage("关闭文件失败:" + e.getMessage());
            }
            getContentResolver().delete(out.mediaUri, null, null);
            stopRecordingTimer();

            return;
        }

        byte[] video_jpeg_data = snapshot_deviceJpegDataModel.video_jpeg_data;
        double image_direction = snapshot_deviceJpegDataModel.image_direction;

        // Seeds the gap-filling counter with the frame being joined now, so recording does not
        // back-fill from 0.
        last_record_frame_index = deviceJpegDataModel.frame_index;

        snapshot_lock.unlock();

        // The cover image uses the same scale, direction and ear as photos.
        Bitmap circularBitmap = RXHJpegDataTool.createCircularJpeg(video_jpeg_data,image_direction,scale,is_right_ear);

        if (circularBitmap == null){

            RXHLog.logCustomMessage("图片处理失败");

        }else{

            // Saved in the app's external pictures folder under first_frame_image as
            // video_<timestamp>.jpg at JPEG quality 90.
            File externalDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            File imageDir = new File(externalDir, "first_frame_image");

            if (!imageDir.exists()) {
                imageDir.mkdirs();
            }

            File imageFile = new File(imageDir, "video_" + timestamp + ".jpg");

            RXHLog.logCustomMessage("保存图片" + imageFile.getAbsolutePath());
            FileOutputStream fileOutputStream = null;
            try {
                    fileOutputStream = new FileOutputStream(imageFile);
                    circularBitmap.compress(Bitmap.CompressFormat.JPEG, 90, fileOutputStream);
                    fileOutputStream.flush();
            } catch (FileNotFoundException e) {
                RXHLog.logCustomMessage("保存图片失败:" + e.getMessage());
            } catch (IOException e) {
                RXHLog.logCustomMessage("保存图片失败:" + e.getMessage());
            }finally {
                if (fileOutputStream != null) {
                    try {
                        fileOutputStream.close();
                    } catch (IOException e) {
                        RXHLog.logCustomMessage("保存图片失败:" + e.getMessage());
                    }
                }
                // The cover bitmap is recycled whether or not the write worked.
                if (circularBitmap != null && !circularBitmap.isRecycled()){
                    circularBitmap.recycle();
                    circularBitmap = null;
                }
            }

        }

        // On Android 10 and later, with a MediaStore output, the encoder writes through the file
        // descriptor; otherwise through the file path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && out.isMediaStore) {
            // 安卓 10 及以上用 fd
            videoEncoder = new CustomVideoEncoder(out.fileDescriptor, video_width, video_height, (int) frame_rate_tool.frame_rate);
        } else {
            // 否则用文件路径
            videoEncoder = new CustomVideoEncoder(out.filePath, video_width, video_height, (int) frame_rate_tool.frame_rate);
        }


        // 开始编码
        video_record_executorService.submit(new Runnable() {
            @Override
            public void run() {
                try {

                    // Runs on the recording executor, so it comes before encode tasks submitted
                    // after this point.
                    videoEncoder.start();

                    RXHLog.logCustomMessage("开始录制成功:");

                }catch (IOException e){

                    // On failure the layout is hidden on the UI thread, the timer is stopped, and
                    // the encoder is set to null.
                    RXHLog.logCustomMessage("开始录制失败：" + e.getMessage());

                    // 在UI线程显示错误消息
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(DevicePlayActivity.this, getString(R.string.Failed_to_create_recording_file), Toast.LENGTH_SHORT).show();
                            // 隐藏录制信息布局
                            video_record_info_layout.setVisibility(View.GONE);
                        }
                    });
                    
                    // 停止计时
                    stopRecordingTimer();
                    // Later frames and stop_record_video skip an encoder that never started.
                    videoEncoder = null;

                }

            }
        });



    }

    /**
     * Returns at once when nothing is recording; otherwise hides the timer and queues the stop.
     */
    private void stop_record_video(){

        if(videoEncoder == null){
            return;
        }

        RXHLog.logCustomMessage("结束录制");
        
        // 隐藏录制信息布局
        video_record_info_layout.setVisibility(View.GONE);
        // 停止计时
        stopRecordingTimer();

        // The recording executor has one thread, so stop() runs only after every frame already
        // queued has been encoded. videoEncoder is then nulled so later frames are skipped, unless
        // a new recording has already replaced it. The encoder to stop is taken now for that case.
        CustomVideoEncoder encoder = videoEncoder;
        // The encoder is taken before submitting; the field is cleared only if no newer recording
        // has replaced it.
        video_record_executorService.submit(new Runnable() {
            @Override
            public void run() {

                encoder.stop();
                if (videoEncoder == encoder) {
                    videoEncoder = null;
                }

                RXHLog.logCustomMessage("结束录制成功");

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        ToastUtils.show_success_toast(DevicePlayActivity.this);

                    }
                });

            }
        });

    }
    
    /**
     * 开始录制时间计时器
     */
    private void startRecordingTimer() {
        // The first display update comes 300 ms after start; the text has already been set to
        // 00:00.
        mRecordingStartTime = System.currentTimeMillis();
        mIsRecordingTimerRunning = true;
        mRecordTimeHandler.postDelayed(mRecordTimeUpdater, RECORD_TIME_UPDATE_INTERVAL);
        
        // 显示录制信息布局
        video_record_info_layout.setVisibility(View.VISIBLE);
    }
    
    /**
     * 更新录制时间显示
     */
    private void updateRecordingTime() {
        // A run queued before stopRecordingTimer ran sees the flag cleared and ends the loop.
        if (!mIsRecordingTimerRunning) {
            return;
        }
        
        // Time is measured from the start timestamp, not by counting ticks, so a late tick still
        // shows the right value.
        long elapsedMillis = System.currentTimeMillis() - mRecordingStartTime;
        String formattedTime = formatElapsedTime(elapsedMillis);
        
        // 在UI线程更新视图
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (video_record_time_textview != null) {
                    video_record_time_textview.setText(formattedTime);
                }
            }
        });
        
        // 继续更新
        mRecordTimeHandler.postDelayed(mRecordTimeUpdater, RECORD_TIME_UPDATE_INTERVAL);
    }
    
    /**
     * 格式化流逝时间为MM:SS或HH:MM:SS格式
     * @param millis 毫秒数
     * @return 格式化后的时间字符串
     */
    private String formatElapsedTime(long millis) {
        // Example: 3 725 000 ms gives 3725 s, that is 1 h 2 min 5 s, shown as 01:02:05; 65 000 ms
        // shows 01:05.
        long totalSeconds = millis / 1000;
        long hours = totalSeconds / 3600;
        long minutes = (totalSeconds % 3600) / 60;
        long seconds = totalSeconds % 60;
        
        if (hours > 0) {
            return String.format(Locale.getDefault(), "%02d:%02d:%02d", hours, minutes, seconds);
        } else {
            return String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds);
        }
    }
    
    /**
     * 停止录制时间计时器
     */
    private void stopRecordingTimer() {
        // Clearing the flag also stops any tick already queued.
        mIsRecordingTimerRunning = false;
        mRecordTimeHandler.removeCallbacks(mRecordTimeUpdater);
        
        // 隐藏录制信息布局
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                video_record_info_layout.setVisibility(View.GONE);
                // 重置时间显示
                video_record_time_textview.setText("00:00");
            }
        });
    }

    /**
     * Inflates the layout edge to edge and chooses the lens-button style by label language.
     */
    private void initView(){

        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_device_play);
        // Pads the root view by the system bar insets, so controls stay clear of status and
        // navigation bars.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        // 初始化视图

        // 初始化视频内容布局
        video_show_type_1_textview = (TextView) findViewById(R.id.video_show_type_1_textview);
        video_show_type_2_textview = (TextView) findViewById(R.id.video_show_type_2_textview);

        video_content_layout = (ConstraintLayout) findViewById(R.id.video_content_layout);

        video_show_type_2_textview.setTextColor(Color.parseColor("#FFFFFF"));
        video_show_type_2_textview.setBackground(null);

        video_show_type_1_textview.setTextColor(Color.parseColor("#000000"));
        video_show_type_1_textview.setBackgroundResource(R.mipmap.yellow_4_corner_background);

        circle_mask_view = findViewById(R.id.circle_mask_view);
        circle_mask_view.setShowCircle(true); // 显示圆形

        jpegglsurfaceview = (JpegGLSurfaceView) findViewById(R.id.jpegglsurfaceview);

        back_imageview = (ImageView) findViewById(R.id.back_imageview);
        take_photo_imageview = (ImageView) findViewById(R.id.take_photo_imageview);

        lock_imageview = (ImageView) findViewById(R.id.lock_imageview);
        bottom_lineview = findViewById(R.id.bottom_lineview);
        bottom_control_layout = findViewById(R.id.bottom_control_layout);
        light_imageview = (ImageView) findViewById(R.id.light_imageview);
        battery_imageview = (ImageView) findViewById(R.id.battery_imageview);
        right_ear_imageview = (ImageView) findViewById(R.id.right_ear_imageview);
        rotato_imageview = (ImageView) findViewById(R.id.rotato_imageview);

        record_video_imageview = (ImageView) findViewById(R.id.record_video_imageview);
        photo_libraty_imageview = (ImageView) findViewById(R.id.photo_libraty_imageview);

        type_1_index_1_textview = (TextView) findViewById(R.id.type_1_index_1_textview);
        type_1_index_2_textview = (TextView) findViewById(R.id.type_1_index_2_textview);
        type_1_index_3_textview = (TextView) findViewById(R.id.type_1_index_3_textview);
        type_1_index_4_textview = (TextView) findViewById(R.id.type_1_index_4_textview);

        type_2_index_1_textview = (TextView) findViewById(R.id.type_2_index_1_textview);
        type_2_index_2_textview = (TextView) findViewById(R.id.type_2_index_2_textview);
        type_2_index_3_textview = (TextView) findViewById(R.id.type_2_index_3_textview);
        type_2_index_4_textview = (TextView) findViewById(R.id.type_2_index_4_textview);
        
        // 添加对约束布局的引用
        video_show_type_1_layout = (ConstraintLayout) findViewById(R.id.video_show_type_1_layout);
        video_show_type_2_layout = (ConstraintLayout) findViewById(R.id.video_show_type_2_layout);
        // 需要获取语言
        String wide_angle_text = getString(R.string.Wide_angle);
        String focus_text = getString(R.string.Focus);

        // The Chinese labels are four characters long, so each character goes into its own view;
        // wide-angle starts highlighted and the single-text views are hidden.
        if (wide_angle_text.equals("广视镜头") || wide_angle_text.equals("廣視鏡頭")){

            type_2_index_1_textview.setTextColor(Color.parseColor("#FFFFFF"));
            type_2_index_1_textview.setText(focus_text.substring(0, 1));
            type_2_index_2_textview.setTextColor(Color.parseColor("#FFFFFF"));
            type_2_index_2_textview.setText(focus_text.substring(1, 2));
            type_2_index_3_textview.setTextColor(Color.parseColor("#FFFFFF"));
            type_2_index_3_textview.setText(focus_text.substring(2, 3));
            type_2_index_4_textview.setTextColor(Color.parseColor("#FFFFFF"));
            type_2_index_4_textview.setText(focus_text.substring(3, 4));
            video_show_type_2_layout.setBackground(null);

            type_1_index_1_textview.setTextColor(Color.parseColor("#000000"));
            type_1_index_1_textview.setText(wide_angle_text.substring(0, 1));
            type_1_index_2_textview.setTextColor(Color.parseColor("#000000"));
            type_1_index_2_textview.setText(wide_angle_text.substring(1, 2));
            type_1_index_3_textview.setTextColor(Color.parseColor("#000000"));
            type_1_index_3_textview.setText(wide_angle_text.substring(2, 3));
            type_1_index_4_textview.setTextColor(Color.parseColor("#000000"));
            type_1_index_4_textview.setText(wide_angle_text.substring(3, 4));
            video_show_type_1_layout.setBackgroundResource(R.mipmap.yellow_4_corner_background);
            // 设置约束布局可见
            video_show_type_1_layout.setVisibility(View.VISIBLE);
            video_show_type_2_layout.setVisibility(View.VISIBLE);
            // 隐藏约束布局中的TextView
            video_show_type_1_textview.setVisibility(View.INVISIBLE);
            video_show_type_2_textview.setVisibility(View.INVISIBLE);

        }else {
            // 隐藏约束布局
            video_show_type_1_layout.setVisibility(View.INVISIBLE);
            video_show_type_2_layout.setVisibility(View.INVISIBLE);
            // 显示约束布局中的TextView
            video_show_type_1_textview.setVisibility(View.VISIBLE);
            video_show_type_2_textview.setVisibility(View.VISIBLE);

            // 设置TextView的文本
            video_show_type_1_textview.setText(wide_angle_text);
            video_show_type_2_textview.setText(focus_text);

            // 为TextView设置布局属性
            video_show_type_1_textview.setTextColor(Color.parseColor("#000000"));
            video_show_type_2_textview.setTextColor(Color.parseColor("#ffffff"));
            video_show_type_1_textview.setBackgroundResource(R.mipmap.yellow_4_corner_background);
            video_show_type_2_textview.setBackground(null);

            // Measures both labels at 14 sp in the default typeface and gives both buttons the
            // wider width plus 10 dp, so the two buttons are the same size.
            Typeface typeface = Typeface.DEFAULT; // 默认字体
            float textSizeSp = 14; // 字体大小，单位为 sp

            // 将 sp 转换为 px
            float textSizePx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSizeSp, getResources().getDisplayMetrics());

            // 创建 Paint 对象并设置字体和大小
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setTypeface(typeface);
            paint.setTextSize(textSizePx);

            // 测量两个文本的宽度
            float widthText1 = paint.measureText(wide_angle_text);
            float widthText2 = paint.measureText(focus_text);

            // 找出最大宽度
            float maxWidth = Math.max(widthText1, widthText2);

            RXHLog.logCustomMessage("maxWidth:" + maxWidth);
            // 设置TextView的宽度为最大宽度
            ConstraintLayout.LayoutParams layoutParams1 = (ConstraintLayout.LayoutParams) video_show_type_1_textview.getLayoutParams();
            layoutParams1.width = (int) maxWidth + RXHUiTool.dpToPx(this,10);
            video_show_type_1_textview.setLayoutParams(layoutParams1);

            // 设置TextView2的宽度为最大宽度
            ConstraintLayout.LayoutParams layoutParams2 = (ConstraintLayout.LayoutParams) video_show_type_2_textview.getLayoutParams();
            layoutParams2.width = (int) maxWidth + RXHUiTool.dpToPx(this,10);
            video_show_type_2_textview.setLayoutParams(layoutParams2);

        }
        
        // 初始化录制信息布局
        video_record_info_layout = (ConstraintLayout) findViewById(R.id.video_record_info_layout);
        video_record_time_textview = (TextView) findViewById(R.id.video_record_time_textview);

        // Hidden until a recording starts.
        video_record_info_layout.setVisibility(View.INVISIBLE);

        // 设置TextureView缩放比例
        set_textureview_scale(1.0f);


    }

}
