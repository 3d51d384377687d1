package com.zennedor.earcamera.UI.View;

import com.zennedor.earcamera.UI.Model.DeviceJpegDataModel;

/**
 * 实时视频显示视图: 由 JpegTextureView 实现, 布局中 id 为 jpegglsurfaceview
 */
public interface JpegGLSurfaceView {

    // 显示一帧JPEG
    void displayJpegFrame(DeviceJpegDataModel jpeg_model);

    // 缩放比例, 1为原始大小
    void setScale(float scale);

    // 是否水平镜像
    void setNeed_Mirror(boolean need_Mirror);

    // 在设备图片方向之上再加的旋转角度(度)
    void set_base_rotation(float base_rotation);
}
