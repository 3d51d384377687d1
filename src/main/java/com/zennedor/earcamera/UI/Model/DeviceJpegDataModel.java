/*
 * Collects one frame's packets as they arrive and, once they are joined, holds its JPEG bytes;
 * every field is public and is filled in by its caller.
 */
package com.zennedor.earcamera.UI.Model;

import java.util.ArrayList;

/**
 * 一帧视频图片: 由同一帧号的数据包拼接成的JPEG
 */
public class DeviceJpegDataModel {
    public int header;
    // 本帧的数据包数量
    public int package_count;
    // 帧号 0..255
    public int frame_index;
    // 图片方向(度)
    public double image_direction;
    // 本帧已收到的数据包, 按到达顺序
    public ArrayList<DeviceJpegPackageDataModel> jpegPackageDataModels;
    // 拼接后的JPEG数据
    public byte[] video_jpeg_data;
}
