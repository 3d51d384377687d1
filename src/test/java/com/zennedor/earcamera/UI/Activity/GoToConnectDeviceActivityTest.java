/*
 * Tests the screen for joining the camera's Wi-Fi by hand. On a non-camera network it stays open,
 * its button opens the system Wi-Fi settings, and a dot animation runs until a timed window ends.
 * After returning joined to a camera SSID it finishes on resume. With no settings app it shows a
 * toast, and without location permission it asks for it.
 */
package com.zennedor.earcamera.UI.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.zennedor.earcamera.Phone;
import com.zennedor.earcamera.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Connecting by hand. */
@RunWith(RobolectricTestRunner.class)
public class GoToConnectDeviceActivityTest {
    private ActivityController<GoToConnectDeviceActivity> controller;

    @After
    public void tearDown() {
        // Every test opens the screen, so the controller is never null here.
        controller.pause().stop().destroy();
    }

    private GoToConnectDeviceActivity open() {
        controller = Robolectric.buildActivity(GoToConnectDeviceActivity.class).setup();
        return controller.get();
    }

    private static void idle(long ms) {
        // Advances the main looper's clock by ms, running whatever falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void waitsForCameraWifiAndClosesOnIt() {
        Phone.joinWifi("HomeNet");
        GoToConnectDeviceActivity activity = open();
        assertFalse(activity.isFinishing());
        activity.findViewById(R.id.go_to_connect_wifi_layout).performClick();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        TextView dots = activity.findViewById(R.id.animation_textview);
        View sub = activity.findViewById(R.id.sub_textview);
        // Every 300 ms the dots grow by one up to three, then clear and start again.
        for (String expected : new String[] {".", "..", "...", "", "."}) {
            idle(300);
            assertEquals(expected, dots.getText().toString());
        }
        // The hint is still visible after these five steps, 1500 ms of looper time.
        assertEquals(View.VISIBLE, sub.getVisibility());
        // The window is timed with System.currentTimeMillis, the real clock here.
        Phone.idleUntil(() -> sub.getVisibility() == View.INVISIBLE, 15000);
        assertEquals(View.INVISIBLE, dots.getVisibility());

        // Back from the system's Wi-Fi settings, joined to the camera.
        controller.pause();
        Phone.joinWifi("AISEE_1234");
        controller.resume();
        // The check runs on resume and sees the camera SSID.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void noSettingsAppShowsToastAndBackCloses() {
        Phone.joinWifi("HomeNet");
        // checkActivities makes startActivity fail when nothing resolves the intent, as when no
        // settings app is installed.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        GoToConnectDeviceActivity activity = open();
        activity.findViewById(R.id.go_to_connect_wifi_layout).performClick();
        assertEquals(activity.getString(R.string.Unable_to_open_Wi_Fi_settings), ShadowToast.getTextOfLatestToast());
        // The toast does not close the screen; only back does.
        assertFalse(activity.isFinishing());
        activity.findViewById(R.id.back_imageview).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutWifiPermissionAsksForIt() {
        // No permission is granted in this test, so opening asks for location, which Android
        // requires before it reports the Wi-Fi name.
        GoToConnectDeviceActivity activity = open();
        assertEquals(GoToConnectDeviceActivity.REQUEST_WIFI_PERMISSION, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(activity.isFinishing());
    }
}
