/*
 * Opens DevicePlayActivity against a FakeEarCamera and checks what it shows and sends: frames,
 * battery and light icons, mirroring, rotation and zoom on JpegTextureView, the circular mask and
 * the lock. Further tests cover a frame with a lost packet, low-battery alerts when the level
 * crosses 20 or 10 but not while charging, a UdpManager send queued behind destroy, the render
 * thread handling a cut and a rotated JPEG, recording before any frame, and two quick Wi-Fi
 * rebuilds. Private state is read through LiveView.field.
 */
package com.zennedor.earcamera.UI.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.zennedor.earcamera.Phone;
import com.zennedor.earcamera.R;
import com.zennedor.earcamera.Tool.Network.UdpManager;
import com.zennedor.earcamera.UI.Model.DeviceJpegDataModel;
import com.zennedor.earcamera.UI.View.JpegTextureView;
import com.zennedor.earcamera.stubs.FakeEarCamera;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;

/** The live view, and the video and control rules it rests on. */
@RunWith(RobolectricTestRunner.class)
public class DevicePlayActivityTest {
    private FakeEarCamera camera;
    /**
     * Set to null by tests that close the screen themselves, so tearDown does not close it a
     * second time.
     */
    private ActivityController<DevicePlayActivity> controller;

    @After
    public void tearDown() {
        if (controller != null) LiveView.close(controller, camera);
        if (camera != null) camera.close();
    }

    private DevicePlayActivity open() throws Exception {
        // Passes camera.product as the PRODUCT extra, as the home screen would.
        controller = LiveView.open(DevicePlayActivity.class, camera, "AISEE_1234", camera.product);
        return controller.get();
    }

    private static int icon(ImageView view) {
        // Identifies the icon by the resource its drawable was created from.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void liveViewShowsTheCameraAndDrivesIt() throws Exception {
        camera = new FakeEarCamera("EARCAMERA", 1000);
        DevicePlayActivity activity = open();
        LiveView.assertCameraFramesShown(activity, 3);
        ImageView battery = activity.findViewById(R.id.battery_imageview);
        Phone.idleUntil(() -> icon(battery) == R.mipmap.battery_level_100, 5000);

        ImageView light = activity.findViewById(R.id.light_imageview);
        light.performClick();
        // Both the camera's light state and the icon must change, so the tap has to reach the
        // camera over the control link.
        Phone.idleUntil(() -> camera.light && icon(light) == R.mipmap.light_icon_select, 5000);

        JpegTextureView view = activity.findViewById(R.id.jpegglsurfaceview);
        activity.findViewById(R.id.right_ear_imageview).performClick();
        // Right-ear mode mirrors the view horizontally by setting scaleX to -1.
        assertEquals(-1f, view.getScaleX(), 0f);
        activity.findViewById(R.id.rotato_imageview).performClick();
        assertEquals(90f, LiveView.field(view, "base_rotation"));
        activity.findViewById(R.id.video_show_type_2_textview).performClick();
        // field returns Object, so 1.4f is boxed and compared with Float.equals, which needs an
        // exact match.
        assertEquals(1.4f, LiveView.field(view, "zoom_scale"));
        activity.findViewById(R.id.video_show_type_1_textview).performClick();
        assertEquals(1.0f, LiveView.field(view, "zoom_scale"));

        // The mask over the video leaves only the centred circle that photos and videos keep.
        View mask = activity.findViewById(R.id.circle_mask_view);
        Bitmap drawn = Bitmap.createBitmap(mask.getWidth(), mask.getHeight(), Bitmap.Config.ARGB_8888);
        mask.draw(new Canvas(drawn));
        // Pixel (1, 1) lies outside the circle and the centre lies inside it.
        assertEquals(Color.BLACK, drawn.getPixel(1, 1));
        assertEquals(Color.TRANSPARENT, drawn.getPixel(mask.getWidth() / 2, mask.getHeight() / 2));

        activity.findViewById(R.id.lock_imageview).performClick();
        // INVISIBLE rather than GONE, so the hidden controls keep their layout space.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.back_imageview).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.bottom_control_layout).getVisibility());

        // Closing the screen sends "#7".
        assertTrue(camera.isStreaming());
        // Closed inside the test so the wait for "#7" is part of it; nulling the controller keeps
        // tearDown from closing again.
        LiveView.close(controller, camera);
        controller = null;
    }

    @Test
    public void frameWithALostPacketIsDropped() throws Exception {
        camera = new FakeEarCamera("EARCAMERA", 1000);
        camera.losePackets = true; // packet 1 of every odd frame
        for (DeviceJpegDataModel frame : LiveView.assertCameraFramesShown(open(), 4)) {
            // Only even frame numbers get through, since every odd frame lost a packet and is
            // never shown.
            assertEquals(0, frame.frame_index % 2);
        }
    }

    @Test
    public void lowBatteryAlertsOnTierCrossingsAndRefusedLightIsUndone() throws Exception {
        camera = new FakeEarCamera("EARCAMERA", 1000);
        camera.battery = 21;
        DevicePlayActivity activity = open();
        ImageView battery = activity.findViewById(R.id.battery_imageview);
        Phone.idleUntil(() -> icon(battery) == R.mipmap.battery_level_25, 5000);
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
        camera.battery = 20; // crosses 20
        // Each alert is a dialog titled Low battery, so the count of shown dialogs counts the
        // alerts.
        Phone.idleUntil(() -> ShadowDialog.getShownDialogs().size() == 1, 5000);
        assertEquals("Low battery", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        camera.battery = 12; // crosses 15 and 10 while charging: no alert, but the level counts
        camera.charging = true;
        Phone.idleUntil(() -> icon(battery) == R.mipmap.battery_level_charge, 5000);
        camera.charging = false;
        Phone.idleUntil(() -> icon(battery) == R.mipmap.battery_level_25, 5000);
        // Off charge at 12 the icon is the 25 tier again, and there is still one dialog: passing
        // 15 and 10 while charging raised nothing.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        camera.battery = 10; // crosses 10 from 12
        Phone.idleUntil(() -> ShadowDialog.getShownDialogs().size() == 2, 5000);

        // A refusal turns the icon back at once; the clock is held so no info poll does it instead.
        camera.refuseLight = true;
        ImageView light = activity.findViewById(R.id.light_imageview);
        light.performClick();
        // The icon turns on at once, before the camera has answered.
        assertEquals(R.mipmap.light_icon_select, icon(light));
        Phone.runUntil(() -> icon(light) == R.mipmap.light_icon_unselect, 5000);
        assertFalse(camera.light);
    }

    @Test
    public void sendQueuedBeforeDestroyFailsInsteadOfCrashing() throws Exception {
        // A link not owned by any screen, so the test can call destroy on it directly.
        UdpManager udp = new UdpManager("127.0.0.1", 20132, 0, 1000);
        udp.initialize(null);
        Phone.idleUntil(udp::isConnected, 5000);
        // The send waits behind other work on the link's executor until destroy has run.
        CountDownLatch busy = new CountDownLatch(1);
        ((ExecutorService) LiveView.field(udp, "executorService")).execute(() -> {
            try {
                // Holds this task open until the latch is released after destroy.
                busy.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        // Collects the name of whichever callback fires; empty until one does.
        StringBuilder outcome = new StringBuilder();
        udp.sendBytes(new byte[] {0x23, 0x37}, new UdpManager.Send_Data_Callback() {
            @Override
            public void send_data_success(byte[] data) {
                outcome.append("sent");
            }

            @Override
            public void send_data_fail(Exception e) {
                outcome.append("failed");
            }
        });
        // destroy runs while the send is still queued; the latch is released only afterwards, so
        // the send finds the link already destroyed.
        udp.destroy();
        busy.countDown();
        Phone.idleUntil(() -> outcome.length() > 0, 5000);
        // Only the failure callback ran, and the queued send threw nothing.
        assertEquals("failed", outcome.toString());
    }

    @Test
    public void videoViewRotatesNonSquareFramesOutlivesShortOnesAndStopsWithTheScreen() throws Exception {
        camera = new FakeEarCamera("EARCAMERA", 1000);
        DevicePlayActivity activity = open();
        JpegTextureView view = activity.findViewById(R.id.jpegglsurfaceview);
        // Taken before closing so the test can check that this thread ends.
        Thread render = (Thread) LiveView.field(view, "renderThread");
        // Handed the surface the framework gives on the first draw, the view starts drawing.
        SurfaceTexture surface = new SurfaceTexture(0);
        view.setSurfaceTexture(surface);
        // The listener is called by hand with a 640 by 480 size, since Robolectric never supplies
        // the surface.
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, 640, 480);

        DeviceJpegDataModel cut = new DeviceJpegDataModel();
        // A truncated JPEG goes first; the render thread must survive it and still handle the next
        // frame.
        cut.video_jpeg_data = new byte[]{(byte) 0xFF, (byte) 0xD8, 0x00, 0x00}; // a JPEG cut after 4 bytes
        view.displayJpegFrame(cut);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A 640 by 480 frame, wider than tall, compressed at quality 90 and tagged with
        // image_direction 90.
        Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        DeviceJpegDataModel wide = new DeviceJpegDataModel();
        wide.video_jpeg_data = jpeg.toByteArray();
        wide.image_direction = 90;
        view.displayJpegFrame(wide);
        // The rotate-and-crop log line ending in 90.0 shows the wide frame was processed after the
        // cut one.
        Phone.idleUntil(() -> ShadowLog.getLogsForTag("RXHLog").stream().anyMatch(l -> l.msg.equals("图片旋转截取成功:90.0")), 5000);

        LiveView.close(controller, camera);
        controller = null;
        // Closing the screen must also end the render thread.
        Phone.idleUntil(() -> !render.isAlive(), 5000);
    }

    @Test
    public void recordTappedBeforeAnyFrameLeavesNoTimerRunning() throws Exception {
        Phone.installMediaStore();
        camera = new FakeEarCamera("EARCAMERA", 1000);
        DevicePlayActivity activity = open();
        // No frame has been kept yet, so there is nothing to record.
        assertNull(LiveView.field(activity, "snapshot_deviceJpegDataModel"));
        activity.findViewById(R.id.record_video_imageview).performClick();
        // The tap changes nothing: the recording panel stays hidden and the timer flag stays
        // false.
        assertEquals(View.GONE, activity.findViewById(R.id.video_record_info_layout).getVisibility());
        assertEquals(false, LiveView.field(activity, "mIsRecordingTimerRunning"));
    }

    @Test
    public void twoRebuildsQueuedTogetherLeaveOnlyTheNewestLinks() throws Exception {
        camera = new FakeEarCamera("EARCAMERA", 1000);
        DevicePlayActivity activity = open();
        // One frame shows the first links carry video before they are rebuilt.
        LiveView.assertCameraFramesShown(activity, 1);
        // Another camera's Wi-Fi and back within a second: each link is rebuilt twice, 300 ms apart.
        Phone.joinWifi("AISEE_5678");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Phone.joinWifi("AISEE_1234");
        Object video = LiveView.field(activity, "video_udpManager"), control = LiveView.field(activity, "control_udpManager");
        Phone.idleUntil(() -> LiveView.field(activity, "video_udpManager") != video && LiveView.field(activity, "control_udpManager") != control, 5000);
        UdpManager firstVideo = (UdpManager) LiveView.field(activity, "video_udpManager");
        UdpManager firstControl = (UdpManager) LiveView.field(activity, "control_udpManager");
        // The second rebuild replaces the first replacements, and those must then be disconnected.
        Phone.idleUntil(() -> LiveView.field(activity, "video_udpManager") != firstVideo && LiveView.field(activity, "control_udpManager") != firstControl, 5000);
        assertFalse(firstVideo.isConnected());
        assertFalse(firstControl.isConnected());
        // The newest video link carries on, so closing the screen sends it "#7".
        Phone.idleUntil(() -> (boolean) LiveView.field(activity, "is_connected"), 5000);
    }
}
