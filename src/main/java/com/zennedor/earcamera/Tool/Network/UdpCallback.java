/*
 * Events that UdpManager reports, each posted to the main thread through its Handler.
 */
package com.zennedor.earcamera.Tool.Network;

/**
 * UDP回调接口
 */
public interface UdpCallback {
    void onConnected();
    void onSendSuccess(String message);
    void onDataReceived(String message,byte[] bytes);
    void onDisconnected();
    void onError(String error);
}
