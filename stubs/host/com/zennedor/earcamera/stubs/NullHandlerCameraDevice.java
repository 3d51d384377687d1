package com.zennedor.earcamera.stubs;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraDeviceImpl;

import java.util.List;

/**
 * Stand-in for the null Handler that android.hardware.camera2's CameraDevice.createCaptureSession
 * accepts: Android then calls back on the calling thread's looper, while Robolectric's
 * ShadowCameraDeviceImpl posts to the Handler it is given and fails on null (the TX-BLACK screen's
 * front-camera preview passes null). This shadow extends it and hands it a Handler on the current
 * thread's looper in that case; everything else stays Robolectric's.
 * Registered for every test and the start in robolectric.properties (shadows=...).
 */
@Implements(className = "android.hardware.camera2.impl.CameraDeviceImpl", isInAndroidSdk = false)
public class NullHandlerCameraDevice extends ShadowCameraDeviceImpl {

    @Implementation
    @Override
    protected void createCaptureSession(List<Surface> outputs, CameraCaptureSession.StateCallback callback, Handler handler)
            throws CameraAccessException {
        super.createCaptureSession(outputs, callback, handler != null ? handler : new Handler(Looper.myLooper()));
    }
}
