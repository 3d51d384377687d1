package com.zennedor.earcamera.UI.Activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.zennedor.earcamera.Phone;
import com.zennedor.earcamera.R;
import com.zennedor.earcamera.UI.Model.DeviceJpegDataModel;
import com.zennedor.earcamera.stubs.FakeEarCamera;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** Test helper for the two live views. */
final class LiveView {
    private LiveView() {}

    /** Opens the live view on the camera's Wi-Fi with the extras MainActivity passes (PRODUCT may be null). */
    static <T extends Activity> ActivityController<T> open(Class<T> screen, FakeEarCamera camera, String ssid, String product) {
        camera.pointAppHere();
        Phone.joinWifi(ssid);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("device_wifi_ssid", ssid);
        if (product != null) intent.putExtra("PRODUCT", product);
        return Robolectric.buildActivity(screen, intent).setup();
    }

    /**
     * Waits until count frames reached the live view and checks each one: the camera's JPEG for its
     * frame number, byte for byte (its packets joined in order), of the camera's size. JpegTextureView
     * queues what it is handed until its surface draws it; under Robolectric that surface never comes,
     * so the queue holds the newest frames handed. The snapshot (for photos) and the measured video
     * size must be the camera's too.
     */
    static List<DeviceJpegDataModel> assertCameraFramesShown(Activity activity, int count) throws Exception {
        Object view = activity.findViewById(R.id.jpegglsurfaceview);
        Phone.idleUntil(() -> ((Collection<?>) field(view, "frameQueue")).size() >= count, 10000);
        List<DeviceJpegDataModel> frames = new ArrayList<>((Collection<DeviceJpegDataModel>) field(view, "frameQueue"));
        frames.add((DeviceJpegDataModel) field(activity, "snapshot_deviceJpegDataModel"));
        for (DeviceJpegDataModel frame : frames) {
            assertArrayEquals(FakeEarCamera.drawFrame(frame.frame_index), frame.video_jpeg_data);
            Bitmap bitmap = BitmapFactory.decodeByteArray(frame.video_jpeg_data, 0, frame.video_jpeg_data.length);
            assertEquals(FakeEarCamera.FRAME_SIZE, bitmap.getWidth());
            assertEquals(FakeEarCamera.FRAME_SIZE, bitmap.getHeight());
        }
        assertEquals(true, field(activity, "refresh_video_size"));
        assertEquals(FakeEarCamera.FRAME_SIZE, field(activity, "video_width"));
        return frames;
    }

    /** Closes the screen and waits until it sent "#7" and let its video socket go. */
    static void close(ActivityController<?> controller, FakeEarCamera camera) {
        Activity activity = (Activity) controller.get();
        controller.pause().stop().destroy();
        Phone.idleUntil(() -> !camera.isStreaming() && field(activity, "video_udpManager") == null, 10000);
    }

    /** Reads a private field the screens keep what they were handed in. */
    static Object field(Object owner, String name) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
