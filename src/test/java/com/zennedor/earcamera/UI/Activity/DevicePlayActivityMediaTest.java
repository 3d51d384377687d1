/*
 * Tests the live view's photo and record buttons against a FakeEarCamera sending FRAME_SIZE
 * frames. Each test opens the view on AISEE_1234, waits for the first frame to be measured, and
 * afterwards closes the view before the camera. The record test replaces MediaCodec with
 * LaggingEncoder, so stopping must drain delayed output; it then compares the file's length with
 * the bytes fed to the encoder.
 */
package com.zennedor.earcamera.UI.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaCodec;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.zennedor.earcamera.Phone;
import com.zennedor.earcamera.R;
import com.zennedor.earcamera.stubs.FakeEarCamera;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.LockSupport;

/** The live view's photo and record buttons, fed by the camera stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DevicePlayActivityMediaTest {
    private FakeEarCamera camera;
    private ActivityController<DevicePlayActivity> controller;
    private DevicePlayActivity activity;

    @Before
    public void openLiveView() throws Exception {
        Phone.installMediaStore();
        camera = new FakeEarCamera("EARCAMERA", 1000);
        controller = LiveView.open(DevicePlayActivity.class, camera, "AISEE_1234", "EARCAMERA");
        activity = controller.get();
        // The first whole frame is measured for the recorder, and kept for the photo.
        Phone.idleUntil(() -> ShadowLog.getLogsForTag("RXHLog").stream().anyMatch(l -> l.msg.startsWith("视频分辨率:")), 10000);
    }

    @After
    public void tearDown() {
        // Each step is guarded because setup may fail before assigning it; the view closes first
        // so LiveView.close can watch the camera stop streaming.
        if (controller != null) LiveView.close(controller, camera);
        if (camera != null) camera.close();
    }

    private static File[] saved(String folder) {
        // listFiles returns null when the folder is missing; this maps it to an empty array so a
        // test fails on the count instead of crashing.
        File[] files = new File(Environment.getExternalStorageDirectory(), "DCIM/AISEE/" + folder).listFiles();
        return files == null ? new File[0] : files;
    }

    private static boolean successToastShown() {
        Toast toast = ShadowToast.getLatestToast();
        // A success toast has a custom LinearLayout view whose first child is an ImageView; a
        // plain text toast or no toast counts as no success.
        if (toast == null || !(toast.getView() instanceof LinearLayout)) return false;
        ImageView icon = (ImageView) ((LinearLayout) toast.getView()).getChildAt(0);
        return shadowOf(icon.getDrawable()).getCreatedFromResId() == R.mipmap.success_green;
    }

    private static int brightness(int color) {
        return Color.red(color) + Color.green(color) + Color.blue(color);
    }

    @Test
    public void photoButtonSavesCircularJpegOfLastFrame() {
        activity.findViewById(R.id.take_photo_imageview).performClick();

        File[] photos = saved("Image");
        assertEquals(1, photos.length);
        assertTrue(photos[0].getName(), photos[0].getName().matches("IMG_\\d{8}_\\d{6}_\\d{3}\\.jpg"));
        Bitmap photo = BitmapFactory.decodeFile(photos[0].getPath());
        assertEquals(FakeEarCamera.FRAME_SIZE, photo.getWidth());
        // Channel sums run from 0 to 765: the corner is near black, under 30, because the photo
        // keeps only the centred circle, while a point nearer the middle stays bright.
        assertTrue(brightness(photo.getPixel(2, 2)) < 30);
        assertTrue(brightness(photo.getPixel(240, 120)) > 150);
        assertTrue(successToastShown());
    }

    /** An encoder like a phone's: each buffer comes out 300 ms after it went in, later than the next frame. */
    @Implements(MediaCodec.class)
    public static class LaggingEncoder extends ShadowMediaCodec {
        /**
         * volatile so the test thread sees totals written by whichever thread feeds the encoder.
         */
        static volatile long bytesIn;
        /**
         * One ready time per queued input, in microseconds and in queue order; the head is the
         * next output's deadline.
         */
        private final Queue<Long> readyAtUs = new ConcurrentLinkedQueue<>();

        @Implementation
        @Override
        protected void native_queueInputBuffer(int index, int offset, int size, long presentationTimeUs, int flags) {
            bytesIn += size;
            readyAtUs.add(System.nanoTime() / 1000 + 300_000);
            super.native_queueInputBuffer(index, offset, size, presentationTimeUs, flags);
        }

        @Implementation
        @Override
        protected int native_dequeueOutputBuffer(MediaCodec.BufferInfo info, long timeoutUs) {
            Long ready = readyAtUs.peek();
            // Time still to wait for the head; zero when nothing is queued or the deadline has
            // passed.
            long waitUs = ready == null ? 0 : Math.max(0, ready - System.nanoTime() / 1000);
            // Sleeps no longer than the caller's timeout: with a 10000 µs timeout and 250000 µs
            // still to go, it sleeps 10 ms and then returns try-again-later.
            LockSupport.parkNanos(Math.min(waitUs, timeoutUs) * 1000);
            if (waitUs > timeoutUs) return MediaCodec.INFO_TRY_AGAIN_LATER;
            int index = super.native_dequeueOutputBuffer(info, timeoutUs);
            // The ready time is dropped only when a real buffer comes out, so negative info codes
            // keep the deadline for the next call.
            if (index >= 0) readyAtUs.poll();
            return index;
        }
    }

    @Test
    @Config(shadows = LaggingEncoder.class)
    public void recordButtonRecordsVideoWithCover() {
        Phone.installVideoEncoder(FakeEarCamera.FRAME_SIZE, FakeEarCamera.FRAME_SIZE);
        LaggingEncoder.bytesIn = 0;
        ImageView record = activity.findViewById(R.id.record_video_imageview);
        record.performClick();

        for (int id : new int[]{R.id.take_photo_imageview, R.id.photo_libraty_imageview, R.id.right_ear_imageview, R.id.rotato_imageview}) {
            ImageView button = activity.findViewById(id);
            assertFalse(button.isEnabled());
            assertNotNull(button.getColorFilter());
        }
        assertEquals(View.VISIBLE, activity.findViewById(R.id.video_record_info_layout).getVisibility());
        File[] videos = saved("Video");
        assertEquals(1, videos.length);
        assertTrue(videos[0].getName(), videos[0].getName().matches("video_\\d{8}_\\d{6}_\\d{3}\\.mp4"));
        // The cover is a JPEG named like the video, kept under first_frame_image in the app's
        // pictures folder, and it exists as soon as recording starts.
        File cover = new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                "first_frame_image/" + videos[0].getName().replace(".mp4", ".jpg"));
        assertTrue(cover.exists());
        // Waits until the file holds more bytes than one frame's pixel count, which shows encoded
        // data is flowing.
        Phone.idleUntil(() -> videos[0].length() > FakeEarCamera.FRAME_SIZE * FakeEarCamera.FRAME_SIZE, 10000);

        record.performClick();
        Phone.idleUntil(DevicePlayActivityMediaTest::successToastShown, 10000);
        // Stopping waits for the encoder's last frames: every byte it was given is in the file.
        assertEquals(LaggingEncoder.bytesIn, videos[0].length());
        assertTrue(activity.findViewById(R.id.take_photo_imageview).isEnabled());
        assertNull(((ImageView) activity.findViewById(R.id.take_photo_imageview)).getColorFilter());
        assertEquals(View.GONE, activity.findViewById(R.id.video_record_info_layout).getVisibility());
    }
}
