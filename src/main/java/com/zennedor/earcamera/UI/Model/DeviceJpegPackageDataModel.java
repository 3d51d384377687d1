package com.zennedor.earcamera.UI.Model;

/**
 * 一个视频数据包(UDP)
 * 字节0: 包头标记, 字节1: 帧号(0..255), 字节2: 本帧数据包数量, 字节3: 本包序号,
 * 字节4-5: 图片方向(度), 字节6-7: 图片数据长度 (均为大端无符号), 字节8起: 图片数据
 */
public class DeviceJpegPackageDataModel {
    public int header;
    public int frame_index;
    public int package_count;
    public int package_index;
    public double image_direction_value;
    // 整个数据包; 图片数据是其中 image_data_offset 起的 image_data_length 个字节
    public byte[] image_upd_data;
    public int image_data_offset;
    public int image_data_length;

    public DeviceJpegPackageDataModel(byte[] datagram) {
        image_upd_data = datagram;
        header = datagram[0] & 0xFF;
        frame_index = datagram[1] & 0xFF;
        package_count = datagram[2] & 0xFF;
        package_index = datagram[3] & 0xFF;
        image_direction_value = ((datagram[4] & 0xFF) << 8) | (datagram[5] & 0xFF);
        // The length is taken as sent; the live views check it against the datagram's size.
        image_data_length = ((datagram[6] & 0xFF) << 8) | (datagram[7] & 0xFF);
        image_data_offset = 8;
    }
}
