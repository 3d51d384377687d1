package com.zennedor.earcamera.stubs;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import javax.imageio.ImageIO;

/**
 * Stand-in for the Wi-Fi ear camera, which does not exist on this machine. It listens on 127.0.0.1
 * at the camera's control (20128) and video (20132) ports plus an offset, answers the sender with
 * the protocol the app speaks, and streams JPEG frames drawn per frame number after "#6".
 * The app reaches it through the system properties earcamera.device.ip and
 * earcamera.device.port.offset. Run alone: java ... FakeEarCamera [PRODUCT] [port offset].
 */
public class FakeEarCamera implements AutoCloseable {
    public static final int CONTROL_PORT = 20128;
    public static final int VIDEO_PORT = 20132;
    /** Frame side in pixels; frames are square. */
    public static final int FRAME_SIZE = 480;
    /** JPEG bytes per video packet; every packet but a frame's last carries this many. */
    private static final int SLICE = 1460;

    public volatile String product;
    public volatile String version = "V1.2.3";
    public volatile int battery = 80;
    public volatile boolean charging = false;
    public volatile boolean light = false;
    /** When true, light commands are refused (byte 3 of the answer is 0). */
    public volatile boolean refuseLight = false;
    /** Image direction in degrees sent with every frame. */
    public volatile int direction = 0;
    /** When true, packet 1 of every odd-numbered frame is not sent, as if lost on the air. */
    public volatile boolean losePackets = false;

    private final DatagramSocket control;
    private final DatagramSocket video;
    private volatile SocketAddress viewer;
    private volatile boolean closed;
    private int frameIndex;

    public FakeEarCamera(String product, int portOffset) throws SocketException {
        this.product = product;
        InetAddress loopback = InetAddress.getLoopbackAddress();
        control = new DatagramSocket(new InetSocketAddress(loopback, CONTROL_PORT + portOffset));
        video = new DatagramSocket(new InetSocketAddress(loopback, VIDEO_PORT + portOffset));
        start(this::serveControl, "camera-control");
        start(this::serveVideo, "camera-video");
        start(this::stream, "camera-stream");
    }

    /** Points the app's UdpManager at this camera. */
    public void pointAppHere() {
        System.setProperty("earcamera.device.ip", "127.0.0.1");
        System.setProperty("earcamera.device.port.offset", String.valueOf(control.getLocalPort() - CONTROL_PORT));
    }

    private void start(Runnable body, String name) {
        Thread thread = new Thread(body, name);
        thread.setDaemon(true);
        thread.start();
    }

    private void serveControl() {
        byte[] buffer = new byte[2048];
        while (!closed) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                control.receive(packet);
                byte[] reply = answer(buffer, packet.getLength());
                if (reply != null) {
                    control.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
                }
            } catch (IOException e) {
                // closed
            }
        }
    }

    private byte[] answer(byte[] in, int length) {
        if (length < 3 || in[0] != 0x66 || in[1] != 0x00) {
            return null;
        }
        switch (in[2]) {
            case 0x06:
                return ("{\"PRODUCT\":\"" + product + "\",\"VENDOR\":\"STAND-IN\",\"VERSION\":\"" + version + "\"}")
                        .getBytes(StandardCharsets.UTF_8);
            case 0x02: {
                byte[] text = version.getBytes(StandardCharsets.UTF_8);
                byte[] reply = new byte[3 + text.length];
                reply[0] = 0x66;
                reply[2] = 0x02;
                System.arraycopy(text, 0, reply, 3, text.length);
                return reply;
            }
            case 0x01: {
                byte[] reply = header(0x01);
                reply[5] = (byte) battery;
                reply[6] = (byte) (charging ? 1 : 0);
                reply[9] = (byte) (light ? 1 : 0);
                return reply;
            }
            case 0x05: {
                byte[] reply = header(0x05);
                if (!refuseLight && length > 3) {
                    light = in[3] == 0x01;
                    reply[3] = 0x01;
                }
                return reply;
            }
            default:
                return null;
        }
    }

    private static byte[] header(int command) {
        byte[] reply = new byte[16];
        reply[0] = 0x66;
        reply[2] = (byte) command;
        return reply;
    }

    private void serveVideo() {
        byte[] buffer = new byte[64];
        while (!closed) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                video.receive(packet);
                String command = new String(buffer, 0, packet.getLength(), StandardCharsets.US_ASCII);
                if (command.equals("#6")) {
                    viewer = packet.getSocketAddress();
                } else if (command.equals("#7")) {
                    viewer = null;
                }
            } catch (IOException e) {
                // closed
            }
        }
    }

    /** True while the app has opened the video and not closed it. */
    public boolean isStreaming() {
        return viewer != null;
    }

    private void stream() {
        while (!closed) {
            try {
                SocketAddress to = viewer;
                if (to != null) {
                    sendFrame(to, frameIndex, drawFrame(frameIndex));
                    frameIndex = (frameIndex + 1) & 0xFF;
                }
                Thread.sleep(66);
            } catch (IOException | InterruptedException e) {
                // closed, or the viewer went away
            }
        }
    }

    /** A picture that changes with the frame number: a colour sweep with a moving bar. */
    public static byte[] drawFrame(int index) throws IOException {
        BufferedImage image = new BufferedImage(FRAME_SIZE, FRAME_SIZE, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        for (int y = 0; y < FRAME_SIZE; y += 8) {
            g.setColor(Color.getHSBColor(((index + y) % 256) / 256f, 0.8f, 0.9f));
            g.fillRect(0, y, FRAME_SIZE, 8);
        }
        g.setColor(Color.WHITE);
        g.fillRect((index * 7) % FRAME_SIZE, 0, 24, FRAME_SIZE);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    private void sendFrame(SocketAddress to, int index, byte[] jpeg) throws IOException {
        int count = (jpeg.length + SLICE - 1) / SLICE;
        for (int i = 0; i < count; i++) {
            if (losePackets && i == 1 && index % 2 == 1) {
                continue;
            }
            int offset = i * SLICE;
            int length = Math.min(SLICE, jpeg.length - offset);
            byte[] packet = new byte[8 + length];
            packet[0] = 0x66;
            packet[1] = (byte) index;
            packet[2] = (byte) count;
            packet[3] = (byte) i;
            packet[4] = (byte) (direction >> 8);
            packet[5] = (byte) direction;
            packet[6] = (byte) (length >> 8);
            packet[7] = (byte) length;
            System.arraycopy(jpeg, offset, packet, 8, length);
            video.send(new DatagramPacket(packet, packet.length, to));
        }
    }

    @Override
    public void close() {
        closed = true;
        viewer = null;
        control.close();
        video.close();
    }

    public static void main(String[] args) throws Exception {
        String product = args.length > 0 ? args[0] : "EARCAMERA";
        int offset = args.length > 1 ? Integer.parseInt(args[1]) : 1000;
        new FakeEarCamera(product, offset);
        System.out.println("Ear camera stand-in " + product + " on 127.0.0.1:" + (CONTROL_PORT + offset)
                + " (control) and " + (VIDEO_PORT + offset) + " (video)");
        Thread.currentThread().join();
    }
}
