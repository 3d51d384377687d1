/*
 * Drives one DatagramSocket that talks to a single device address and port. initialize queues a
 * task on a single-thread executor that resolves the address, binds the socket and starts a
 * ReceiveThread. That thread loops on receive() and hands each datagram from the device IP to the
 * callback. Sends are queued on the same executor, so they run after initialize's task and in the
 * order they were called. disconnect clears the connected flag, interrupts the receiver and closes
 * the socket; destroy also shuts the executor down and holds the monitor that initialize's task
 * takes. Every UdpCallback event is posted through a main-looper Handler.
 */
package com.zennedor.earcamera.Tool.Network;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class UdpManager {

    private static final String TAG = "UdpManager";

    private String deviceIp;          // 设备IP
    private int devicePort;        // 设备端口
    private int localPort;         // 本地绑定端口
    /**
     * receive() waits at most this many milliseconds before throwing. The two-argument constructor
     * passes 40, and UdpConfig defaults to 5000.
     */
    private int socketTimeout = 40; // Socket超时时间(ms)
    /**
     * Only the UdpConfig constructor changes this. A datagram longer than the buffer is truncated
     * to this many bytes.
     */
    private int bufferSize = 10240; // 接收缓冲区大小

    // volatile: disconnect() on the caller's thread clears these while the receiver and the
    // executor read them.
    private volatile DatagramSocket socket;
    /**
     * Written by initialize's task and read by send tasks on the same executor thread, so a send
     * queued after initialize sees the resolved address.
     */
    private InetAddress deviceAddress;
    /**
     * Single thread, so initialize, sendString and sendBytes tasks run one at a time in the order
     * they were submitted.
     */
    private ExecutorService executorService;
    /**
     * Bound to the main looper, so posted callbacks run on the UI thread whatever thread posts
     * them.
     */
    private Handler mainHandler;

    private volatile boolean isConnected = false;
    private ReceiveThread receiveThread;
    private UdpCallback callback;

    /**
     * Per-call result for sendBytes. send_data_success is posted to the main thread.
     * send_data_fail runs on the caller's thread when the up-front checks fail, and on the
     * executor thread when send() throws.
     */
    public interface Send_Data_Callback {
        void send_data_success(byte[] data);
        void send_data_fail(Exception e);
    }

    /**
     * 配置构造函数
     * @param config UDP配置对象
     */
    public UdpManager(UdpConfig config) {
        // Values are taken as given, without the system-property overrides that the four-argument
        // constructor applies.
        this.deviceIp = config.getDeviceIp();
        this.devicePort = config.getDevicePort();
        this.localPort = config.getLocalPort();
        this.socketTimeout = config.getSocketTimeout();
        this.bufferSize = config.getBufferSize();

        initializeComponents();
    }

    /**
     * 构造函数（分别指定远程和本地端口）
     * @param deviceIp 设备IP地址
     * @param devicePort 远程设备端口
     * @param localPort 本地绑定端口（0=随机端口）
     * @param socketTimeout Socket超时时间（毫秒）
     */
    public UdpManager(String deviceIp, int devicePort, int localPort, int socketTimeout) {
        // earcamera.device.ip and earcamera.device.port.offset point every screen at another
        // camera, e.g. the stand-in on this machine; unset, the given address and port stay.
        this.deviceIp = System.getProperty("earcamera.device.ip", deviceIp);
        // For example, with an offset property of 100, port 8000 becomes 8100. Integer.getInteger
        // gives 0 when the property is unset or not a number.
        this.devicePort = devicePort + Integer.getInteger("earcamera.device.port.offset", 0);
        this.localPort = localPort;
        this.socketTimeout = socketTimeout;

        initializeComponents();
    }

    /**
     * 简化构造函数（使用随机本地端口）
     * @param deviceIp 设备IP地址
     * @param devicePort 远程设备端口
     */
    public UdpManager(String deviceIp, int devicePort) {
        // Local port 0 lets the OS choose one. The timeout is 40 ms, and bufferSize keeps its
        // 10240 default.
        this(deviceIp, devicePort, 0, 40);
    }

    private void initializeComponents() {
        this.executorService = Executors.newSingleThreadExecutor();
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * 初始化UDP连接
     * @param callback 结果回调
     */
    public void initialize(UdpCallback callback) {
        // Set before the task is queued, so every post from the task uses it. reconnect passes the
        // same object back in.
        this.callback = callback;

        executorService.execute(() -> {
            // destroy() holds the same lock. One that came before this task ran leaves the socket
            // unmade, so a manager that replaced this one can bind the same port; a later one
            // closes the socket made here.
            synchronized (UdpManager.this) {
                if (executorService.isShutdown()) {
                    return;
                }
                try {
                    // getByName may do a DNS lookup. Here it runs on the executor thread, not the
                    // caller's.
                    deviceAddress = InetAddress.getByName(deviceIp);

                    // 创建Socket（绑定到指定本地端口，0=随机端口）
                    if (localPort > 0) {
                        // 绑定到指定本地端口
                        socket = new DatagramSocket(localPort);
                    } else {
                        // 使用随机端口，但确保可以接收数据
                        socket = new DatagramSocket();
                    }

                    // With no datagram, receive() throws SocketTimeoutException after
                    // socketTimeout ms. A value of 0 would make it block until data arrives or the
                    // socket closes.
                    socket.setSoTimeout(socketTimeout);
                    // Must be set before startReceiveThread, because the receiver loop exits at
                    // once while the flag is false.
                    isConnected = true;

                    // 启动接收线程
                    startReceiveThread();

                    mainHandler.post(() -> {
                        if (callback != null) {
                            callback.onConnected();
                            Log.i(TAG, "UDP连接初始化成功: " + getConnectionInfo());
                        }
                    });

                } catch (UnknownHostException e) {
                    handleError("设备IP地址解析失败: " + deviceIp, e);
                } catch (SocketException e) {
                    handleError("Socket创建失败，本地端口: " + localPort, e);
                }
            }
        });
    }

    /**
     * 发送字符串数据
     * @param message 要发送的字符串
     */
    public void sendString(String message) {
        // Checked on the caller's thread. If the socket goes away before the task runs, openSocket
        // turns that into an IOException reported through handleError.
        if (!isConnected || socket == null) {
            handleError("UDP未连接，无法发送数据");
            return;
        }

        executorService.execute(() -> {
            try {
                // Sent as UTF-8, one datagram per call, with no framing.
                byte[] sendData = message.getBytes(StandardCharsets.UTF_8);
                DatagramPacket sendPacket = new DatagramPacket(
                        sendData, sendData.length, deviceAddress, devicePort
                );

                openSocket().send(sendPacket);
                Log.d(TAG, "发送数据成功: " + message + " -> " + deviceIp + ":" + devicePort);

                mainHandler.post(() -> {
                    if (callback != null) {
                        callback.onSendSuccess(message);
                    }
                });

            } catch (IOException e) {
                handleError("数据发送失败: " + message, e);
            }
        });
    }

    public void sendBytes(byte[] data,Send_Data_Callback sendCallback) {
        // Sends the whole array, from offset 0 for data.length bytes.
        sendBytes(data, 0, data.length,sendCallback);
    }

    /**
     * The packet is built inside the task, so data is read when the task runs, not at call time.
     * Changes to the array before then are sent.
     */
    public void sendBytes(byte[] data, int offset, int length,Send_Data_Callback sendCallback) {
        if (!isConnected || socket == null) {
            handleError("UDP未连接，无法发送数据");
            if(sendCallback!=null) sendCallback.send_data_fail(new Exception("UDP已关闭，无法发送数据"));
            return;
        }

        // Calling execute on a shut-down executor would throw RejectedExecutionException. This
        // check reports a failure instead.
        if (executorService.isShutdown()) {
            handleError("UDP已关闭，无法发送数据");
            if(sendCallback!=null) sendCallback.send_data_fail(new Exception("UDP已关闭，无法发送数据"));
            return;
        }

        executorService.execute(() -> {
            try {
                DatagramPacket sendPacket = new DatagramPacket(
                        data, offset, length,
                        deviceAddress, devicePort
                );

                openSocket().send(sendPacket);

                mainHandler.post(() -> {
                    // callback is the UdpCallback field, and sendCallback is this call's parameter.
                    // Both are told of success.
                    if (callback!= null) {
                        callback.onSendSuccess("[字节数据，长度: " + length + "]");
                    }
                    if (sendCallback!=null) {
                        sendCallback.send_data_success(data);
                    }
                });

            } catch (IOException e) {
                handleError("字节数据发送失败，长度: " + length, e);
                // Runs on the executor thread; unlike the success path, it is not posted to the
                // main thread.
                if(sendCallback!=null) sendCallback.send_data_fail(e);
            }
        });
    }


    /**
     * The socket for a queued send. A disconnect or destroy after the send was queued fails it
     * like a closed socket.
     */
    private DatagramSocket openSocket() throws SocketException {
        // Reads the volatile field once, so a disconnect after the null check cannot hand send() a
        // null.
        DatagramSocket socket = this.socket;
        if (socket == null) {
            throw new SocketException("Socket is closed");
        }
        return socket;
    }

    /**
     * 启动接收线程
     */
    private void startReceiveThread() {
        // Interrupting does not unblock receive(). The old thread stops at its next loop check,
        // after its current receive() returns, times out or fails on a closed socket.
        if (receiveThread != null) {
            receiveThread.interrupt();
        }

        receiveThread = new ReceiveThread();
        receiveThread.start();
    }

    /**
     * 接收线程
     */
    private class ReceiveThread extends Thread {
        @Override
        public void run() {
            // One buffer is reused for every receive. processReceivedData copies each datagram out
            // before the next receive overwrites it.
            byte[] receiveData = new byte[bufferSize];

            // The socket is read once per pass, so a disconnect between the check and receive()
            // cannot leave a null socket here.
            DatagramSocket socket;
            while (!Thread.interrupted() && isConnected && (socket = UdpManager.this.socket) != null) {
                try {
                    DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);
                    // Blocks for up to socketTimeout. A close() from disconnect makes it throw
                    // SocketException.
                    socket.receive(receivePacket);

                    // 解析并处理接收到的数据
                    processReceivedData(receivePacket);

                } catch (IOException e) {
                    // isInterrupted() keeps the flag, so an interrupted receiver leaves at the loop
                    // check.
                    if (!isInterrupted()) {
                        handleError("数据接收失败", e);
                    }
                }
            }
        }
    }

    /**
     * 处理接收到的数据
     */
    private void processReceivedData(DatagramPacket packet) {
        String senderAddress = packet.getAddress().getHostAddress();

        // 验证发送方是否为目标设备
        if (!senderAddress.equals(deviceIp)) {
            Log.w(TAG, "收到非目标设备数据: " + senderAddress + "，期望: " + deviceIp);
            return;
        }

        // getLength is the size of this datagram. For example, a 12-byte datagram in the
        // 10240-byte buffer gives a 12-byte array.
        final byte[] receivedData = new byte[packet.getLength()];
        System.arraycopy(packet.getData(), packet.getOffset(), receivedData, 0, packet.getLength());

        mainHandler.post(() -> {
            if (callback != null) {
                // Decoding with a Charset replaces malformed bytes instead of throwing. If
                // onDataReceived throws, it is called once more with a null string and the same
                // bytes, and an exception from that second call is not caught here.
                String dataStr = new String(receivedData, StandardCharsets.UTF_8);
                try{
                    callback.onDataReceived(dataStr,receivedData);
                }catch (Exception e){
                    callback.onDataReceived(null,receivedData);
                }
            }
        });
    }

    /**
     * 断开连接
     */
    public void disconnect() {
        // Cleared first so that the receiver loop stops at its next check and new sends fail their
        // connected check.
        isConnected = false;

        if (receiveThread != null) {
            receiveThread.interrupt();
            receiveThread = null;
        }

        if (socket != null && !socket.isClosed()) {
            socket.close();
            // Nulling the field makes openSocket fail sends that are still queued, and it ends the
            // receiver loop.
            socket = null;
        }

        // Posted on every call, even when no connection was ever made.
        mainHandler.post(() -> {
            if (callback != null) {
                callback.onDisconnected();
            }
        });
    }

    /**
     * 重新连接
     */
    public void reconnect() {
        disconnect();
        // disconnect closes the socket on the caller's thread before the new initialize task is
        // queued, so the new socket can bind the same local port.
        initialize(callback);
    }

    /**
     * 处理错误
     */
    private void handleError(String errorMessage) {
        handleError(errorMessage, null);
    }

    private void handleError(String errorMessage, Exception e) {
        mainHandler.post(() -> {
            if (callback != null) {
                // For example, a queued send on a closed socket reports "数据发送失败: hi: Socket is
                // closed".
                callback.onError(errorMessage + (e != null ? ": " + e.getMessage() : ""));
            }
        });
    }

    /**
     * 检查连接状态
     */
    public boolean isConnected() {
        // All three must hold. A failed initialize, or one still queued, gives false.
        return isConnected && socket != null && !socket.isClosed();
    }

    /**
     * 获取连接信息
     */
    public String getConnectionInfo() {
        String localInfo = "未绑定";
        if (socket != null && !socket.isClosed()) {
            localInfo = String.valueOf(socket.getLocalPort());
        }
        return String.format("本地端口: %s -> 目标: %s:%d", localInfo, deviceIp, devicePort);
    }

    /**
     * 获取实际的本地端口（如果绑定成功）
     */
    public int getActualLocalPort() {
        if (socket != null && !socket.isClosed()) {
            return socket.getLocalPort();
        }
        // Returns -1 while no open socket exists.
        return -1;
    }

    /**
     * 设置Socket超时时间
     * @param timeout 超时时间（毫秒）
     */
    public void setSocketTimeout(int timeout) {
        // The stored value also applies to the socket that the next initialize creates.
        this.socketTimeout = timeout;
        if (socket != null && !socket.isClosed()) {
            try {
                socket.setSoTimeout(timeout);
            } catch (SocketException e) {
                Log.e(TAG, "设置Socket超时失败", e);
            }
        }
    }

    /**
     * 释放资源
     */
    public synchronized void destroy() {
        // synchronized, so this waits while initialize's task holds the lock.
        disconnect();

        if (executorService != null && !executorService.isShutdown()) {
            // shutdown still runs tasks that are already queued. Their sends find no socket
            // through openSocket and report a failure.
            executorService.shutdown();
        }
    }

    @Override
    protected void finalize() throws Throwable {
        destroy();
        super.finalize();
    }

    /**
     * UDP配置类
     */
    public static class UdpConfig {
        private String deviceIp;
        private int devicePort;
        /**
         * These defaults differ from the manager's own: a 5000 ms timeout and a 2048-byte buffer,
         * against 40 and 10240.
         */
        private int localPort = 0; // 默认为随机端口
        private int socketTimeout = 5000;
        private int bufferSize = 2048;

        public UdpConfig(String deviceIp, int devicePort) {
            this.deviceIp = deviceIp;
            this.devicePort = devicePort;
        }

        // Getter和Setter方法
        public String getDeviceIp() { return deviceIp; }
        public int getDevicePort() { return devicePort; }
        public int getLocalPort() { return localPort; }
        public int getSocketTimeout() { return socketTimeout; }
        public int getBufferSize() { return bufferSize; }

        /**
         * Setters return this so that calls chain, e.g. new UdpConfig(ip,
         * port).setLocalPort(8000).setBufferSize(4096).
         */
        public UdpConfig setLocalPort(int localPort) {
            this.localPort = localPort;
            return this;
        }

        public UdpConfig setSocketTimeout(int socketTimeout) {
            this.socketTimeout = socketTimeout;
            return this;
        }

        public UdpConfig setBufferSize(int bufferSize) {
            this.bufferSize = bufferSize;
            return this;
        }
    }
}
