/*
 * Screen that asks the user to join the device's Wi-Fi. Each onResume starts a 10-second dots
 * animation timer. If Wi-Fi permissions are granted, it checks the current SSID once and closes
 * the screen when WifiNameTool accepts the name; otherwise it requests the permissions. The back
 * icon closes the screen, and the connect layout opens the system Wi-Fi settings. onPause and
 * onDestroy cancel the timer, so each return to the screen starts a fresh window.
 */
package com.zennedor.earcamera.UI.Activity;

import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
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
import com.zennedor.earcamera.Tool.AdvancedWifiUtils;
import com.zennedor.earcamera.Tool.PermissionUtils;
import com.zennedor.earcamera.Tool.RXHLog;
import com.zennedor.earcamera.Tool.WifiNameTool;

public class GoToConnectDeviceActivity extends AppCompatActivity {

    private ImageView back_imageview;
    private ConstraintLayout go_to_connect_wifi_layout;

    private TextView sub_textview;
    private TextView animation_textview;

    // Wi-Fi权限请求码
    public static final int REQUEST_WIFI_PERMISSION = 1001;

    private Handler timerHandler = new Handler();
    private Runnable timerRunnable;
    private long timerStartTime = 0;
    /**
     * Stops a second start while a run is active. It is cleared when the 10 seconds end and in
     * stopWifiCheckTimer.
     */
    private boolean isTimerRunning = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
        initListener();

    }

    @Override
    protected void onResume() {
        super.onResume();

        // 启动定时器检测Wi-Fi连接
        startWifiCheckTimer();

        // 检查Wi-Fi权限
        if (!PermissionUtils.hasWifiPermissions(this)) {
            RXHLog.logCustomMessage("缺少Wi-Fi权限，正在请求权限...");
            PermissionUtils.requestWifiPermissions(this, REQUEST_WIFI_PERMISSION);
        } else {
            // 权限已授予，开始检测Wi-Fi连接
            checkWifiConnection();
        }

    }

    /**
     * Runs once per onResume. The timer only animates and never re-checks the SSID, so the check
     * happens again after returning from the settings screen.
     */
    private void checkWifiConnection() {
        WifiInfo wifiInfo = AdvancedWifiUtils.getWifiInfo(this);
        String ssid = null;
        if (wifiInfo != null) {
            ssid = wifiInfo.getSSID();
        }

        // 移除SSID中的双引号
        if (ssid != null && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }

        RXHLog.logCustomMessage("当前Wi-Fi SSID: " + ssid);

        // 检查SSID是否为设备热点名称
        if (WifiNameTool.is_production_name(ssid)) {
            RXHLog.logCustomMessage("已连接至设备");
            // Closing returns the user to the previous screen once the device network is seen.
            finish();
        }
    }

    private void startWifiCheckTimer() {
        if (isTimerRunning) {
            RXHLog.logCustomMessage("定时器已在运行，无需重复启动");
            return;
        }
        isTimerRunning = true;

        // Start of the 10-second window that each tick measures against.
        timerStartTime = System.currentTimeMillis();

        timerRunnable = new Runnable() {
            @Override
            public void run() {
                long currentTime = System.currentTimeMillis();
                // The first tick comes 300 ms after the start and then one every 300 ms, so about
                // 33 ticks run before this branch ends the loop.
                if (currentTime - timerStartTime >= 10 * 1000) { // 10秒
                    // 停止定时器
                    isTimerRunning = false;
                    RXHLog.logCustomMessage("定时器结束（10秒）");
                    // This branch does not repost, so the loop ends here. Removing any pending
                    // post of this runnable makes sure of that.
                    timerHandler.removeCallbacks(this);
                    // 10秒结束，隐藏相应的TextView
                    animation_textview.setVisibility(View.INVISIBLE);
                    sub_textview.setVisibility(View.INVISIBLE);
                } else {
                    // 显示两个TextView
                    animation_textview.setVisibility(View.VISIBLE);
                    sub_textview.setVisibility(View.VISIBLE);

                    // 动画效果，每300毫秒增加一个点
                    String text = animation_textview.getText().toString();
                    // The dots cycle ".", "..", "...", "": a fourth dot makes the length 4, which
                    // resets the text to empty.
                    text += ".";
                    RXHLog.logCustomMessage(text);
                    if (text.length() > 3) { // 最多显示3个点
                        text = "";
                        animation_textview.setText(text);
                    } else {
                        animation_textview.setText(text);
                    }

                    // 每300毫秒执行一次
                    timerHandler.postDelayed(this, 300);
                }
            }
        };
        timerHandler.postDelayed(timerRunnable, 300); // 启动定时器
    }

    @Override
    protected void onPause() {
        super.onPause();
        // 停止定时器
        stopWifiCheckTimer();
    }

    private void stopWifiCheckTimer() {
        // timerRunnable stays null if the timer was never started, so there is nothing to remove.
        if (timerHandler != null && timerRunnable != null) {
            timerHandler.removeCallbacks(timerRunnable);
        }
        // Cleared so that the next startWifiCheckTimer is not skipped.
        isTimerRunning = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 防止内存泄漏
        stopWifiCheckTimer();
    }


    private void initListener(){
        back_imageview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        go_to_connect_wifi_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // 创建打开Wi-Fi设置的意图
                    Intent wifiIntent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                    startActivity(wifiIntent);
                } catch (Exception e) {
                    RXHLog.logCustomMessage("无法打开Wi-Fi设置:" + e.getMessage());
                    Toast.makeText(GoToConnectDeviceActivity.this,
                            getString(R.string.Unable_to_open_Wi_Fi_settings),
                            Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    private void initView(){
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_go_to_connect_device);
        // EdgeToEdge lets content draw behind the system bars, so the root view is padded by their
        // insets.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        back_imageview=findViewById(R.id.back_imageview);
        go_to_connect_wifi_layout=findViewById(R.id.go_to_connect_wifi_layout);

        sub_textview = findViewById(R.id.sub_textview);
        animation_textview = findViewById(R.id.animation_textview);
    }

}
