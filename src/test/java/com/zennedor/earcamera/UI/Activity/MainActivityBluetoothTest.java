/*
 * Tests how the home screen finds the camera. A tap on the device icon asks for the Bluetooth scan
 * and connect permissions, asks to turn Bluetooth on if it is off, then scans behind a progress
 * panel. A found device whose name passes the camera rule stops the scan and requests its Wi-Fi;
 * once the phone has joined, DevicePlayActivity opens with the SSID and PRODUCT extras. A finished
 * scan, a 10 s timeout or no adapter opens GoToConnectDeviceActivity, and two back presses within
 * 2 s exit.
 */
package com.zennedor.earcamera.UI.Activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;

import com.zennedor.earcamera.Phone;
import com.zennedor.earcamera.R;
import com.zennedor.earcamera.stubs.FakeEarCamera;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The home screen finds the camera by Bluetooth and joins its Wi-Fi; and the back press. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityBluetoothTest {
    /**
     * Both permissions are asked for together, and answerBluetooth expects this exact order.
     */
    private static final String[] BT_PERMISSIONS = {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT};
    private FakeEarCamera camera;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private BluetoothAdapter adapter;

    @Before
    public void setUp() {
        Phone.joinWifi("HomeNet");
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        // Some tests destroy the screen themselves, so it is not destroyed again here.
        if (!activity.isDestroyed()) controller.pause().stop().destroy();
        if (camera != null) camera.close();
    }

    private void tapDevice() {
        activity.findViewById(R.id.device_icon_imageview).performClick();
        // Runs what the click posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void grantBluetooth() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(BT_PERMISSIONS);
    }

    /** The phone's permission dialog answers the Bluetooth request. */
    private void answerBluetooth(int result) {
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(BT_PERMISSIONS, asked.requestedPermissions);
        // Consumes any intent queued so far, so later checks see only screens started after the
        // answer.
        shadowOf(activity).getNextStartedActivity();
        // A grant is also recorded for the app, so later permission checks agree with the result
        // passed below.
        if (result == PackageManager.PERMISSION_GRANTED) grantBluetooth();
        activity.onRequestPermissionsResult(asked.requestCode, BT_PERMISSIONS, new int[] {result, result});
    }

    private void found(String name) {
        // Every call broadcasts a device at the same address; only its name differs between calls.
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(device).setName(name);
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Counts network callbacks registered with ConnectivityManager, one for each Wi-Fi request.
     */
    private int networkRequests() {
        return shadowOf(activity.getSystemService(ConnectivityManager.class)).getNetworkCallbacks().size();
    }

    private String nextStarted() {
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Null when nothing was started; each call also removes the intent it returns.
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void foundCameraIsJoinedAndLiveViewOpens() throws Exception {
        camera = new FakeEarCamera("XRH-TX-AISEEMAX", 1100);
        camera.pointAppHere();
        tapDevice();
        answerBluetooth(PackageManager.PERMISSION_GRANTED);
        assertTrue(adapter.isDiscovering());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.load_progress_layout).getVisibility());

        found("JBL Flip 5");
        // An unrelated name fails the camera rule, so no Wi-Fi is requested.
        assertEquals(0, networkRequests());
        found("AISEE_5678");
        // A camera name makes exactly one request, stops discovery and hides the progress panel.
        assertEquals(1, networkRequests());
        assertFalse(adapter.isDiscovering());
        assertEquals(View.GONE, activity.findViewById(R.id.load_progress_layout).getVisibility());

        // On this SDK a WifiNetworkSpecifier request opens the system's own dialog over the home
        // screen (paused); it closes once the phone has joined and the home screen resumes.
        controller.pause();
        Phone.joinWifi("AISEE_5678");
        controller.resume();
        Phone.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null, 10000);
        Intent live = shadowOf(activity).getNextStartedActivity();
        assertEquals(DevicePlayActivity.class.getName(), live.getComponent().getClassName());
        assertEquals("AISEE_5678", live.getStringExtra("device_wifi_ssid"));
        assertEquals("XRH-TX-AISEEMAX", live.getStringExtra("PRODUCT"));
        // The scan's timeout was cancelled when the camera was found.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertNull(nextStarted());
    }

    @Test
    public void refusalsShowToastsElseScanStarts() {
        tapDevice();
        answerBluetooth(PackageManager.PERMISSION_DENIED);
        assertEquals(activity.getString(R.string.Permission_required_to_scan_Bluetooth_devices), ShadowToast.getTextOfLatestToast());
        assertFalse(adapter.isDiscovering());

        grantBluetooth();
        shadowOf(adapter).setEnabled(false);
        tapDevice();
        // With permission but Bluetooth off, the tap asks the system to enable it; cancelling
        // gives a toast and no scan.
        ShadowActivity.IntentForResult enable = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.intent.getAction());
        shadowOf(activity).receiveResult(enable.intent, Activity.RESULT_CANCELED, null);
        assertEquals(activity.getString(R.string.Bluetooth_must_be_turned_on_to_scan_devices), ShadowToast.getTextOfLatestToast());
        assertFalse(adapter.isDiscovering());

        tapDevice();
        enable = shadowOf(activity).getNextStartedActivityForResult();
        // The adapter is turned on before RESULT_OK is delivered, so the scan can start.
        shadowOf(adapter).setEnabled(true);
        shadowOf(activity).receiveResult(enable.intent, Activity.RESULT_OK, null);
        assertTrue(adapter.isDiscovering());
    }

    @Test
    public void scanEndTimeoutOrNoAdapterOpenManualConnect() {
        grantBluetooth();
        tapDevice();
        // Discovery ending with no camera found opens manual connect and hides the progress panel.
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(GoToConnectDeviceActivity.class.getName(), nextStarted());
        assertEquals(View.GONE, activity.findViewById(R.id.load_progress_layout).getVisibility());

        tapDevice();
        // After 9.9 s nothing has opened; the next 100 ms reaches the 10 s timeout, which stops
        // discovery and opens manual connect.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(9900));
        assertNull(nextStarted());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(GoToConnectDeviceActivity.class.getName(), nextStarted());
        assertFalse(adapter.isDiscovering());

        // Without Bluetooth support the scan is skipped and manual connect opens at once.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        tapDevice();
        assertEquals(GoToConnectDeviceActivity.class.getName(), nextStarted());
    }

    @Test
    public void leavingDuringTheScanEndsIt() {
        grantBluetooth();
        tapDevice();
        controller.pause().stop().destroy();
        // Destroying unregisters the found-device receiver, and the pending timeout never fires.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent(BluetoothDevice.ACTION_FOUND)).isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertNull(nextStarted());
    }

    @Test
    public void backTwiceWithinTwoSecondsExits() throws InterruptedException {
        // The app times the presses with System.currentTimeMillis, the real clock here.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(activity.getString(R.string.exit_app), ShadowToast.getTextOfLatestToast());
        // More than 2 s apart, so the second press only shows the toast again.
        Thread.sleep(2100);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(activity.isFinishing());
        // The third press comes within 2 s of the second, so the app exits.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
