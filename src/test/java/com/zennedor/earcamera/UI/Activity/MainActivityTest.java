/*
 * Robolectric tests drive the home screen against a fake camera reached over the network, checking
 * how the screen reacts to the joined Wi-Fi name, the answer to its product query, the version
 * dialog and the taps that open a live view. Each test calls start first, which points the app at
 * the fake camera before it joins a network and builds the activity, so the queries sent on resume
 * can reach the fake. Results are read back from views, from the product stored in shared
 * preferences, and from the next started Intent. tearDown destroys the activity before closing the
 * fake, so queries end while the socket still exists.
 */
package com.zennedor.earcamera.UI.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennedor.earcamera.Phone;
import com.zennedor.earcamera.R;
import com.zennedor.earcamera.stubs.FakeEarCamera;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.time.Duration;

/** The home screen recognises the camera, shows versions and opens the live view. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Replaced mid-test by the tests that silence the camera and bring it back, so tearDown closes
     * whichever instance is current.
     */
    private FakeEarCamera camera;
    private ActivityController<MainActivity> controller;

    @After
    public void tearDown() {
        // Both fields stay null in tests that never reach them, such as the Wi-Fi-off test, which
        // builds no fake camera.
        if (controller != null) controller.pause().stop().destroy();
        if (camera != null) camera.close();
    }

    private MainActivity start(String product, String ssid) throws Exception {
        camera = new FakeEarCamera(product, 1000);
        camera.pointAppHere();
        Phone.joinWifi(ssid);
        // setup runs create, start and resume, so the Wi-Fi check and the delayed device query are
        // already scheduled when this returns.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    private static String text(MainActivity activity, int id) {
        // Throws ClassCastException if the id names a view that is not a TextView.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int icon(MainActivity activity) {
        ImageView icon = activity.findViewById(R.id.device_icon_imageview);
        // Returns the resource id the drawable was inflated from, so a test can compare it
        // directly with an R.mipmap id.
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void cameraSsidShowsNameAndProductAndOpensItsLiveView() throws Exception {
        MainActivity activity = start("TX-BLACK", "AISEE_1234");
        assertEquals("AISEE_1234", text(activity, R.id.name_textview));
        // The answered product is stored under the SSID plus "_product", here
        // "AISEE_1234_product"; polling waits up to 10 seconds for the query and its answer.
        Phone.idleUntil(() -> "TX-BLACK".equals(activity.getSharedPreferences().getString("AISEE_1234_product", null)), 10000);
        assertEquals(R.mipmap.txblack_icon, icon(activity));

        activity.findViewById(R.id.device_icon_imageview).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(TXBlackDevicePlayActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("AISEE_1234", next.getStringExtra("device_wifi_ssid"));
    }

    @Test
    public void otherSsidShowsNoDeviceUntilTheCameraWifiComesUp() throws Exception {
        MainActivity activity = start("EARCAMERA", "HomeNet");
        // A network name the screen does not treat as a camera leaves the no-device text, icon,
        // and version field in place.
        assertEquals("disconnect device", text(activity, R.id.name_textview));
        assertEquals(R.mipmap.no_device_connect, icon(activity));
        activity.findViewById(R.id.soft_version_imageview).performClick();
        assertEquals("disconnect device", text(activity, R.id.device_version_textview));

        // The Wi-Fi receiver recognises a camera network joined while the screen is open.
        Phone.joinWifi("LifeCam-7");
        Phone.idleUntil(() -> icon(activity) == R.mipmap.ai_ear_camera_icon, 10000);
        assertEquals("LifeCam-7", text(activity, R.id.name_textview));
        activity.findViewById(R.id.device_icon_imageview).performClick();
        assertEquals("LifeCam-7", shadowOf(activity).getNextStartedActivity().getStringExtra("device_wifi_ssid"));
        // Joining the network mid-screen also stores the product answered for it under
        // "LifeCam-7_product".
        assertEquals("EARCAMERA", activity.getSharedPreferences().getString("LifeCam-7_product", null));
    }

    @Test
    public void versionDialogAsksTheCameraThenDeviceIconOpensLiveView() throws Exception {
        MainActivity activity = start("EARCAMERA", "LifeCam-7");
        // Tapped before the device query (500 ms after resume), so the dialog asks with 0x66 0x00 0x02.
        activity.findViewById(R.id.soft_version_imageview).performClick();
        View dialog = activity.findViewById(R.id.version_layout);
        assertEquals(View.VISIBLE, dialog.getVisibility());
        assertEquals("1.0.1", text(activity, R.id.app_version_textview));
        Phone.idleUntil(() -> camera.version.equals(text(activity, R.id.device_version_textview)), 10000);
        // The dialog's query fills only the version field; the product key stays empty until the
        // device query runs.
        assertNull(activity.getSharedPreferences().getString("LifeCam-7_product", null));
        activity.findViewById(R.id.ok_textview).performClick();
        assertEquals(View.INVISIBLE, dialog.getVisibility());

        Phone.idleUntil(() -> "EARCAMERA".equals(activity.getSharedPreferences().getString("LifeCam-7_product", null)), 10000);
        activity.findViewById(R.id.device_icon_imageview).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(DevicePlayActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("EARCAMERA", next.getStringExtra("PRODUCT"));
        assertEquals("LifeCam-7", next.getStringExtra("device_wifi_ssid"));
    }

    /** Runs the main looper while the given real time passes. */
    private static void idleFor(long millis) {
        // The deadline is wall-clock time, and the 5 second margin keeps idleUntil from timing out
        // before the deadline passes.
        long end = System.currentTimeMillis() + millis;
        Phone.idleUntil(() -> System.currentTimeMillis() > end, millis + 5000);
    }

    @Test
    public void wifiAnnouncedAgainDuringAQueryStillRecognisesTheCameraOnceItIsBack() throws Exception {
        MainActivity activity = start("TX-BLACK", "AISEE_1234");
        // With the fake closed, the first query goes unanswered, so the second Wi-Fi announcement
        // arrives while that query is still waiting.
        camera.close();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // Announced again within the first query's 200 ms receive timeout.
        Phone.joinWifi("AISEE_1234");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // The new fake is built only after the repeated announcement, so recognition has to come
        // from a query sent after the camera is back.
        camera = new FakeEarCamera("TX-BLACK", 1000);
        Phone.idleUntil(() -> icon(activity) == R.mipmap.txblack_icon, 10000);
    }

    @Test
    public void versionTappedTwiceWhileTheCameraIsSilentIsAnsweredOnceItIsBack() throws Exception {
        MainActivity activity = start("EARCAMERA", "LifeCam-7");
        camera.close();
        View version = activity.findViewById(R.id.soft_version_imageview);
        version.performClick();
        // The first query times out while the main looper waits, and the second tap replaces it
        // then: its socket on port 20128 must not outlive it, and its queued errors must not act
        // on the second query, which connects behind them.
        Thread.sleep(300);
        version.performClick();
        Thread.sleep(50);
        // The camera returns only after the second tap, so the version can come only from the
        // replacing query.
        camera = new FakeEarCamera("EARCAMERA", 1000);
        Phone.idleUntil(() -> camera.version.equals(text(activity, R.id.device_version_textview)), 10000);
    }

    @Test
    public void leavingTheScreenEndsItsQueries() throws Exception {
        start("EARCAMERA", "LifeCam-7");
        camera.close();
        controller.get().findViewById(R.id.soft_version_imageview).performClick();
        // Lets the version query and the screen's own queries run against the silent camera for
        // 1.5 seconds while the screen is open.
        idleFor(1500);
        controller.pause().stop().destroy();
        controller = null;
        // Binds loopback port 21128 and listens; a receive that times out after 100 ms shows that
        // no datagram arrived after destroy.
        try (DatagramSocket silentCamera = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 21128))) {
            silentCamera.setSoTimeout(100);
            // Idling 2.5 seconds gives any query that outlived the screen time to send before the
            // receive is tried.
            idleFor(2500);
            assertThrows(SocketTimeoutException.class, () -> silentCamera.receive(new DatagramPacket(new byte[64], 64)));
        }
    }

    @Test
    public void wifiOffAsksToTurnItOn() {
        Phone.grantWifiPermissions();
        // Wi-Fi is turned off before setup so the check made as the screen comes up already sees
        // it disabled.
        RuntimeEnvironment.getApplication().getSystemService(WifiManager.class).setWifiEnabled(false);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("Please turn on Wi-Fi", ShadowToast.getTextOfLatestToast());
    }
}
