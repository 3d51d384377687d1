package com.zennedor.earcamera.UI.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.wifi.WifiManager;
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

/** Jobs 2, 3 and 4: the home screen recognises the camera, shows versions and opens the live view. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private FakeEarCamera camera;
    private ActivityController<MainActivity> controller;

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
        if (camera != null) camera.close();
    }

    private MainActivity start(String product, String ssid) throws Exception {
        camera = new FakeEarCamera(product, 1000);
        camera.pointAppHere();
        Phone.joinWifi(ssid);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int icon(MainActivity activity) {
        ImageView icon = activity.findViewById(R.id.device_icon_imageview);
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void cameraSsidShowsNameAndProductAndOpensItsLiveView() throws Exception {
        MainActivity activity = start("TX-BLACK", "AISEE_1234");
        assertEquals("AISEE_1234", text(activity, R.id.name_textview));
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
        assertEquals("disconnect device", text(activity, R.id.name_textview));
        assertEquals(R.mipmap.no_device_connect, icon(activity));
        activity.findViewById(R.id.soft_version_imageview).performClick();
        assertEquals("disconnect device", text(activity, R.id.device_version_textview));

        // The Wi-Fi receiver recognises a camera network joined while the screen is open.
        Phone.joinWifi("LifeCam-7");
        Phone.idleUntil(() -> icon(activity) == R.mipmap.ai_ear_camera_icon, 10000);
        assertEquals("LifeCam-7", text(activity, R.id.name_textview));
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

    @Test
    public void wifiOffAsksToTurnItOn() {
        Phone.grantWifiPermissions();
        RuntimeEnvironment.getApplication().getSystemService(WifiManager.class).setWifiEnabled(false);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("Please turn on Wi-Fi", ShadowToast.getTextOfLatestToast());
    }
}
