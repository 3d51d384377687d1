package com.zennedor.earcamera.Tool;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;

import com.zennedor.earcamera.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** WifiConnector's refusals: no network is requested and the caller hears "denied". */
@RunWith(RobolectricTestRunner.class)
public class WifiConnectorTest {
    private final Application app = RuntimeEnvironment.getApplication();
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
        return shadowOf(app.getSystemService(ConnectivityManager.class)).getNetworkCallbacks().size();
    }

    @Test
    public void missingPermissionsOrEmptySsidAreDenied() {
        new WifiConnector(app).connectToWifiWithPermissionCheck("AISEE_5678", null, WifiConnector.SecurityMode.OPEN, callback);
        assertEquals("denied;", outcome.toString());
        assertEquals(0, networkRequests());

        Phone.grantWifiPermissions();
        new WifiConnector(app).connectToWifiWithPermissionCheck("", null, WifiConnector.SecurityMode.OPEN, callback);
        assertEquals("denied;denied;", outcome.toString());
        assertEquals(0, networkRequests());
    }
}
