package com.zennedor.earcamera;

import android.app.Application;
import android.util.Size;

import com.zennedor.earcamera.Tool.RXHLog;
import com.zennedor.earcamera.Tool.SPUtil;
import com.tencent.bugly.crashreport.CrashReport;

/**
 * <p>Class: App</p>
 * <p>Description: Application class of the app</p>
 */
public class App extends Application {

    /**
     * true: Has fetched camera resolution, false: Not yet fetched the resolution
     * */
    public boolean get_camera_size = false;

    /**
     * Phone camera preview resolution
     * */
    public Size previewSize;

    /**
     * Initializes preferences and, once the privacy policy has been accepted, crash reporting.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // SPUtil must be initialised here, before getInstance() is used on the next lines.
        SPUtil.init(getApplicationContext());
        RXHLog.logCustomMessage("App.onCreate");
        boolean isAgree = SPUtil.getInstance().getBoolean("rxh_is_agreen_privacy", false);
        // Crash reporting starts only after the privacy consent flag has been stored as true; on a
        // fresh install it defaults to false, so nothing is reported.
        if (isAgree) {//Agree to privacy policy, initialize with bugly
            CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);
        }
    }
}
