package com.zennedor.earcamera.UI.Model;

/**
 * 设备信息: 产品型号, 厂商, 固件版本
 */
public class DeviceInfoModel {
    public String PRODUCT;
    public String VENDOR;
    public String VERSION;
}
