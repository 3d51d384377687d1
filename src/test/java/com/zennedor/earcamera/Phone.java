package com.zennedor.earcamera;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.zennedor.earcamera.stubs.FakeMediaStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Test helper: plays the phone's part (permissions, Wi-Fi) and waits on the main looper. */
public final class Phone {
    private Phone() {}

    public static void grantWifiPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE);
    }

    /** Wi-Fi on and connected to ssid, announced by the sticky network broadcast as Android does. */
    public static void joinWifi(String ssid) {
        Application app = RuntimeEnvironment.getApplication();
        grantWifiPermissions();
        WifiManager wifi = app.getSystemService(WifiManager.class);
        wifi.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(wifi).setConnectionInfo(info);
        Intent intent = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intent.putExtra(WifiManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendStickyBroadcast(intent);
    }

    /** The media store (authority "media") that the phone has and Robolectric lacks. */
    public static void installMediaStore() {
        Robolectric.setupContentProvider(FakeMediaStore.class, "media");
    }

    /** An H.264 encoder whose buffers hold a whole NV21 frame of the given size; it passes bytes through. */
    public static void installVideoEncoder(int width, int height) {
        int frameBytes = width * height * 3 / 2;
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(frameBytes, frameBytes, (in, out) -> out.put(in)));
    }

    /** Runs the main looper, letting real time pass too, until the condition holds. */
    public static void idleUntil(BooleanSupplier condition, long timeoutMillis) {
        waitFor(condition, timeoutMillis, 10);
    }

    /**
     * Like idleUntil, but the looper's clock stays: only work already due runs (e.g. replies
     * posted by UdpManager), while delayed work such as a once-a-second poll does not fire.
     */
    public static void runUntil(BooleanSupplier condition, long timeoutMillis) {
        waitFor(condition, timeoutMillis, 0);
    }

    private static void waitFor(BooleanSupplier condition, long timeoutMillis, long stepMillis) {
        long end = System.nanoTime() + timeoutMillis * 1_000_000;
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) {
                fail("condition not met within " + timeoutMillis + " ms");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMillis));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
