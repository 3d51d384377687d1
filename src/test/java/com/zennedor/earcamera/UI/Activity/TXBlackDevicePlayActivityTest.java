package com.zennedor.earcamera.UI.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.util.Size;
import android.view.TextureView;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.zennedor.earcamera.App;
import com.zennedor.earcamera.Phone;
import com.zennedor.earcamera.R;
import com.zennedor.earcamera.stubs.FakeEarCamera;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

/** The TX-BLACK live view, its two modes, the panel swap and the phone's front camera. */
@RunWith(RobolectricTestRunner.class)
public class TXBlackDevicePlayActivityTest {
    private FakeEarCamera camera;
    private ActivityController<TXBlackDevicePlayActivity> controller;

    @After
    public void tearDown() {
        if (controller != null) LiveView.close(controller, camera);
        if (camera != null) camera.close();
    }

    private static CameraCharacteristics lens(int facing) {
        CameraCharacteristics lens = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(lens).set(CameraCharacteristics.LENS_FACING, facing);
        shadowOf(lens).set(CameraCharacteristics.SENSOR_ORIENTATION, 270);
        // The map holds JPEG sizes under the HAL's BLOB format (0x21).
        shadowOf(lens).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(0x21, new Size(1280, 720)).addOutputSize(0x21, new Size(640, 480)).build());
        return lens;
    }

    /** The phone's back and front cameras, and leave to use them. */
    private static void phoneCameras() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(CameraManager.class)).addCamera("0", lens(CameraCharacteristics.LENS_FACING_BACK));
        shadowOf(app.getSystemService(CameraManager.class)).addCamera("1", lens(CameraCharacteristics.LENS_FACING_FRONT));
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
    }

    /** Hands the preview the surface that the framework gives on the first draw; the front camera opens. */
    private static void showPreview(TXBlackDevicePlayActivity activity) {
        TextureView preview = activity.findViewById(R.id.camera_preview_textureview);
        SurfaceTexture surface = new SurfaceTexture(0);
        preview.setSurfaceTexture(surface);
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, 720, 1280);
    }

    private int visibility(int id) {
        return controller.get().findViewById(id).getVisibility();
    }

    @Test
    public void liveViewWithModesPanelSwapAndFrontCamera() throws Exception {
        phoneCameras();
        camera = new FakeEarCamera("TX-BLACK", 1000);
        controller = LiveView.open(TXBlackDevicePlayActivity.class, camera, "AISEE_1234", null);
        TXBlackDevicePlayActivity activity = controller.get();
        LiveView.assertCameraFramesShown(activity, 3);

        // Portrait mode: the phone-camera panel above the video, lock and light in the top row.
        activity.findViewById(R.id.video_show_type_2_textview).performClick();
        assertEquals(View.VISIBLE, visibility(R.id.phone_camera_video_Content_layout));
        assertEquals(View.VISIBLE, visibility(R.id.lock2_imageview));
        assertEquals(View.VISIBLE, visibility(R.id.light2_imageview));
        assertEquals(View.INVISIBLE, visibility(R.id.lock_imageview));
        View panel = activity.findViewById(R.id.phone_camera_video_Content_layout);
        assertEquals(R.id.video_content_layout, ((ConstraintLayout.LayoutParams) panel.getLayoutParams()).bottomToTop);
        // The swap puts the panel below the video.
        activity.findViewById(R.id.switch_site_imageview).performClick();
        ConstraintLayout.LayoutParams swapped = (ConstraintLayout.LayoutParams) panel.getLayoutParams();
        assertEquals(R.id.video_content_layout, swapped.topToBottom);
        assertEquals(R.id.bottom_lineview, swapped.bottomToTop);

        // The preview surface never becomes available under Robolectric; handed one as the framework
        // does on the first draw, the screen opens the front lens (not the back one) and configures
        // its preview session.
        showPreview(activity);
        Phone.idleUntil(() -> LiveView.field(activity, "cameraDevice") != null, 5000);
        assertEquals("1", ((CameraDevice) LiveView.field(activity, "cameraDevice")).getId());
        Phone.idleUntil(() -> LiveView.field(activity, "captureSession") != null, 5000);

        // Ear cleaning mode hides the panel again.
        activity.findViewById(R.id.video_show_type_1_textview).performClick();
        assertEquals(View.INVISIBLE, visibility(R.id.phone_camera_video_Content_layout));
        assertEquals(View.VISIBLE, visibility(R.id.lock_imageview));
        assertEquals(View.INVISIBLE, visibility(R.id.lock2_imageview));

        LiveView.close(controller, camera); // sends "#7"
        controller = null;
    }

    @Test
    public void cameraSizeMeasuredOnAnEarlierVisitStaysAcrossReopening() throws Exception {
        phoneCameras();
        App app = (App) RuntimeEnvironment.getApplication();
        app.get_camera_size = true; // what the front camera delivered on an earlier visit
        app.previewSize = new Size(720, 1280);
        camera = new FakeEarCamera("TX-BLACK", 1000);
        controller = LiveView.open(TXBlackDevicePlayActivity.class, camera, "AISEE_1234", null);
        TXBlackDevicePlayActivity activity = controller.get();
        showPreview(activity);
        Phone.idleUntil(() -> LiveView.field(activity, "captureSession") != null, 5000);
        assertEquals(new Size(720, 1280), LiveView.field(activity, "previewSize"));
        controller.pause().resume(); // e.g. back from the photo library
        Phone.idleUntil(() -> LiveView.field(activity, "captureSession") != null, 5000);
        assertEquals(new Size(720, 1280), LiveView.field(activity, "previewSize"));
    }

    @Test
    public void recordTappedBeforeAnyFrameLeavesNoTimerRunning() throws Exception {
        Phone.installMediaStore();
        camera = new FakeEarCamera("TX-BLACK", 1000);
        controller = LiveView.open(TXBlackDevicePlayActivity.class, camera, "AISEE_1234", null);
        assertNull(LiveView.field(controller.get(), "snapshot_deviceJpegDataModel"));
        controller.get().findViewById(R.id.record_video_imageview).performClick();
        assertEquals(View.GONE, visibility(R.id.video_record_info_layout));
        assertEquals(false, LiveView.field(controller.get(), "mIsRecordingTimerRunning"));
    }
}
