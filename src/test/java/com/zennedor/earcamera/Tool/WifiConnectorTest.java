/*
 * Exercises WifiConnector.connectToWifiWithPermissionCheck with the application and with an
 * activity as context. Outcomes are recorded in order in a StringBuilder, and network requests are
 * counted from the callbacks registered with ConnectivityManager. One test shows refusals with no
 * permissions and with an empty SSID; the other shows permissions asked through the activity and
 * the network requested only after onRequestPermissionsResult reports a grant.
 */
package com.zennedor.earcamera.Tool;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.net.ConnectivityManager;

import com.zennedor.earcamera.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** WifiConnector's permission request and refusals: a refusal requests no network and the caller hears "denied". */
@RunWith(RobolectricTestRunner.class)
public class WifiConnectorTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Outcomes are appended in order, so the string shows both which callbacks fired and how
     * often.
     */
    private final StringBuilder outcome = new StringBuilder();
    private final WifiConnector.PermissionCallback callback = new WifiConnector.PermissionCallback() {
        @Override
        public void onPermissionsGranted() {
            outcome.append("granted;");
        }

        @Override
        public void onPermissionsDenied() {
            outcome.append("denied;");
        }
    };

    private int networkRequests() {
        // Zero registered callbacks is read as no network requested.
        return shadowOf(app.getSystemService(ConnectivityManager.class)).getNetworkCallbacks().size();
    }

    @Test
    public void missingPermissionsOrEmptySsidAreDenied() {
        // With the application as context and no permissions granted, the call answers denied at
        // once.
        new WifiConnector(app).connectToWifiWithPermissionCheck("AISEE_5678", null, WifiConnector.SecurityMode.OPEN, callback);
        assertEquals("denied;", outcome.toString());
        assertEquals(0, networkRequests());

        Phone.grantWifiPermissions();
        // Permissions are granted by now, so this denial comes from the empty SSID alone.
        new WifiConnector(app).connectToWifiWithPermissionCheck("", null, WifiConnector.SecurityMode.OPEN, callback);
        assertEquals("denied;denied;", outcome.toString());
        assertEquals(0, networkRequests());
    }

    @Test
    public void missingPermissionsAreAskedOfTheScreenThenTheNetworkIsRequested() {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        WifiConnector connector = new WifiConnector(screen);
        connector.connectToWifiWithPermissionCheck("AISEE_5678", null, WifiConnector.SecurityMode.OPEN, callback);
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        // Nothing is reported yet; the outcome waits for the permission result.
        assertEquals("", outcome.toString());

        Phone.grantWifiPermissions();
        int[] granted = new int[asked.requestedPermissions.length]; // all PERMISSION_GRANTED (0)
        // The request code and permissions go back exactly as asked, so the connector matches the
        // result to its own request.
        connector.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
        assertEquals("granted;", outcome.toString());
        assertEquals(1, networkRequests());
    }
}
