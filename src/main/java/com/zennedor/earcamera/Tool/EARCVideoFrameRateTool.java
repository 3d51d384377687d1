package com.zennedor.earcamera.Tool;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

/**
 * 视频帧率计算工具: 根据设备帧号测量每秒帧数, 并按设备SSID保存上次测得的帧率
 */
public class EARCVideoFrameRateTool {

    // 未测得帧率时使用的默认帧率
    private static final float DEFAULT_FRAME_RATE = 15f;

    /**
     * 当前帧率, 录像编码器使用; 至少为1, 所以强转为int后也不会为0
     */
    public volatile double frame_rate = DEFAULT_FRAME_RATE;

    private final SharedPreferences sharedPreferences;
    private String ssid;
    private int last_frame_index = -1;
    private int frame_count = 0;
    private long start_time = 0;

    public EARCVideoFrameRateTool(Context context) {
        sharedPreferences = context.getApplicationContext().getSharedPreferences(SPUtil.SP_NAME, Context.MODE_PRIVATE);
    }

    // 设置设备SSID, 读取该设备上次测得的帧率, 让测量完成前开始的录像也用这个设备的帧率
    public void setSsid(String ssid) {
        this.ssid = ssid;
        frame_rate = sharedPreferences.getFloat(ssid + "_frame_rate", DEFAULT_FRAME_RATE);
    }

    // 每个视频数据包调用一次; 同一帧的数据包帧号相同, 只统计新帧号
    public void add_new_frame_index(int frame_index) {
        if (frame_index == last_frame_index) {
            return;
        }
        long now = SystemClock.elapsedRealtime();
        if (last_frame_index < 0) {
            // 第一帧, 开始计时
            last_frame_index = frame_index;
            start_time = now;
            return;
        }
        // Frame numbers run 0..255 and wrap, so 255 -> 0 is one step. The recorder encodes one
        // frame per step (it fills lost numbers), so steps per second is the rate the video needs.
        int step = (frame_index - last_frame_index) & 0xFF;
        last_frame_index = frame_index;
        // A step backwards (a late packet of an older frame, or a camera restart) counts nothing.
        if (step < 128) {
            frame_count += step;
        }
        long elapsed = now - start_time;
        if (elapsed >= 2000) {
            // A window this long spans a stall in the stream, not the camera's rate; it is dropped.
            start_time = now;
            frame_count = 0;
        } else if (elapsed >= 1000) {
            frame_rate = Math.max(1, Math.round(frame_count * 1000.0 / elapsed));
            sharedPreferences.edit().putFloat(ssid + "_frame_rate", (float) frame_rate).apply();
            RXHLog.logCustomMessage("视频帧率:" + frame_rate);
            start_time = now;
            frame_count = 0;
        }
    }
}
