package com.zennedor.earcamera.UI.Model;

import android.net.Uri;

import java.io.Serializable;

/**
 * 媒体库中的一张图片或一个视频; 通过Intent传给图片详情页
 */
public class MediaModelInfo implements Serializable {
    public String fileName;
    public String filePath;
    // Uri is not Serializable, so it is left out when sent; the receiver reads imageUriString.
    public transient Uri imageUri;
    public String imageUriString;
    public boolean is_video;
    // 选择模式下是否选中
    public boolean isSelected;
    // 由文件名解析出的时间(毫秒), 解析失败为-1
    public long timestamp;
    // 视频第一帧图片路径(封面)
    public String fist_frame_image_path;
}
