/*
 * Shows a live JPEG stream from a Wi-Fi device next to the phone's front camera preview, and lets
 * the user take photos, record video, switch the device light and rearrange the layout. Each video
 * datagram is queued, under lock, to the single-thread executorService, which joins a frame's
 * packets, draws the frame in jpegglsurfaceview, keeps it as the snapshot for photos and
 * recording, and passes it to video_record_executorService for encoding. A second UDP link is
 * polled every second for battery and light state and is rebuilt when replies stop for over three
 * seconds. A Wi-Fi broadcast receiver builds both links when an accepted network connects and
 * finishes the activity when the name is rejected or the connection drops. onDestroy closes the
 * camera and control link and, directly or after the stop command is sent, the video link, the
 * executors and any recording.
 */
package com.zennedor.earcamera.UI.Activity;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Size;
import android.util.TypedValue;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.zennedor.earcamera.App;
import com.zennedor.earcamera.R;
import com.zennedor.earcamera.Tool.CustomVideoEncoder;
import com.zennedor.earcamera.Tool.EARCVideoFrameRateTool;
import com.zennedor.earcamera.Tool.Image.ImageSaveUtil;
import com.zennedor.earcamera.Tool.Image.RXHJpegDataTool;
import com.zennedor.earcamera.Tool.Image.VideoSaveUtil;
import com.zennedor.earcamera.Tool.Network.UdpCallback;
import com.zennedor.earcamera.Tool.Network.UdpManager;
import com.zennedor.earcamera.Tool.RXHLog;
import com.zennedor.earcamera.Tool.RXHUiTool;
import com.zennedor.earcamera.Tool.TextureViewScaleHelper;
import com.zennedor.earcamera.Tool.ToastUtils;
import com.zennedor.earcamera.Tool.WifiNameTool;
import com.zennedor.earcamera.UI.Model.DeviceJpegDataModel;
import com.zennedor.earcamera.UI.Model.DeviceJpegPackageDataModel;
import com.zennedor.earcamera.UI.View.CircleMaskView;
import com.zennedor.earcamera.UI.View.JpegGLSurfaceView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Work is spread over the main looper (UI, camera callbacks, the poll and reconnect timers), the
 * executorService thread that joins packets, the video_record_executorService thread that encodes,
 * and the threads UdpManager uses for its callbacks.
 */
public class TXBlackDevicePlayActivity extends AppCompatActivity {

    private String PRODUCT;

    /**
     * Shows the phone's front camera; its surface listener opens the camera when the surface
     * appears and closes it when the surface goes away.
     */
    private TextureView camera_preview_textureview;
    /**
     * Set by stateCallback.onOpened and cleared by closeCamera; startPreview builds its requests
     * from it, so it must be set first.
     */
    private CameraDevice cameraDevice;
    /**
     * Assigned in onConfigured; closed by closeCamera, and by the probe listener before a restart.
     */
    private CameraCaptureSession captureSession;
    /**
     * Rebuilt by each startPreview; onConfigured adds the auto control mode before starting the
     * repeating request.
     */
    private CaptureRequest.Builder previewRequestBuilder;
    /**
     * Id of the first front-facing camera found by realOpenCamera.
     */
    private String cameraId;
    /**
     * Size used for the preview buffer and the probe ImageReader. Seeded in onCreate from App,
     * picked by realOpenCamera while no measured size exists, and replaced by the size of a real
     * frame in the probe listener.
     */
    private Size previewSize;
    /**
     * True once a real preview frame has given the camera's output size. Copied from App in
     * onCreate, so after one instance measures it, later instances open with the stored size and
     * run no probe; startPreview only adds the probe reader while this is false.
     */
    private boolean get_camera_size = false;
    /** The probing reader of startPreview, closed with the camera. */
    private ImageReader probe_imageReader;

    /**
     * Non-null only during a recording: set on the UI thread by start_record_video and cleared on
     * the recording executor when stop finishes or start fails. record_video_data_and_frame_index
     * treats null as not recording.
     */
    private CustomVideoEncoder videoEncoder;
    private boolean is_video_recording = false;

    /**
     * Device frame index last counted for the encoder; indexes run 0 to 255 and wrap, as
     * record_video_data_and_frame_index counts them.
     */
    private int last_record_frame_index = 0;
    /**
     * Encoder frame size; 480x480 until the first joined frame is decoded, then that frame's width
     * and height.
     */
    private int video_width = 480;
    private int video_height = 480;
    /**
     * Set once the first joined frame has been decoded for its size, so later frames skip that
     * decode.
     */
    private boolean refresh_video_size = false;

    private CircleMaskView circle_mask_view;
    /**
     * Draws each joined frame and takes zoom, mirroring and base rotation from the controls.
     */
    private JpegGLSurfaceView jpegglsurfaceview;

    private UdpManager video_udpManager;
    /**
     * Frame being assembled on the executorService thread; replaced each time a packet with
     * package_index 0 arrives.
     */
    private DeviceJpegDataModel deviceJpegDataModel;
    /**
     * The frame that was in assembly before the current one. Non-null means deviceJpegDataModel
     * has been created, so middle and last packets are only appended while it is set; packets of
     * the first frame started after connecting are therefore not collected.
     */
    private DeviceJpegDataModel last_deviceJpegDataModel;

    /**
     * True while the controls are turned 90 degrees; toggled by the rotate button and cleared when
     * portrait mode is chosen.
     */
    private boolean is_landscape = false;

    private ImageView back_imageview;//屏幕左上角返回键
    private ImageView take_photo_imageview;//屏幕右下角拍照键
    private ImageView lock_imageview;//屏幕锁定-顶部款
    private View bottom_lineview;//屏幕底部分隔线
    private ConstraintLayout bottom_control_layout;//底部控制布局
    private ImageView light_imageview;//灯光开关-底部款
    private ImageView battery_imageview;//剩余电池显示
    private ImageView right_ear_imageview;//左右耳切换控制-底部款
    private ImageView rotato_imageview;//旋转控制
    private ImageView record_video_imageview;//录制视频
    private ImageView photo_libraty_imageview;//相册中心
    private ImageView switch_site_imageview;//是否切换相机和视频图像位置

    private TextView type_1_index_1_textview;//模式领域名称文字索引1
    private TextView type_1_index_2_textview;//模式领域名称文字索引2
    private TextView type_1_index_3_textview;//模式领域名称文字索引3
    private TextView type_1_index_4_textview;//模式领域名称文字索引4

    private TextView type_2_index_1_textview;//竖屏模式名称文字索引1
    private TextView type_2_index_2_textview;//竖屏模式名称文字索引2
    private TextView type_2_index_3_textview;//竖屏模式名称文字索引3
    private TextView type_2_index_4_textview;//竖屏模式名称文字索引4

    private ConstraintLayout video_show_type_1_layout;//左侧模式领域名称文字索引布局
    private ConstraintLayout video_show_type_2_layout;//右侧竖屏模式名称文字索引布局
    private ConstraintLayout video_content_layout;

    private TextView video_show_type_1_textview;
    private TextView video_show_type_2_textview;
    private ConstraintLayout phone_camera_video_Content_layout;
    private ConstraintLayout top_show_type2_layout;

    private ImageView lock2_imageview;
    private ImageView light2_imageview;

    /**
     * Common width of the two mode labels in the non-Chinese layout: the wider name measured at 14
     * sp plus 10 dp. It stays 0 in the Chinese layout.
     */
    private float type_text_max_width;

    private ConstraintLayout video_record_info_layout;
    private TextView video_record_time_textview;

    /**
     * Set when the start command is sent; send_close_video_data sends the stop command only while
     * it is true and clears it first, so the stop goes out once.
     */
    private boolean is_video_playing = false;
    /**
     * Created with the activity on the main thread, so the timer's updates post to the main
     * looper.
     */
    private Handler mRecordTimeHandler = new Handler();
    /**
     * Wall-clock start of the current recording; the shown time is measured from it.
     */
    private long mRecordingStartTime = 0;
    /**
     * Cleared by stopRecordingTimer so an update already running does not post another.
     */
    private boolean mIsRecordingTimerRunning = false;
    /**
     * Battery level from the previous info reply, starting at 100. An alert shows when the level
     * falls to or below the next step of 20, 15, 10, 5 or 0 beneath this value; see the control
     * link's onDataReceived.
     */
    private int low_battery_alert_value = 100;

    // 摄像头预览监听器
    private final TextureView.SurfaceTextureListener surfaceTextureListener = new TextureView.SurfaceTextureListener() {
        // Called once the TextureView surface exists; together with onResume and the permission
        // result this is where the camera gets opened.
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            openCamera(); // 摄像头准备好后开始预览
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        }

        // Returning true leaves releasing the SurfaceTexture to the TextureView; the camera is
        // closed first so nothing keeps drawing into it.
        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            closeCamera();
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            // 预览更新
        }
    };

    // 摄像头状态回调
    private final CameraDevice.StateCallback stateCallback = new CameraDevice.StateCallback() {
        // openCamera is given a null handler, so these run on the looper of the thread that opened
        // the camera, the main thread here. A newly opened device is stored and previewed; on
        // disconnect or error the device is closed.
        @Override
        public void onOpened(CameraDevice camera) {
            // The device must be stored before startPreview, which builds its request and session
            // from cameraDevice.
            cameraDevice = camera;
            startPreview();
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            camera.close();
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            camera.close();
        }
    };

    // 开始预览
    private void startPreview() {
        // Points a repeating preview request at the TextureView and, while the output size is
        // unmeasured, also at a YUV ImageReader used as a probe. The probe listener compares each
        // frame's size with previewSize; on a mismatch it closes the session and reader, stores
        // the real size here and in App, restarts the preview without a probe and refits the view
        // transform. Any exception is only printed.
        try {
            SurfaceTexture texture = camera_preview_textureview.getSurfaceTexture();
            // With no stored or chosen size, 1280x720 is used and kept in previewSize so the probe
            // reader gets the same size.
            if (previewSize != null) {
                texture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
            } else {
                previewSize = new Size(1280, 720);
                texture.setDefaultBufferSize(1280, 720);
            }
            // One Surface wraps the TextureView's buffer and serves as both a request target and a
            // session output.
            Surface surface = new Surface(texture);
            previewRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            previewRequestBuilder.addTarget(surface);
            List<Surface> surfaceList = Arrays.asList(surface);
            // The probe runs only while the size is unmeasured, so a restart with the measured
            // size builds a session with the view surface alone.
            if (get_camera_size == false) {
                RXHLog.logCustomMessage("get_camera_size");
                //创建一个ImageReader对象用于获取处理预览帧
                ImageReader imageReader = ImageReader.newInstance(
                        previewSize.getWidth(),
                        previewSize.getHeight(),
                        ImageFormat.YUV_420_888, // 使用YUV格式
                        6 // 缓冲区大小，根据需要调整
                );
                // Kept in a field so closeCamera can close the reader if the activity pauses
                // before the probe finishes.
                probe_imageReader = imageReader;
                previewRequestBuilder.addTarget(imageReader.getSurface());
                // The session must list the reader's surface too, since every request target has
                // to be one of the session's outputs.
                surfaceList = Arrays.asList(surface, imageReader.getSurface());

                // Runs on the main looper for each frame. acquireLatestImage drops older queued
                // frames; a null image makes getWidth throw, which ends in the catch and is only
                // logged. The finally closes the image so the reader's buffers are returned.
                imageReader.setOnImageAvailableListener(reader -> {
                    Image image = null;
                    try {
                        image = reader.acquireLatestImage();
                        int actualWidth = image.getWidth();
                        int actualHeight = image.getHeight();
                        RXHLog.logCustomMessage("previewSize: " + actualWidth + "x" + actualHeight);
                        // Example: previewSize is 720x1280 after the sensor swap but frames arrive
                        // as 1280x720, so the sizes differ and the preview restarts at 1280x720.
                        // While the sizes agree nothing changes and every frame is just closed.
                        if (previewSize == null || previewSize.getWidth() != actualWidth || previewSize.getHeight() != actualHeight) {
                            if(captureSession != null){
                                // Closing the session stops the repeating request before the
                                // reader it targets is closed.
                                captureSession.close();
                            }
                            if(imageReader != null){
                                imageReader.close();
                            }

                            // Set before the restart so the startPreview it calls adds no new
                            // probe reader.
                            get_camera_size = true;
                            // Set before the restart: on the main looper runOnUiThread runs it at
                            // once, and startPreview sizes the buffer from previewSize.
                            previewSize = new Size(actualWidth, actualHeight);
                            // runOnUiThread runs this inline on the main looper, so the new
                            // session is requested before the App fields below are written.
                            runOnUiThread( ()->{
                                startPreview();
                            });

                            //如果previewsize改变 则保存相机尺寸
                            App app = (App)getApplication();
                            app.previewSize = previewSize;
                            app.get_camera_size = true;

                            // Refits the center-crop transform to the measured size using the
                            // view's current width and height.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    int viewWidth = camera_preview_textureview.getWidth();
                                    int viewHeight = camera_preview_textureview.getHeight();
                                    TextureViewScaleHelper.setTextureViewTransform(camera_preview_textureview, viewWidth, viewHeight,
                                            previewSize.getWidth(), previewSize.getHeight(),
                                            0, TextureViewScaleHelper.FillMode.CENTER_CROP);
                                }
                            });
                        }
                    } catch (Exception e) {
                        RXHLog.logCustomMessage(e.getMessage());
                    } finally {
                        if(image != null){
                            image.close();
                        }
                    }
                }, new Handler(Looper.getMainLooper()));
            }

            // A null handler makes the session callbacks run on the current thread's looper, the
            // main one here. onConfigured stores the session and starts the repeating request with
            // no capture callback; onConfigureFailed does nothing, so the preview stays blank.
            cameraDevice.createCaptureSession(surfaceList, new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession session) {
                    captureSession = session;
                    previewRequestBuilder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
                    try {
                        captureSession.setRepeatingRequest(previewRequestBuilder.build(), null, null);
                    } catch (CameraAccessException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session) {
                }
            }, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Without the camera permission a request is made with code 100 and the camera opens later
     * from onRequestPermissionsResult once granted.
     */
    private void openCamera() {
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, 100);
            return;
        }
        realOpenCamera();
    }

    /**
     * Handles only request code 100. On grant the camera opens at once if the surface exists,
     * otherwise the listener is set so onSurfaceTextureAvailable opens it; on refusal a toast
     * shows and the camera stays closed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 100) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (camera_preview_textureview.isAvailable()) {
                    openCamera();
                } else {
                    camera_preview_textureview.setSurfaceTextureListener(surfaceTextureListener);
                }
            } else {
                Toast.makeText(this, getString(R.string.Camera_permission_required_to_preview), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Takes the first front-facing camera, picks previewSize from its sizes when no measured size
     * exists, turns it to portrait for a sideways sensor, fits the view transform and opens the
     * device. The loop breaks after the first front camera.
     */
    private void realOpenCamera() {
        try {
            CameraManager manager = (CameraManager) getSystemService(CAMERA_SERVICE);
            String[] cameraIdList = manager.getCameraIdList();

            for (String id : cameraIdList) {
                CameraCharacteristics characteristics = manager.getCameraCharacteristics(id);
                Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                if (facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT) {
                    cameraId = id;

                    StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                    // Preview candidates are taken from the JPEG output sizes.
                    Size[] sizes = map.getOutputSizes(ImageFormat.JPEG);
                    // Logs each size only.
                    for(int i = 0 ; i < sizes.length ; i++){
                        RXHLog.logCustomMessage("输出尺寸:" + sizes[i].getWidth() + "x" + sizes[i].getHeight());
                    }

                    // A view not yet laid out reports 0 here; see chooseOptimalPreviewSize for how
                    // that ends.
                    int viewWidth = camera_preview_textureview.getWidth();
                    int viewHeight = camera_preview_textureview.getHeight();
                    // A measured size, stored or from the probe, is kept instead of choosing one.
                    if(get_camera_size == false){
                        previewSize = chooseOptimalPreviewSize(sizes, viewWidth, viewHeight);
                    }

                    // rotation is only read for the log line below; the transform is applied with
                    // rotation 0.
                    int rotation = TextureViewScaleHelper.getDisplayRotationDegrees(this);
                    // 获取传感器方向
                    int sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
                    // 如果需要交换宽高
                    if (get_camera_size == false && (sensorOrientation == 90 || sensorOrientation == 270)) {
                        // With the sensor mounted at 90 or 270 degrees, the size just chosen is
                        // swapped to match a portrait view; for example 1280x720 becomes 720x1280.
                        // A measured size is already the one the camera delivers and stays.
                        previewSize = new Size(previewSize.getHeight(), previewSize.getWidth());
                    }
                    // Applied before the camera opens, so the first frames already show with the
                    // fitted transform.
                    TextureViewScaleHelper.setTextureViewTransform(camera_preview_textureview, viewWidth, viewHeight,
                            previewSize.getWidth(), previewSize.getHeight(),
                            0, TextureViewScaleHelper.FillMode.CENTER_CROP);

                    RXHLog.logCustomMessage("previewSize: " + previewSize.getWidth() + "x" + previewSize.getHeight());
                    RXHLog.logCustomMessage("viewSize: " + viewWidth + "x" + viewHeight + " rotation:" + rotation );

                    break;
                }
            }

            // Opening is asynchronous; stateCallback.onOpened continues with startPreview.
            manager.openCamera(cameraId, stateCallback, null);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    // 选择最优预览尺寸
    private Size chooseOptimalPreviewSize(Size[] choices, int maxWidth, int maxHeight) {
        // Keeps sizes whose width-to-height ratio is within 0.1 of the view's, then takes the
        // smallest that covers the view on both sides, else the largest smaller one, else a
        // fallback. Example: a 1280x720 view (1.78) with options 1920x1080, 1280x720 and 640x480
        // drops 640x480 for its 1.33 ratio, and 1280x720 wins as the smaller covering size. Areas
        // are compared as long.
        List<Size> bigEnough = new ArrayList<>(); // 比目标尺寸大的
        List<Size> notBigEnough = new ArrayList<>(); // 比目标尺寸小的
        // A portrait 1080x1920 view gives 0.5625, so landscape options such as 1920x1080 (1.78)
        // all miss and the fallback is used. A view with 0 width or height yields NaN, Infinity or
        // 0, which matches no option either.
        double aspectRatio = (double) maxWidth / maxHeight; // 目标宽高比，例如16/9 ≈ 1.78

        // 遍历支持的尺寸，过滤出接近目标宽高比（0.1以内）的尺寸
        for (Size option : choices) {
            double currentAspectRatio = (double) option.getWidth() / option.getHeight();
            if (Math.abs(currentAspectRatio - aspectRatio) < 0.1) {
                if (option.getWidth() >= maxWidth && option.getHeight() >= maxHeight) {
                    bigEnough.add(option);
                } else {
                    notBigEnough.add(option);
                }
            }
        }

        // 优先选择比目标尺寸大的尺寸中面积最小的，否则选择较小尺寸中面积最大的
        if (bigEnough.size() > 0) {
            return Collections.min(bigEnough, Comparator.comparingLong((Size size) -> (long) size.getWidth() * size.getHeight()));
        } else if (notBigEnough.size() > 0) {
            return Collections.max(notBigEnough, Comparator.comparingLong((Size size) -> (long) size.getWidth() * size.getHeight()));
        } else {
            RXHLog.logCustomMessage("Couldn't find any suitable preview size, defaulting to choices[1]");
            // choices[1] when there are at least two options, else choices[0].
            return choices.length > 1 ? choices[1] : choices[0];
        }

    }

    /**
     * Reopens the camera after onPause: directly when the surface still exists, otherwise through
     * the surface listener.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (camera_preview_textureview.isAvailable()) {
            openCamera();
        } else {
            camera_preview_textureview.setSurfaceTextureListener(surfaceTextureListener);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The camera is let go in the background; onResume opens it again.
        closeCamera();
    }

    /**
     * The session is closed before the device, then the probing reader, and the fields are cleared
     * so a later open starts fresh.
     */
    private void closeCamera() {
        RXHLog.logCustomMessage("size:" + camera_preview_textureview.getWidth() + "*" + camera_preview_textureview.getHeight());
        // Each close is null-checked, so a second call, as onPause then onDestroy make, finds
        // cleared fields and does nothing.
        if (captureSession != null) {
            captureSession.close();
            captureSession = null;
        }
        if (cameraDevice != null) {
            cameraDevice.close();
            cameraDevice = null;
        }
        if (probe_imageReader != null) {
            probe_imageReader.close();
            probe_imageReader = null;
        }
    }

    /**
     * executorService reassembles video packets on one thread. lock guards it between the receive
     * callback's check and submit and teardown's shutdown and nulling.
     */
    private ExecutorService executorService;
    private Lock lock;

    /**
     * Single thread that encodes frames in order; the encoder's start and stop are queued here
     * too, so start runs before frames queued after it and stop after frames already queued.
     */
    private ExecutorService video_record_executorService;
    private Lock video_record_lock;

    /**
     * Guards snapshot_deviceJpegDataModel and the one-time size decode between the packet thread
     * and the UI actions that read the snapshot.
     */
    private Lock snapshot_lock;
    /**
     * Last fully joined frame; photos and the recording's first image are made from it.
     */
    private DeviceJpegDataModel snapshot_deviceJpegDataModel;

    /**
     * While true the back button, bottom controls and mode labels are hidden.
     */
    private boolean is_locked = false;//是否锁定
    /**
     * Flipped at once by the light buttons, restored if the device rejects the command, and
     * overwritten by each info reply.
     */
    private boolean is_light_on = false;//控制灯光是否开启
    /**
     * Set when the video link connects or any video datagram arrives and cleared by its
     * onDisconnected; onDestroy sends the stop command only while it is true.
     */
    private boolean is_connected = false;
    /**
     * Consecutive poll time-outs on the video link; any received datagram resets it.
     */
    private int Poll_timed_out_count = 0;
    private long Poll_timed_out_interval = 0;

    /**
     * Registered in onCreate and unregistered in onDestroy.
     */
    private BroadcastReceiver wifiReceiver;
    private String device_ssid;
    /**
     * Fed every packet's frame index; its frame_rate sets the encoder's frame rate.
     */
    private EARCVideoFrameRateTool frame_rate_tool;

    /**
     * SSID the links were last built for; repeated broadcasts for the same network leave the links
     * alone, and a disconnect or rejected name clears it.
     */
    private String last_wifi_ssid = null;
    /**
     * Last value given to jpegglsurfaceview.setScale; photos and the recording's first image use
     * it.
     */
    private double scale = 1.0;

    /**
     * False mirrors the live view, recorded frames and photos.
     */
    private boolean is_right_ear = true;
    /**
     * Chooses whether the phone camera area sits above or below the device video in portrait mode.
     */
    private boolean is_camera_on_top = true;

    /**
     * Posting the runnable runs it on a later main-loop pass; it then reposts itself every second
     * until stopPeriodicTask.
     */
    private void startPeriodicTask() {
        handler.post(deviceInfoRunnable);
    }

    /**
     * Removes the pending poll so the one-second cycle ends.
     */
    private void stopPeriodicTask() {
        handler.removeCallbacks(deviceInfoRunnable);
    }

    /**
     * Order matters: the executors and locks exist before the Wi-Fi receiver can call
     * re_init_video_UdpManager, which checks executorService, and before any datagram arrives. The
     * UDP links are first built only from that receiver.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        App app = (App)getApplication();
        // Restores a size measured by an earlier instance so no probe is needed.
        get_camera_size = app.get_camera_size;
        previewSize = app.previewSize;

        // 获取传递的数据
        Intent intent = getIntent();
        PRODUCT = intent.getStringExtra("PRODUCT");
        // One thread keeps packets in arrival order while frames are joined.
        executorService = Executors.newSingleThreadExecutor();
        lock = new ReentrantLock();

        video_record_executorService = Executors.newSingleThreadExecutor();
        video_record_lock = new ReentrantLock();

        snapshot_lock = new ReentrantLock();

        device_ssid = intent.getStringExtra("device_wifi_ssid");
        frame_rate_tool = new EARCVideoFrameRateTool(this);
        frame_rate_tool.setSsid(device_ssid);

        // initView sets the content view and the view fields that initListener and the poll rely
        // on.
        initView();
        initListener();
        // Polling starts before any control link exists; get_device_info returns early until one
        // is built.
        startPeriodicTask();

        // 注册WiFi状态变化监听器
        IntentFilter wifiStateChangeFilter = new IntentFilter();
        wifiStateChangeFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        wifiStateChangeFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);

        // Acts only on network state: a connected network whose name WifiNameTool rejects, or a
        // lost connection, finishes the activity; a newly accepted name rebuilds both links.
        wifiReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
                    intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
                }
                if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
                    NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                    if (networkInfo != null) {
                        if (networkInfo.isConnected()) {
                            RXHLog.logCustomMessage("已连接到 Wi-Fi 网络");
                            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                            String ssid = wifiInfo.getSSID();
                            // getSSID wraps UTF-8 names in double quotes; they are stripped before
                            // the name check.
                            if (ssid != null && ssid.startsWith("\"") && ssid.endsWith("\"")) {
                                ssid = ssid.substring(1, ssid.length() - 1);
                            }
                            if (!WifiNameTool.is_production_name(ssid)){
                                last_wifi_ssid = null;
                                finish();
                                return;
                            }
                            RXHLog.logCustomMessage("检测到连接到Wi-Fi");
                            // Delay 0 becomes 1000 ms inside the re-init methods when an old
                            // manager exists, and stays immediate for the first build.
                            if(last_wifi_ssid == null || !last_wifi_ssid.equals(ssid)){
                                last_wifi_ssid = ssid;
                                re_init_video_UdpManager(0);
                                re_init_device_control_UdpManager(0);
                            }
                        } else {
                            finish();
                            RXHLog.logCustomMessage("已断开连接");
                            last_wifi_ssid = null;
                        }
                    }
                }
            }
        };
        registerReceiver(wifiReceiver, wifiStateChangeFilter);

    }

    /**
     * Camera, timer, polling and receiver stop first. With a live video link the stop command is
     * sent and its callbacks tear down the link, executors and recording; otherwise the same
     * teardown runs here. The control link is destroyed last.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        RXHLog.logCustomMessage("onDestroy");
        closeCamera();
        stopRecordingTimer();
        stopPeriodicTask();
        if (wifiReceiver != null) {
            unregisterReceiver(wifiReceiver);
            wifiReceiver = null;
        }
        if(is_connected){
            send_close_video_data();
        }else{
            RXHLog.logCustomMessage("已断开连接,不需要发送命令，直接关闭socket即可");
            if(video_udpManager != null){
                video_udpManager.destroy();
                video_udpManager = null;
            }
            // Holding the lock while shutting down keeps the receive callback from submitting
            // between its null check and its submit.
            lock.lock();
            executorService.shutdown();
            executorService = null;
            lock.unlock();
            // stop_record_video queues the encoder stop before shutdown; shutdown still runs
            // queued tasks, so the stop and the frames before it finish, while a submit after
            // shutdown would be rejected.
            stop_record_video();
            video_record_executorService.shutdown();
            video_record_executorService = null;
        }
        if(control_udpManager != null){
            control_udpManager.destroy();
            control_udpManager = null;
        }
    }

    /**
     * Dialog with a single dismissing button.
     */
    private void showLowBatteryAlert() {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.Low_battery_alert))
                .setMessage(getString(R.string.Your_devices_battery_is_almost_depleted_Please_charge_it_promptly))
                .setPositiveButton(getString(R.string.confirm), (dialog, which) -> {
                })
                .setCancelable(true)
                .show();
    }

    /**
     * Time of the last info reply, or of the first poll after a rebuild; 0 until the first poll.
     * get_device_info rebuilds the control link once it is over 3000 ms old.
     */
    long get_device_info_last_time = 0;

    /**
     * Main-looper handler for the one-second poll.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Reposts itself after each poll, even when get_device_info returned early, so polling resumes
     * once a link exists.
     */
    private Runnable deviceInfoRunnable = new Runnable() {
        @Override
        public void run() {
            // 每秒获取一次设备信息
            get_device_info();
            handler.postDelayed(this, 1000); // 1000毫秒 = 1秒
        }
    };

    /// -------------------------
    /// 设备相关 start

    private UdpManager control_udpManager;

    //发送给设备，获取设备信息
    private void get_device_info(){
        // Builds a 16-byte request with the first three bytes set and the rest zero and sends it
        // on the control link. Watchdog example: a reply at 0 s; polls about 1, 2 and 3 s later
        // still send; the first poll more than 3000 ms after the reply rebuilds the link 100 ms
        // later instead of sending.
        byte[] get_data = new byte[16];
        get_data[0] = 'f';
        get_data[1] = 0x00;
        get_data[2] = 0x01;
        // No send and no watchdog check before a link exists.
        if(control_udpManager == null){
            RXHLog.logCustomMessage("control_udpManager ==  null");
            return;
        }
        // The clock starts at the first poll, so a new link gets 3 s to answer.
        if(get_device_info_last_time == 0){
            get_device_info_last_time = System.currentTimeMillis();
        }
        if(get_device_info_last_time != 0 && (System.currentTimeMillis() - get_device_info_last_time) > 3000){
            re_init_device_control_UdpManager(100);
            // Resetting here gives the rebuilt link its own 3 s.
            get_device_info_last_time = System.currentTimeMillis();
            return;
        }
        control_udpManager.sendBytes(get_data, new UdpManager.Send_Data_Callback() {
            @Override
            public void send_data_success(byte[] data) {
            }

            @Override
            public void send_data_fail(Exception e) {
                RXHLog.logCustomMessage("发送数据失败:" + e.getMessage());
            }
        });
    }

    //发送给设备，控制灯光开关
    private void control_light(boolean is_on){
        // Same frame layout with command byte 0x05 and byte 3 set to 1 for on or 0 for off; the
        // device's 0x05 reply either confirms it or the UI state is reverted.
        byte[] get_data = new byte[16];
        get_data[0] = 'f';
        get_data[1] = 0x00;
        get_data[2] = 0x05;
        if(is_on){
            get_data[3] = 0x01;
        }else{
            get_data[3] = 0x00;
        }
        if(control_udpManager == null){
            return;
        }
        control_udpManager.sendBytes(get_data, new UdpManager.Send_Data_Callback() {
            @Override
            public void send_data_success(byte[] data) {
                RXHLog.logCustomMessage("发送数据成功");
            }

            @Override
            public void send_data_fail(Exception e) {
                RXHLog.logCustomMessage("发送数据失败:" + e.getMessage());
            }
        });
    }

    /**
     * Builds the control link to the device's fixed host and port and handles its replies.
     * onConnected polls at once rather than waiting for the next tick.
     */
    private void init_control_UdpManager(){
        RXHLog.logCustomMessage("初始化 init_control_UdpManager");
        // Same as for the video link: the manager made by an earlier queued re-init is let go.
        if(control_udpManager != null){
            control_udpManager.destroy();
        }
        control_udpManager = new UdpManager("192.168.1.1", 20128, 20128, 1000);
        control_udpManager.initialize(new UdpCallback() {
            @Override
            public void onConnected() {
                RXHLog.logCustomMessage("control_udpManager已连接至设备");
                get_device_info();
            }

            @Override
            public void onDisconnected() {
                RXHLog.logCustomMessage("control_udpManager已断开连接");
            }

            @Override
            public void onDataReceived(String address, byte[] data) {
                // The info reply reads up to index 9, so shorter datagrams are ignored.
                if(data == null || data.length < 10){
                    return;
                }
                if (data[0] == 'f'){//关于设备的相关信息
                    if (data[1] == 0x00 && data[2] == 0x01) {//设备返回数据
                        // Reply layout used here: byte 5 battery level, byte 6 charging flag (1
                        // means charging), byte 9 light state. Any reply of this type refreshes
                        // the watchdog time.
                        byte remaining_battery_byte = data[5];
                        byte is_in_charging_byte = data[6];
                        byte light_switch_byte = data[9];
                        get_device_info_last_time = System.currentTimeMillis();

                        // Any positive light byte counts as on; the device state overrides a
                        // pending local toggle.
                        if(light_switch_byte > 0){
                            is_light_on = true;
                        }else {
                            is_light_on = false;
                        }
                        if (is_light_on) {
                            light_imageview.setImageResource(R.mipmap.light_icon_select);
                            light2_imageview.setImageResource(R.mipmap.light_icon_select);
                        } else {
                            light_imageview.setImageResource(R.mipmap.light_icon_unselect);
                            light2_imageview.setImageResource(R.mipmap.light_icon_unselect);
                        }

                        // Icon steps: above 75 shows full, above 50 the 75 icon, above 25 the 50
                        // icon, else the 25 icon; a level of 60 shows the 75 icon. Alerts are only
                        // checked while not charging.
                        if (is_in_charging_byte == 1) {
                            battery_imageview.setImageResource(R.mipmap.battery_level_charge);
                        } else {
                            if (remaining_battery_byte > 75) {
                                battery_imageview.setImageResource(R.mipmap.battery_level_100);
                            } else if (remaining_battery_byte > 50) {
                                battery_imageview.setImageResource(R.mipmap.battery_level_75);
                            } else if (remaining_battery_byte > 25) {
                                battery_imageview.setImageResource(R.mipmap.battery_level_50);
                            } else {
                                battery_imageview.setImageResource(R.mipmap.battery_level_25);
                            }

                            // Each branch checks the next threshold below the previous level.
                            // Example: previous 22, now 19 alerts (crossed 20); 18 does not; 15
                            // alerts (crossed 15). A drop from 25 straight to 9 alerts once, not
                            // once per step.
                            if(low_battery_alert_value > 20){
                                if(remaining_battery_byte <= 20){
                                    low_battery_alert_value = remaining_battery_byte;
                                    showLowBatteryAlert();
                                }
                            } else if (low_battery_alert_value > 15){
                                if(remaining_battery_byte <= 15){
                                    low_battery_alert_value = remaining_battery_byte;
                                    showLowBatteryAlert();
                                }
                            } else if (low_battery_alert_value > 10){
                                if(remaining_battery_byte <= 10){
                                    low_battery_alert_value = remaining_battery_byte;
                                    showLowBatteryAlert();
                                }
                            } else if (low_battery_alert_value > 5){
                                if(remaining_battery_byte <= 5){
                                    low_battery_alert_value = remaining_battery_byte;
                                    showLowBatteryAlert();
                                }
                            } else if (low_battery_alert_value > 0){
                                if(remaining_battery_byte <= 0){
                                    low_battery_alert_value = remaining_battery_byte;
                                    showLowBatteryAlert();
                                }
                            }

                        }

                        // Stored after every info reply, charging or not, so the next reply
                        // compares with this level; after a charge, falling levels alert again at
                        // each step.
                        low_battery_alert_value = remaining_battery_byte;
                    }else if (data[1] == 0x00 && data[2] == 0x05) {//设备返回数据
                        // Byte 3 of 1 confirms the light command; anything else undoes the click's
                        // toggle.
                        if(data[3] == 0x01){
                            RXHLog.logCustomMessage("控制成功");
                        }else{
                            // 控制失败，恢复灯光状态
                            is_light_on = !is_light_on;
                            if (is_light_on) {
                                light_imageview.setImageResource(R.mipmap.light_icon_select);
                                light2_imageview.setImageResource(R.mipmap.light_icon_select);
                            } else {
                                light_imageview.setImageResource(R.mipmap.light_icon_unselect);
                                light2_imageview.setImageResource(R.mipmap.light_icon_unselect);
                            }
                        }
                    }
                }
            }

            @Override
            public void onSendSuccess(String message) {

            }

            @Override
            public void onError(String message) {
                // Poll time-outs are ignored here; the control link is checked by
                // get_device_info's 3 s watchdog. A port in use triggers a rebuild 3 ms later,
                // since only a 0 delay is raised to 1000 ms.
                if(message.contains("数据接收失败: Poll timed out")){
                    return;
                }else if(message.contains("bind failed: EADDRINUSE (Address already in use)")){
                    RXHLog.logCustomMessage("onError:" + message);
                    re_init_device_control_UdpManager(3);
                }else{
                    RXHLog.logCustomMessage("onError:" + message);
                }
            }
        });

    }

    /// 设备相关 end
    /// -------------------------

    private void init_video_UdpManager(){
        // Builds the video link after checking Wi-Fi. From Android 10 the code does not try to
        // turn Wi-Fi on and gives up; before that it tries setWifiEnabled and gives up only if
        // that fails.
        RXHLog.logCustomMessage("初始化UdpManager");

        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (!wifiManager.isWifiEnabled()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                RXHLog.logCustomMessage("Wi-Fi 未开启,不进行连接");
                return;
            } else {
                boolean success = wifiManager.setWifiEnabled(true);
                if (!success) {
                    RXHLog.logCustomMessage("Wi-Fi 未开启,不进行连接");
                    return;
                }
            }

        }

        // A second re-init queued before this one ran would otherwise leave the first new manager
        // bound to the port.
        if(video_udpManager != null){
            video_udpManager.destroy();
        }
        video_udpManager = new UdpManager("192.168.1.1", 20132, 20132,50);
        video_udpManager.initialize(new UdpCallback() {
            @Override
            public void onConnected() {
                RXHLog.logCustomMessage("video_udpManager已连接至设备");
                // Asks the device to start streaming and sets is_video_playing, so teardown will
                // send the stop command.
                send_open_video_data();
                is_connected = true;
            }

            @Override
            public void onDisconnected() {
                is_connected = false;
            }

            @Override
            public void onSendSuccess(String message) {
            }

            @Override
            public void onDataReceived(String address, byte[] data) {
                // Any datagram shows the link works, so the time-out count resets and the link
                // counts as connected.
                Poll_timed_out_count = 0;
                is_connected = true;
                // The lock is held from the null check until the task is queued, so teardown
                // cannot shut down or null executorService in between. Packets that arrive after
                // teardown are dropped.
                lock.lock();
                if(executorService == null){
                    lock.unlock();
                    return;
                }
                executorService.submit(new Runnable() {
                    @Override
                    public void run() {
                        // Parsing and joining run on the single executor thread, so
                        // deviceJpegDataModel and last_deviceJpegDataModel are only touched there
                        // and packets keep arrival order.
                        DeviceJpegPackageDataModel jpegPackageDataModel = new DeviceJpegPackageDataModel(data);
                        // Every packet's frame index goes to the rate tool, not only completed
                        // frames.
                        frame_rate_tool.add_new_frame_index(jpegPackageDataModel.frame_index);
                        // Packet 0 starts a new frame: the frame in progress moves to
                        // last_deviceJpegDataModel, complete or not, and a fresh model copies the
                        // header fields. A frame whose package_count is 1 is handled by this
                        // branch and never reaches the join below.
                        if(jpegPackageDataModel.package_index == 0){
                            // While no earlier frame has been started, the zoom is reset to 1 on
                            // the UI thread.
                            if(last_deviceJpegDataModel == null){
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        set_textureview_scale(1.0f);
                                    }
                                });
                            }
                            last_deviceJpegDataModel = deviceJpegDataModel;

                            deviceJpegDataModel = new DeviceJpegDataModel();
                            deviceJpegDataModel.header = jpegPackageDataModel.header;
                            deviceJpegDataModel.package_count = jpegPackageDataModel.package_count;
                            deviceJpegDataModel.frame_index = jpegPackageDataModel.frame_index;
                            deviceJpegDataModel.image_direction = jpegPackageDataModel.image_direction_value;
                            deviceJpegDataModel.jpegPackageDataModels = new ArrayList<>();
                            deviceJpegDataModel.jpegPackageDataModels.add(jpegPackageDataModel);
                            return;
                        }else if(jpegPackageDataModel.package_index == jpegPackageDataModel.package_count - 1){
                            if(last_deviceJpegDataModel != null){
                                deviceJpegDataModel.jpegPackageDataModels.add(jpegPackageDataModel);
                                if(deviceJpegDataModel.package_count == deviceJpegDataModel.jpegPackageDataModels.size()){
                                    int total_length = 0;
                                    for(int i = 0 ; i < deviceJpegDataModel.jpegPackageDataModels.size() ; i++){
                                        DeviceJpegPackageDataModel package_item = deviceJpegDataModel.jpegPackageDataModels.get(i);
                                        // Each packet's data slice must lie inside its datagram
                                        // and the running total must stay within int. Example: a
                                        // 1472-byte datagram with offset 12 allows at most 1460
                                        // bytes, since 1472 - 12 = 1460.
                                        if(package_item.image_upd_data == null
                                                || package_item.image_data_offset < 0
                                                || package_item.image_data_length < 0
                                                || package_item.image_data_offset > package_item.image_upd_data.length
                                                || package_item.image_data_length > package_item.image_upd_data.length - package_item.image_data_offset
                                                || package_item.image_data_length > Integer.MAX_VALUE - total_length){
                                            RXHLog.logCustomMessage("数据处理失败:数据包长度错误");
                                            return;
                                        }
                                        total_length += package_item.image_data_length;
                                        // Every packet but the last must carry at least 1460 bytes
                                        // after its offset; a shorter one drops the whole frame.
                                        if(i != deviceJpegDataModel.jpegPackageDataModels.size() - 1 && (package_item.image_upd_data.length - package_item.image_data_offset) < 1460){
                                            RXHLog.logCustomMessage("数据处理失败:数据包长度错误:" + package_item.image_upd_data.length);
                                            return;
                                        }
                                    }
                                    // Sized from the checked total, so the copies below fill it
                                    // exactly.
                                    byte[] video_jpeg_data = new byte[total_length];
                                    int current_position = 0;
                                    for(int j = 0 ; j < deviceJpegDataModel.jpegPackageDataModels.size() ; j++){
                                        DeviceJpegPackageDataModel package_item = deviceJpegDataModel.jpegPackageDataModels.get(j);
                                        System.arraycopy(package_item.image_upd_data, package_item.image_data_offset, video_jpeg_data, current_position, package_item.image_data_length);
                                        current_position += package_item.image_data_length;
                                    }
                                    deviceJpegDataModel.video_jpeg_data = video_jpeg_data;
                                    // The view gets the joined frame before it becomes the
                                    // snapshot.
                                    jpegglsurfaceview.displayJpegFrame(deviceJpegDataModel);
                                    // Held while the snapshot is replaced and, for the first frame
                                    // only, decoded to learn the size that start_record_video
                                    // gives the encoder; the decoded bitmap is recycled at once.
                                    snapshot_lock.lock();
                                    snapshot_deviceJpegDataModel = deviceJpegDataModel;
                                    if(refresh_video_size == false){
                                        Bitmap bitmap = BitmapFactory.decodeByteArray(snapshot_deviceJpegDataModel.video_jpeg_data, 0, snapshot_deviceJpegDataModel.video_jpeg_data.length);
                                        if(bitmap != null){
                                            int w = bitmap.getWidth();
                                            int h = bitmap.getHeight();
                                            video_width = w;
                                            video_height = h;
                                            bitmap.recycle();
                                            RXHLog.logCustomMessage("视频分辨率:" + w + "x" + h);
                                            refresh_video_size = true;
                                        }
                                    }
                                    snapshot_lock.unlock();
                                    // The executor is null after teardown, and then frames are no
                                    // longer queued for encoding.
                                    if(video_record_executorService != null){
                                        // Locals capture this frame's data, because the next
                                        // packet 0 replaces deviceJpegDataModel while the encode
                                        // task may still be waiting.
                                        byte[] jpeg_data = deviceJpegDataModel.video_jpeg_data;
                                        int frame_index = deviceJpegDataModel.frame_index;
                                        double image_direction = deviceJpegDataModel.image_direction;
                                        video_record_executorService.submit(new Runnable() {
                                            @Override
                                            public void run() {
                                                record_video_data_and_frame_index(jpeg_data, frame_index, image_direction);
                                            }
                                        });
                                    }
                                }
                            }
                        }else{
                            // Middle packets are appended only once a frame model exists.
                            if(last_deviceJpegDataModel != null){
                                deviceJpegDataModel.jpegPackageDataModels.add(jpegPackageDataModel);
                            }

                        }
                    }
                });
                lock.unlock();

            }

            @Override
            public void onError(String message) {
                // Decides by message text. An unreachable network or an unconnected link rebuilds
                // the link, 1000 ms later since a manager exists; a port in use rebuilds after
                // 2000 ms.
                RXHLog.logCustomMessage("发出错误: " + message);
                if(message != null){
                    if(message.contains("Network is unreachable") || message.contains("UDP未连接，无法发送数据")){
                        re_init_video_UdpManager(0);
                    }else if(message.contains("数据接收失败: Poll timed out")){
                        // A poll time-out resends the start command; the sixth in a row, with no
                        // datagram in between, rebuilds the link and resets the count.
                        Poll_timed_out_count += 1;
                        if(Poll_timed_out_count > 5){
                            re_init_video_UdpManager(0);
                            Poll_timed_out_count = 0;
                        }else{
                            send_open_video_data();
                        }
                    }else if(message.contains("bind failed: EADDRINUSE (Address already in use)")){
                        re_init_video_UdpManager(2000);
                    }
                }
            }

        });

    }

    /**
     * Keeps the recording's timing by writing one encoded frame per device frame index. Duplicates
     * are skipped; when indexes were missed, the current image is encoded once for each. Example:
     * last 10 and frame 13 counts 11, 12 and 13 through recursion and encodes this image three
     * times. The test is a plain less-than, so across the wrap, last 254 and frame 1, this frame
     * is written once and the next frame makes up the rest.
     */
    private void record_video_data_and_frame_index(byte[] jpeg_data, int frame_index, double image_direction) {
        if(videoEncoder == null){
            return;
        }
        // An index equal to the last counted one was already recorded.
        if(last_record_frame_index == frame_index){
            return;
        }
        // Advances the expected index, wrapping 255 to 0.
        last_record_frame_index += 1;
        if(last_record_frame_index == 256){
            last_record_frame_index = 0;
        }

        if(last_record_frame_index < frame_index){
            RXHLog.logCustomMessage("数据丢失:" + frame_index + "->" + last_record_frame_index);
            record_video_data_and_frame_index(jpeg_data, frame_index, image_direction);
        }
        record_video_data(jpeg_data, image_direction);
    }

    /**
     * Decodes the JPEG, turns it by the device's direction, mirrors it for the left ear, blacks
     * out everything outside the centered circle and encodes it. circleMask recycles its input and
     * returns a new bitmap, so only the final bitmap is recycled here.
     */
    private void record_video_data(byte[] jpeg_data, double image_direction){
        Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg_data, 0, jpeg_data.length);
        bitmap = rotateBitmapIfNeeded(bitmap, image_direction, !is_right_ear);
         bitmap = circleMask(bitmap, 0);

        videoEncoder.encodeFrame_bitmap(bitmap);

        if(bitmap != null && !bitmap.isRecycled()){
            bitmap.recycle();
        }
    }

    /**
     * Converts ARGB pixels to NV12: a full plane of luma bytes, then U and V interleaved, one pair
     * per 2x2 block taken from the block's top-left pixel. Alpha is ignored, and each value is
     * truncated and clamped to 0-255. Example: a 4x2 bitmap gives 8 luma bytes, then U and V for
     * pixels (0,0) and (2,0), 12 bytes in all.
     */
    public static byte[] bitmapToNV12(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int pixels_len = width * height;
        int[] pixels = new int[pixels_len];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        // 缓冲区
        byte[] yuvByte = new byte[pixels_len * 3 / 2];
        // y的索引，u的索引，v的索引
        int yIndex = 0;
        // Chroma starts right after the luma plane; U and V alternate, so each index steps by 2.
        int uIndex = pixels_len, vIndex = uIndex + 1;
        // 索引
        int index = 0;
        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                int rgb = pixels[index];
                int R = (rgb >> 16) & 0xFF;
                int G = (rgb >> 8) & 0xFF;
                int B = rgb & 0xFF;
                // 计算YUV值
                double y = 0.299 * R + 0.587 * G + 0.114 * B;
                double u = -0.169 * R - 0.331 * G + 0.5 * B + 128;
                double v = 0.5 * R - 0.419 * G - 0.081 * B + 128;
                // 更新YUV分量 为了保证YUV的范围在0-255之间，需要对Y、U、V分量进行一些调整。
                int y1 = Math.max(0, Math.min(255, (int) y));
                int u1 = Math.max(0, Math.min(255, (int) u));
                int v1 = Math.max(0, Math.min(255, (int) v));
                yuvByte[yIndex++] = (byte) y1;
                if(j % 2 == 0 && i % 2 == 0){
                    yuvByte[uIndex] = (byte) u1;
                    uIndex += 2;
                    yuvByte[vIndex] = (byte) v1;
                    vIndex += 2;
                }
                index = index + 1;

            }
        }
        return yuvByte;
    }

    /**
     * Destroys the current video manager now and builds a new one on the main looper after
     * delay_time. A zero delay becomes 1000 ms when a manager existed, so the new socket binds a
     * second after the old one closed; with no manager it runs on the next main-loop pass. After
     * teardown, with executorService null, the build is skipped.
     */
    private void re_init_video_UdpManager(int delay_time){
        RXHLog.logCustomMessage("重新初始化连接udp");
        if(video_udpManager != null){
            video_udpManager.destroy();
            if(delay_time == 0){
                delay_time = 1000;
            }
        }
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // Checked under the lock that teardown holds while nulling executorService.
                lock.lock();
                if(executorService == null){
                    lock.unlock();
                    return;
                }
                lock.unlock();
                init_video_UdpManager();
            }
        }, delay_time);
    }

    /**
     * Same pattern for the control link; a null executorService marks teardown here too, read
     * without the lock.
     */
    private void re_init_device_control_UdpManager(int delay_time){
        RXHLog.logCustomMessage("重新初始化连接控制udp");
        if(control_udpManager != null){
            control_udpManager.destroy();
            if(delay_time == 0){
                delay_time = 1000;
            }
            RXHLog.logCustomMessage("重新初始化控制udp:destroy 上一个对象");
        }
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if(executorService == null){
                    return;
                }
                init_control_UdpManager();
            }
        }, delay_time);
    }

    // 对Bitmap进行圆形遮罩处理，圆外区域置为黑色
    public static Bitmap circleMask(Bitmap originalBitmap, int targetSize) {
        // Returns a new ARGB_8888 bitmap of the same size with pixels outside a centered circle
        // set to black, and always recycles a usable input, so callers must not use it afterward.
        // A targetSize of 0 or less means half the shorter side. Example: 480x640 gives center
        // (240,320) and radius 240; corner (0,0) has 240² + 320² = 160000 > 57600 and turns black.
        // Pixels exactly on the circle are kept. Null or recycled input gives null.
        if(originalBitmap == null || originalBitmap.isRecycled()){
            return null;
        }

        int srcWidth = originalBitmap.getWidth();
        int srcHeight = originalBitmap.getHeight();

        // 计算中心点和半径
        int centerX = srcWidth / 2;
        int centerY = srcHeight / 2;
        if(targetSize <= 0){
            targetSize = Math.min(centerX, centerY);
        }
        int radius = targetSize ;
        int radiusSquared = radius * radius;

        // 获取原始像素数组（一次性获取可提高效率）
        int[] pixels = new int[srcWidth * srcHeight];
        originalBitmap.getPixels(pixels, 0, srcWidth, 0, 0, srcWidth, srcHeight);

        // 遍历每个像素，判断是否在圆内
        for (int y = 0; y < srcHeight; y++) {
            int dy = y - centerY;
            for (int x = 0; x < srcWidth; x++) {
                int dx = x - centerX;
                // 计算点到中心的距离平方
                if (dx * dx + dy * dy > radiusSquared) {
                    pixels[y * srcWidth + x] = Color.BLACK; // 圆外区域设置为黑色
                }
            }
        }

        // 创建处理后的Bitmap
        Bitmap result = Bitmap.createBitmap(srcWidth, srcHeight, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, srcWidth, 0, 0, srcWidth, srcHeight);
        // 回收原始位图以释放内存
        originalBitmap.recycle();

        return result;
    }

    // 按角度旋转图片，可选镜像，并按原尺寸从中心裁剪
    private Bitmap rotateBitmapIfNeeded(Bitmap source, double rotationAngle, boolean is_mirror) {
        // Rotates by rotationAngle degrees, mirrors left-right when asked, and crops back to the
        // source size around the center. With no rotation and no mirror the same bitmap is
        // returned. Example: 480x480 at 45 degrees grows to about 679x679, so the crop starts at
        // (99,99). If the crop does not fit inside the rotated bitmap, createBitmap throws and the
        // source is returned unchanged.
        if ( source == null) {
            return null;
        }
        if(rotationAngle == 0 && is_mirror == false){
            RXHLog.logCustomMessage("无旋转");
            return source;
        }
        try {
            Matrix matrix = new Matrix();
            // postScale after postRotate applies the flip in the rotated frame, so it is
            // left-right in the output.
            matrix.postRotate((float)rotationAngle); // 应用旋转角度
            if(is_mirror){
                matrix.postScale(-1f, 1f);
            }else{
                matrix.postScale(1f, 1f);
            }
            int src_width = source.getWidth();
            int src_height = source.getHeight();

            Bitmap rotatedBitmap = Bitmap.createBitmap(
                    source, 0, 0, source.getWidth(), source.getHeight(),
                    matrix, true
            );
            int w = source.getWidth();
            int h = source.getHeight();

            // 计算从中心裁剪的左上角坐标（处理负数情况，避免宽高为负导致异常）
            int x = (rotatedBitmap.getWidth() - w) / 2;
            int y = (rotatedBitmap.getHeight() - h) / 2;

            // 确保x和y不为负数（防止目标尺寸大于原图尺寸时出现负偏移）
            x = Math.max(0, x);
            y = Math.max(0, y);

            Bitmap cropped = Bitmap.createBitmap(
                    rotatedBitmap,
                    x, y,
                    src_width, src_height
            );
            rotatedBitmap.recycle(); // 回收原始位图释放内存
            return cropped;
        } catch (Exception e) {
            RXHLog.logCustomMessage("图片旋转失败:" + e.getMessage());
            return source; // 旋转失败返回原始图片
        }
    }

    /**
     * Sends the two-byte start command. is_video_playing is set without waiting for the send
     * result, so teardown still sends the stop command even if this send failed.
     */
    private void send_open_video_data(){
        byte[] get_data = new byte[2];
        get_data[0] = '#';
        get_data[1] = '6';
        if(video_udpManager == null){
            return;
        }
        video_udpManager.sendBytes(get_data, new UdpManager.Send_Data_Callback() {
            @Override
            public void send_data_success(byte[] data) {
                RXHLog.logCustomMessage("发送视频播放成功: " + data.length + "字节");
            }

            @Override
            public void send_data_fail(Exception e) {
                RXHLog.logCustomMessage("发送视频播放失败: " + e.getMessage());
            }
        });
        is_video_playing = true;
    }

    /**
     * Sends the two-byte stop command once. Whether the send succeeds or fails, the callback
     * destroys the video link and shuts both executors, queuing the recording stop before the
     * recording executor's shutdown; when the method returns early, none of that happens here.
     */
    private void send_close_video_data(){
        if(is_video_playing == false){
            return;
        }
        if(video_udpManager == null){
            return;
        }
        RXHLog.logCustomMessage("发送视频关闭命令");
        // Cleared before sending, so a second call returns at the check above.
        is_video_playing = false;
        byte[] get_data = new byte[2];
        get_data[0] = '#';
        get_data[1] = '7';
        video_udpManager.sendBytes(get_data, new UdpManager.Send_Data_Callback() {
            @Override
            public void send_data_success(byte[] data) {
                RXHLog.logCustomMessage("视频关闭成功: " + data.length + "字节");
                if(video_udpManager != null){
                    video_udpManager.destroy();
                    video_udpManager = null;
                }
                // Same order as onDestroy's direct path: lock, shutdown, null, then the recording
                // stop before its executor shuts down.
                lock.lock();
                executorService.shutdown();
                executorService = null;
                lock.unlock();
                stop_record_video();
                video_record_executorService.shutdown();
                video_record_executorService = null;
            }

            @Override
            public void send_data_fail(Exception e) {
                RXHLog.logCustomMessage("数据发送失败: " + e.getMessage());
                if(video_udpManager != null){
                    video_udpManager.destroy();
                    video_udpManager = null;
                }
                lock.lock();
                executorService.shutdown();
                executorService = null;
                lock.unlock();
                stop_record_video();
                video_record_executorService.shutdown();
                video_record_executorService = null;
            }
        });
    }

    /**
     * Keeps scale in step with the view, so photos and the first recorded image use the displayed
     * zoom.
     */
    private void set_textureview_scale(float scaleFactor){
        // 设置缩放
        jpegglsurfaceview.setScale(scaleFactor);
        scale = scaleFactor;
    }

    /**
     * Wires all controls. The mode handlers depend on the layout type: the Chinese layout, chosen
     * when Ear_Cleaning_Mode is one of its two Chinese spellings, splits each mode name over four
     * character views; otherwise each name is one text view.
     */
    private void initListener() {

        // Ear-cleaning mode: highlights its label with black text on the yellow background, hides
        // the phone camera area and swap button, shows the rotate button and the top lock and
        // light icons, resets zoom, and lays the video area out between the top bar, placed 40 dp
        // under the back button, and the bottom line.
        View.OnClickListener click_video_show_type_1_listener =new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                String text = getString(R.string.Ear_Cleaning_Mode);
                if(text.equals("采耳模式") || text.equals("採耳模式")){
                    type_2_index_1_textview.setTextColor(Color.parseColor("#FFFFFF"));
                    type_2_index_2_textview.setTextColor(Color.parseColor("#FFFFFF"));
                    type_2_index_3_textview.setTextColor(Color.parseColor("#FFFFFF"));
                    type_2_index_4_textview.setTextColor(Color.parseColor("#FFFFFF"));
                    video_show_type_2_layout.setBackground(null);

                    type_1_index_1_textview.setTextColor(Color.parseColor("#000000"));
                    type_1_index_2_textview.setTextColor(Color.parseColor("#000000"));
                    type_1_index_3_textview.setTextColor(Color.parseColor("#000000"));
                    type_1_index_4_textview.setTextColor(Color.parseColor("#000000"));
                    video_show_type_1_layout.setBackgroundResource(R.mipmap.yellow_4_corner_background);
                }else{
                    video_show_type_1_textview.setTextColor(Color.parseColor("#000000"));
                    video_show_type_1_textview.setBackgroundResource(R.mipmap.yellow_4_corner_background);
                    video_show_type_2_textview.setTextColor(Color.parseColor("#ffffff"));
                    video_show_type_2_textview.setBackground(null);
                }

                phone_camera_video_Content_layout.setVisibility(View.INVISIBLE);

                switch_site_imageview.setVisibility(View.INVISIBLE);
                rotato_imageview.setVisibility(View.VISIBLE);


                lock_imageview.setVisibility(View.VISIBLE);
                light_imageview.setVisibility(View.VISIBLE);
                lock2_imageview.setVisibility(View.INVISIBLE);
                light2_imageview.setVisibility(View.INVISIBLE);

                set_textureview_scale(1.0f);

                // 获取ConstraintLayout实例
                ConstraintLayout layout = findViewById(R.id.main);

                // Cloning copies the current constraints, so only those changed below differ when
                // applied.
                ConstraintSet constraintSet = new ConstraintSet();
                constraintSet.clone(layout);

                // 清除现有的左/右约束
                constraintSet.clear(R.id.top_show_type2_layout, ConstraintSet.END);
                constraintSet.clear(R.id.top_show_type2_layout, ConstraintSet.START);
                // 添加新的左/右约束
                constraintSet.connect(R.id.top_show_type2_layout, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START, 0);
                constraintSet.connect(R.id.top_show_type2_layout, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END, 0);

                constraintSet.connect(R.id.top_show_type2_layout, ConstraintSet.TOP, R.id.back_imageview, ConstraintSet.BOTTOM, RXHUiTool.dpToPx(TXBlackDevicePlayActivity.this, 40));
                constraintSet.clear(R.id.top_show_type2_layout, ConstraintSet.BOTTOM);

                ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) video_show_type_1_textview.getLayoutParams();
                // type_text_max_width is 0 in the Chinese layout, but these two labels are
                // invisible there.
                params.width = (int)type_text_max_width; // 设置宽度
                params.height = RXHUiTool.dpToPx(TXBlackDevicePlayActivity.this, 30);
                // 应用修改后的参数
                video_show_type_1_textview.setLayoutParams(params);

                ConstraintLayout.LayoutParams params2 = (ConstraintLayout.LayoutParams) video_show_type_2_textview.getLayoutParams();
                params2.width = (int)type_text_max_width; // 设置宽度
                params2.height = RXHUiTool.dpToPx(TXBlackDevicePlayActivity.this, 30);
                // 应用修改后的参数
                video_show_type_2_textview.setLayoutParams(params2);

                ConstraintLayout.LayoutParams params3 = (ConstraintLayout.LayoutParams) top_show_type2_layout.getLayoutParams();
                params3.height = RXHUiTool.dpToPx(TXBlackDevicePlayActivity.this, 44);
                top_show_type2_layout.setLayoutParams(params3);

                constraintSet.clear(R.id.video_content_layout, ConstraintSet.TOP);
                constraintSet.clear(R.id.video_content_layout, ConstraintSet.BOTTOM);
                // 添加新约束：顶部贴近top_show_type2_layout，底部贴近bottom_lineview
                constraintSet.connect(R.id.video_content_layout, ConstraintSet.TOP, R.id.top_show_type2_layout, ConstraintSet.BOTTOM, 0);
                constraintSet.connect(R.id.video_content_layout, ConstraintSet.BOTTOM, R.id.bottom_lineview, ConstraintSet.TOP);


                // 应用约束变化
                constraintSet.applyTo(layout);
            }

        };
        video_show_type_1_layout.setOnClickListener(click_video_show_type_1_listener);
        video_show_type_1_textview.setOnClickListener(click_video_show_type_1_listener);

        // Portrait mode: highlights its label, shows the phone camera area, the swap button and
        // the second lock and light icons, hides the rotate button, resets zoom, redoes the camera
        // and video layout and turns the controls upright.
        View.OnClickListener click_video_show_type_2_listener =new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                String text = getString(R.string.Ear_Cleaning_Mode);
                if(text.equals("采耳模式") || text.equals("採耳模式")){
                    type_1_index_1_textview.setTextColor(Color.parseColor("#FFFFFF"));
                    type_1_index_2_textview.setTextColor(Color.parseColor("#FFFFFF"));
                    type_1_index_3_textview.setTextColor(Color.parseColor("#FFFFFF"));
                    type_1_index_4_textview.setTextColor(Color.parseColor("#FFFFFF"));
                    video_show_type_1_layout.setBackground(null);

                    type_2_index_1_textview.setTextColor(Color.parseColor("#000000"));
                    type_2_index_2_textview.setTextColor(Color.parseColor("#000000"));
                    type_2_index_3_textview.setTextColor(Color.parseColor("#000000"));
                    type_2_index_4_textview.setTextColor(Color.parseColor("#000000"));
                    video_show_type_2_layout.setBackgroundResource(R.mipmap.yellow_4_corner_background);
                }else{
                    video_show_type_2_textview.setTextColor(Color.parseColor("#000000"));
                    video_show_type_2_textview.setBackgroundResource(R.mipmap.yellow_4_corner_background);
                    video_show_type_1_textview.setTextColor(Color.parseColor("#ffffff"));
                    video_show_type_1_textview.setBackground(null);
                }
                phone_camera_video_Content_layout.setVisibility(View.VISIBLE);
                lock_imageview.setVisibility(View.INVISIBLE);
                light_imageview.setVisibility(View.INVISIBLE);

                rotato_imageview.setVisibility(View.INVISIBLE);
                switch_site_imageview.setVisibility(View.VISIBLE);

                lock2_imageview.setVisibility(View.VISIBLE);
                light2_imageview.setVisibility(View.VISIBLE);

                set_textureview_scale(1.0f);

                reset_camera_video_layout();
                is_landscape = false;
                // Animates to 0 unconditionally; from 0 the animation shows no change.
                rotato_to_0_degree();
            }

        };
        video_show_type_2_layout.setOnClickListener(click_video_show_type_2_listener);
        video_show_type_2_textview.setOnClickListener(click_video_show_type_2_listener);

        back_imageview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        take_photo_imageview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Copies the snapshot's references under the lock and processes them outside it,
                // so the packet thread waits only briefly. The bitmap uses the current zoom and
                // ear, is saved, and is recycled after the save call returns on either path.
                snapshot_lock.lock();
                if(snapshot_deviceJpegDataModel == null){
                    RXHLog.logCustomMessage("没有图片数据");
                    snapshot_lock.unlock();
                    return;
                }
                byte[] jpeg_data = snapshot_deviceJpegDataModel.video_jpeg_data;
                double image_direction = snapshot_deviceJpegDataModel.image_direction;
                snapshot_lock.unlock();
                Bitmap bitmap = RXHJpegDataTool.createCircularJpeg(jpeg_data, image_direction, scale, is_right_ear);
                if(bitmap == null){
                    RXHLog.logCustomMessage("图片处理失败");
                }else{
                    ImageSaveUtil imageSaveUtil = new ImageSaveUtil(TXBlackDevicePlayActivity.this);
                    if(imageSaveUtil.checkAndRequestPermissions(TXBlackDevicePlayActivity.this)){
                        imageSaveUtil.saveImageToGallery(bitmap);
                        bitmap.recycle();
                    }else{
                        RXHLog.logCustomMessage("权限未授予");
                        imageSaveUtil.saveImage(TXBlackDevicePlayActivity.this, bitmap);
                        imageSaveUtil.handlePermissionResult(0, null, bitmap);
                        bitmap.recycle();
                    }
                }
            }
        });

        // Toggles the locked state; both lock icons follow, and which labels are hidden or shown
        // depends on the layout type. The lock icon itself stays visible so the user can unlock.
        View.OnClickListener click_lock_listener = new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                is_locked = !is_locked;
                if(is_locked){
                    lock_imageview.setImageResource(R.mipmap.luck_icon);
                    lock2_imageview.setImageResource(R.mipmap.luck_icon);
                    back_imageview.setVisibility(View.INVISIBLE);

                    bottom_lineview.setVisibility(View.INVISIBLE);
                    bottom_control_layout.setVisibility(View.INVISIBLE);
                    String text = getString(R.string.Ear_Cleaning_Mode);
                    if(text.equals("采耳模式") || text.equals("採耳模式")){
                        video_show_type_1_layout.setVisibility(View.INVISIBLE);
                        video_show_type_2_layout.setVisibility(View.INVISIBLE);
                    }else{
                        video_show_type_1_textview.setVisibility(View.INVISIBLE);
                        video_show_type_2_textview.setVisibility(View.INVISIBLE);
                    }
                }else{
                    lock_imageview.setImageResource(R.mipmap.unluck_icon);
                    lock2_imageview.setImageResource(R.mipmap.unluck_icon);
                    back_imageview.setVisibility(View.VISIBLE);

                    bottom_lineview.setVisibility(View.VISIBLE);
                    bottom_control_layout.setVisibility(View.VISIBLE);
                    String text = getString(R.string.Ear_Cleaning_Mode);
                    if(text.equals("采耳模式") || text.equals("採耳模式")){

                        video_show_type_1_layout.setVisibility(View.VISIBLE);
                        video_show_type_2_layout.setVisibility(View.VISIBLE);
                    }else{
                        video_show_type_1_textview.setVisibility(View.VISIBLE);
                        video_show_type_2_textview.setVisibility(View.VISIBLE);
                    }

                }
            }
        };
        lock2_imageview.setOnClickListener(click_lock_listener);
        lock_imageview.setOnClickListener(click_lock_listener);

        // Flips the icon before the device answers; the 0x05 reply undoes it on failure and the
        // next info reply sets the real state.
        View.OnClickListener click_light_listener = new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                is_light_on = !is_light_on;
                if (is_light_on) {
                    light_imageview.setImageResource(R.mipmap.light_icon_select);
                    light2_imageview.setImageResource(R.mipmap.light_icon_select);
                    control_light(true);
                } else {
                    light_imageview.setImageResource(R.mipmap.light_icon_unselect);
                    light2_imageview.setImageResource(R.mipmap.light_icon_unselect);
                    control_light(false);
                }
            }
        };
        light2_imageview.setOnClickListener(click_light_listener);
        light_imageview.setOnClickListener(click_light_listener);

        right_ear_imageview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The icon is mirrored with scaleX; is_right_ear also drives mirroring of recorded
                // frames and photos.
                is_right_ear = !is_right_ear;
                if (is_right_ear) {
                    right_ear_imageview.setScaleX(1f);
                    jpegglsurfaceview.setNeed_Mirror(false);
                } else {
                    right_ear_imageview.setScaleX(-1f);
                    jpegglsurfaceview.setNeed_Mirror(true);
                }
            }
        });

        switch_site_imageview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the order and reapplies the portrait layout.
                is_camera_on_top = !is_camera_on_top;
                reset_camera_video_layout();
            }
        });

        rotato_imageview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                is_landscape = !is_landscape;
                if(is_landscape){
                    rotato_to_90_degree();
                }else{
                    rotato_to_0_degree();
                }
            }
        });

        photo_libraty_imageview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(TXBlackDevicePlayActivity.this, MediaLibraryCenterActivity.class);
                TXBlackDevicePlayActivity.this.startActivity(intent);
            }
        });

        record_video_imageview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles recording. While recording, back and lock are hidden and the library,
                // ear, rotate and photo buttons are grayed and disabled, so ear and orientation
                // stay fixed for the recording.
                is_video_recording = !is_video_recording;
                if (is_video_recording) {
                    back_imageview.setVisibility(View.INVISIBLE);
                    lock_imageview.setVisibility(View.INVISIBLE);
                    set_gray_filter_and_disable(photo_libraty_imageview);
                    set_gray_filter_and_disable(right_ear_imageview);
                    set_gray_filter_and_disable(rotato_imageview);
                    set_gray_filter_and_disable(take_photo_imageview);
                    start_record_video();

                } else {
                    back_imageview.setVisibility(View.VISIBLE);
                    lock_imageview.setVisibility(View.VISIBLE);
                    remove_gray_filter_and_enable(photo_libraty_imageview);
                    remove_gray_filter_and_enable(right_ear_imageview);
                    remove_gray_filter_and_enable(rotato_imageview);
                    remove_gray_filter_and_enable(take_photo_imageview);
                    stop_record_video();

                }
                RXHLog.logCustomMessage("录制状态:" + is_video_recording);
            }
        });
    }

    /**
     * Lays out portrait mode in one of two orders; in both, the top bar is aligned with the back
     * button's row.
     */
    private void reset_camera_video_layout(){
        // Camera on top: the top bar sits between the back and battery icons, the camera area
        // fills from the top bar to 5 dp above the video area, and the video area's bottom sits on
        // the bottom line.
        if(is_camera_on_top){
            ConstraintLayout layout = findViewById(R.id.main);
            ConstraintSet constraintSet = new ConstraintSet();
            constraintSet.clone(layout);

            constraintSet.connect(R.id.top_show_type2_layout, ConstraintSet.TOP, R.id.back_imageview, ConstraintSet.TOP, 0);
            constraintSet.connect(R.id.top_show_type2_layout, ConstraintSet.BOTTOM, R.id.back_imageview, ConstraintSet.BOTTOM, 0);

            // 获取屏幕宽度
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            int screenWidth = displayMetrics.widthPixels;
            // 计算两个按钮之间的距离
            int distance = screenWidth - back_imageview.getWidth() - battery_imageview.getWidth() - RXHUiTool.dpToPx(TXBlackDevicePlayActivity.this, 20) * 2;

            // Labels wrap when two label widths plus 10 dp exceed the space between the icons.
            // Example with 20 dp as 60 px and 10 dp as 30 px: screen 1080 and icons 120 each give
            // 1080-120-120-120 = 720; two 380 px labels need 790, so each becomes (720-30)/2 = 345
            // px wide and 40 dp high in a 54 dp bar.
            if(distance - video_show_type_1_textview.getWidth() * 2  - RXHUiTool.dpToPx(TXBlackDevicePlayActivity.this, 10) < 0){
                //需要换行
                RXHLog.logCustomMessage("需要换行");
                video_show_type_1_textview.setMaxLines(2);
                int w = (distance - RXHUiTool.dpToPx(TXBlackDevicePlayActivity.this, 10))/2;
                ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) video_show_type_1_textview.getLayoutParams();
                params.width = w; // 设置宽度
                params.height = RXHUiTool.dpToPx(TXBlackDevicePlayActivity.this, 40);
                // 应用修改后的参数
                video_show_type_1_textview.setLayoutParams(params);

                ConstraintLayout.LayoutParams params2 = (ConstraintLayout.LayoutParams) video_show_type_2_textview.getLayoutParams();
                params2.width = w; // 设置宽度
                params2.height = RXHUiTool.dpToPx(TXBlackDevicePlayActivity.this, 40);
                // 应用修改后的参数
                video_show_type_2_textview.setLayoutParams(params2);

                ConstraintLayout.LayoutParams params3 = (ConstraintLayout.LayoutParams) top_show_type2_layout.getLayoutParams();
                params3.height = RXHUiTool.dpToPx(TXBlackDevicePlayActivity.this, 54);
                top_show_type2_layout.setLayoutParams(params3);
            }

            constraintSet.clear(R.id.top_show_type2_layout, ConstraintSet.END);
            constraintSet.connect(R.id.top_show_type2_layout, ConstraintSet.END, R.id.battery_imageview, ConstraintSet.START, 0);
            constraintSet.clear(R.id.top_show_type2_layout, ConstraintSet.START);
            constraintSet.connect(R.id.top_show_type2_layout, ConstraintSet.START, R.id.back_imageview, ConstraintSet.END, 0);

            constraintSet.clear(R.id.video_content_layout, ConstraintSet.BOTTOM);
            constraintSet.clear(R.id.video_content_layout, ConstraintSet.TOP);
            constraintSet.connect(R.id.video_content_layout, ConstraintSet.BOTTOM, R.id.bottom_lineview, ConstraintSet.TOP);

            constraintSet.clear(R.id.phone_camera_video_Content_layout, ConstraintSet.TOP);
            constraintSet.clear(R.id.phone_camera_video_Content_layout, ConstraintSet.BOTTOM);
            constraintSet.connect(R.id.phone_camera_video_Content_layout, ConstraintSet.TOP, R.id.top_show_type2_layout, ConstraintSet.BOTTOM, RXHUiTool.dpToPx(TXBlackDevicePlayActivity.this, 0));
            constraintSet.connect(R.id.phone_camera_video_Content_layout, ConstraintSet.BOTTOM, R.id.video_content_layout, ConstraintSet.TOP, RXHUiTool.dpToPx(TXBlackDevicePlayActivity.this, 5));

            constraintSet.applyTo(layout);
        }else{
            // Video on top: the video area hangs under the top bar and the camera area fills from
            // 5 dp below it to the bottom line.
            ConstraintLayout layout = findViewById(R.id.main);

            ConstraintSet constraintSet = new ConstraintSet();
            constraintSet.clone(layout);

            constraintSet.connect(R.id.top_show_type2_layout, ConstraintSet.TOP, R.id.back_imageview, ConstraintSet.TOP, 0);
            constraintSet.connect(R.id.top_show_type2_layout, ConstraintSet.BOTTOM, R.id.back_imageview, ConstraintSet.BOTTOM, 0);

            constraintSet.clear(R.id.video_content_layout, ConstraintSet.BOTTOM);
            constraintSet.clear(R.id.video_content_layout, ConstraintSet.TOP);
            constraintSet.connect(R.id.video_content_layout, ConstraintSet.TOP, R.id.top_show_type2_layout, ConstraintSet.BOTTOM, RXHUiTool.dpToPx(TXBlackDevicePlayActivity.this, 0));

            constraintSet.clear(R.id.phone_camera_video_Content_layout, ConstraintSet.TOP);
            constraintSet.clear(R.id.phone_camera_video_Content_layout, ConstraintSet.BOTTOM);
            constraintSet.connect(R.id.phone_camera_video_Content_layout, ConstraintSet.TOP, R.id.video_content_layout, ConstraintSet.BOTTOM, RXHUiTool.dpToPx(TXBlackDevicePlayActivity.this, 5));
            constraintSet.connect(R.id.phone_camera_video_Content_layout, ConstraintSet.BOTTOM, R.id.bottom_lineview, ConstraintSet.TOP);

            constraintSet.applyTo(layout);
        }
    }

    /**
     * Turns the 18 listed controls to 90 degrees together in 300 ms at constant speed, each from
     * its current angle, so a toggle during an animation continues from where it is. In the
     * Chinese layout the four characters of each name are reversed across their views. The
     * stream's base rotation is then set to 90.
     */
    private void rotato_to_90_degree(){
        View[] viewsToAnimate = new View[]{
                back_imageview,
                lock_imageview,
                light_imageview,
                battery_imageview,
                take_photo_imageview,
                rotato_imageview,
                right_ear_imageview,
                record_video_imageview,
                photo_libraty_imageview,
                type_1_index_1_textview,
                type_1_index_2_textview,
                type_1_index_3_textview,
                type_1_index_4_textview,
                type_2_index_1_textview,
                type_2_index_2_textview,
                type_2_index_3_textview,
                type_2_index_4_textview,
                video_record_info_layout
        };
        int count = viewsToAnimate.length;
        AnimatorSet animatorSet = new AnimatorSet();
        ArrayList<Animator> animators = new ArrayList<>();
        for (int i = 0; i<count; i++) {
            View view = viewsToAnimate[i];

            float newRotation = 90f;
            // 创建从当前角度旋转到 90 度的动画（持续时间 0.3 秒）
            ObjectAnimator  rotationAnimator = ObjectAnimator.ofFloat(view, "rotation", view.getRotation(), newRotation);
            rotationAnimator.setDuration(300);
            rotationAnimator.setInterpolator(new LinearInterpolator());

            animators.add(rotationAnimator);
        }
        animatorSet.playTogether(animators);
        animatorSet.start();
        String ear_mode_text = getString(R.string.Ear_Cleaning_Mode);
        String portrait_mode_text = getString(R.string.Portrait_Mode);

        if(ear_mode_text.equals("采耳模式") || ear_mode_text.equals("採耳模式")){
            type_1_index_1_textview.setText(ear_mode_text.substring(3,4));
            type_1_index_2_textview.setText(ear_mode_text.substring(2,3));
            type_1_index_3_textview.setText(ear_mode_text.substring(1,2));
            type_1_index_4_textview.setText(ear_mode_text.substring(0,1));

            type_2_index_1_textview.setText(portrait_mode_text.substring(3,4));
            type_2_index_2_textview.setText(portrait_mode_text.substring(2,3));
            type_2_index_3_textview.setText(portrait_mode_text.substring(1,2));
            type_2_index_4_textview.setText(portrait_mode_text.substring(0,1));

        }

        jpegglsurfaceview.set_base_rotation(90f);
    }

    /**
     * Counterpart of rotato_to_90_degree: the same 18 views return to 0, the characters go back to
     * the order index 1 to 4, and the base rotation returns to 0.
     */
    private void rotato_to_0_degree(){
        View[] viewsToAnimate = new View[]{
                back_imageview,
                lock_imageview,
                light_imageview,
                battery_imageview,
                take_photo_imageview,
                rotato_imageview,
                right_ear_imageview,
                record_video_imageview,
                photo_libraty_imageview,
                type_1_index_1_textview,
                type_1_index_2_textview,
                type_1_index_3_textview,
                type_1_index_4_textview,
                type_2_index_1_textview,
                type_2_index_2_textview,
                type_2_index_3_textview,
                type_2_index_4_textview,
                video_record_info_layout
        };
        int count = viewsToAnimate.length;
        AnimatorSet animatorSet = new AnimatorSet();
        ArrayList<Animator> animators = new ArrayList<>();
        for (int i = 0; i<count; i++) {
            View view = viewsToAnimate[i];

            float newRotation = 0f;
            // 创建从当前角度旋转回 0 度的动画（持续时间 0.3 秒）
            ObjectAnimator  rotationAnimator = ObjectAnimator.ofFloat(view, "rotation", view.getRotation(), newRotation);
            rotationAnimator.setDuration(300);
            rotationAnimator.setInterpolator(new LinearInterpolator());

            animators.add(rotationAnimator);
        }
        animatorSet.playTogether(animators);
        animatorSet.start();

        String ear_mode_text = getString(R.string.Ear_Cleaning_Mode);
        String portrait_mode_text = getString(R.string.Portrait_Mode);

        if(ear_mode_text.equals("采耳模式") || ear_mode_text.equals("採耳模式")){
            type_1_index_1_textview.setText(ear_mode_text.substring(0,1));
            type_1_index_2_textview.setText(ear_mode_text.substring(1,2));
            type_1_index_3_textview.setText(ear_mode_text.substring(2,3));
            type_1_index_4_textview.setText(ear_mode_text.substring(3,4));

            type_2_index_1_textview.setText(portrait_mode_text.substring(0,1));
            type_2_index_2_textview.setText(portrait_mode_text.substring(1,2));
            type_2_index_3_textview.setText(portrait_mode_text.substring(2,3));
            type_2_index_4_textview.setText(portrait_mode_text.substring(3,4));

        }
        jpegglsurfaceview.set_base_rotation(0f);
    }

    /**
     * Multiplies the icon by mid-gray and blocks clicks; remove_gray_filter_and_enable undoes
     * both.
     */
    private void set_gray_filter_and_disable(ImageView imageView){
        imageView.setEnabled(false);
        imageView.setClickable(false);
        int grayColor = 0xFF888888; // 灰色
        PorterDuff.Mode mode = PorterDuff.Mode.MULTIPLY; // 混合模式：乘法
        imageView.setColorFilter(grayColor, mode);
    }

    private void remove_gray_filter_and_enable(ImageView imageView){
        imageView.setEnabled(true);
        imageView.setClickable(true);
        imageView.setColorFilter(null);
    }

    /// ---------------录制视频逻辑 start
    private void start_record_video(){
        // Starts the timer, prepares the output, saves a first image from the snapshot and creates
        // the encoder, then queues its start on the recording executor. Each early exit stops the
        // timer again.
        RXHLog.logCustomMessage("开始录制视频");
        video_record_time_textview.setText("00:00");
        startRecordingTimer();
        video_record_info_layout.setVisibility(View.VISIBLE);

        VideoSaveUtil videoSaveUtil = new VideoSaveUtil(this);
        VideoSaveUtil.Output output = videoSaveUtil.prepareOutput();
        if(output == null){
            RXHLog.logCustomMessage("打开媒体文件失败");
            Toast.makeText(this, getString(R.string.Failed_to_create_recording_file), Toast.LENGTH_SHORT).show();
            // No encoder is made, so no later stop_record_video would end the timer.
            stopRecordingTimer();
            return;
        }
        // The output's timestamp also names the first-frame image, tying the two files together.
        String videoTime = output.timestamp;

        snapshot_lock.lock();
        if(snapshot_deviceJpegDataModel == null){
            RXHLog.logCustomMessage("没有图片数据");
            snapshot_lock.unlock();
            // The prepared output is given up: its descriptor closed and its empty entry removed.
            try {
                output.pfd.close();
            } catch (IOException e) {
                RXHLog.logCustomMessage("关闭文件失败:" + e.getMessage());
            }
            getContentResolver().delete(output.mediaUri, null, null);
            stopRecordingTimer();
            return;
        }
        byte[] jpeg_data = snapshot_deviceJpegDataModel.video_jpeg_data;
        double image_direction = snapshot_deviceJpegDataModel.image_direction;
        // The counter starts at the frame now being assembled, so that frame is skipped as a
        // duplicate when it completes and counting runs from there.
        last_record_frame_index = deviceJpegDataModel.frame_index;
        snapshot_lock.unlock();
        // Built with the current zoom and ear like a photo, and saved as JPEG at quality 90 in
        // first_frame_image under the app's external pictures folder.
        Bitmap bitmap = RXHJpegDataTool.createCircularJpeg(jpeg_data, image_direction, scale, is_right_ear);
        if(bitmap == null){
            RXHLog.logCustomMessage("图片处理失败");
        }else {
            File externalFilesDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            File imageDir = new File(externalFilesDir, "first_frame_image");
            if (!imageDir.exists()) {
                imageDir.mkdirs();
            }
            File imageFile = new File(imageDir, "video_" + videoTime + ".jpg");
            String video_first_image_path = imageFile.getAbsolutePath();
            RXHLog.logCustomMessage("保存图片" + video_first_image_path);

            // 保存图片到指定的File对象中
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(imageFile);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                fos.flush();
            } catch (FileNotFoundException e) {
                RXHLog.logCustomMessage("保存图片失败:" + e.getMessage());
            }  catch (IOException e) {
                RXHLog.logCustomMessage("保存图片失败:" + e.getMessage());
            } finally {
                bitmap.recycle();
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        RXHLog.logCustomMessage("保存图片失败:" + e.getMessage());
                    }
                }
            }
        }

        // On API 29 and later, MediaStore outputs are written through the file descriptor, others
        // by path. The size comes from the first decoded frame, 480x480 if none yet, and the rate
        // from frame_rate_tool, cut to an int.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&  output.isMediaStore){
            videoEncoder = new CustomVideoEncoder(output.fileDescriptor, video_width, video_height, (int)frame_rate_tool.frame_rate);
        }else{
            videoEncoder = new CustomVideoEncoder(output.filePath, video_width, video_height, (int)frame_rate_tool.frame_rate);
        }
        // start runs on the recording thread ahead of frames queued after it.
        video_record_executorService.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    videoEncoder.start();
                    RXHLog.logCustomMessage("开始录制成功:");

                } catch (IOException e) {
                    RXHLog.logCustomMessage("开始录制失败：" + e.getMessage());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(TXBlackDevicePlayActivity.this, getString(R.string.Failed_to_create_recording_file), Toast.LENGTH_SHORT).show();
                            video_record_info_layout.setVisibility(View.GONE);
                        }
                    });
                    stopRecordingTimer();
                    // Later frames and stop_record_video skip an encoder that never started.
                    videoEncoder = null;
                }

            }
        });

    }

    private void stop_record_video(){
        // Returns when no encoder exists, so a later call, as from teardown after the button
        // already stopped, does nothing.
        if(videoEncoder == null){
            return;
        }

        RXHLog.logCustomMessage("结束录制");
        video_record_info_layout.setVisibility(View.GONE);
        stopRecordingTimer();
        // The stop is queued behind frames already submitted, so they are encoded before the
        // encoder closes. videoEncoder is cleared only then, and later frames are ignored. The
        // encoder is taken now, and cleared only if no new recording has replaced it meanwhile.
        CustomVideoEncoder encoder = videoEncoder;
        video_record_executorService.submit(new Runnable() {
            @Override
            public void run() {
                encoder.stop();
                if(videoEncoder == encoder){
                    videoEncoder = null;
                }
                RXHLog.logCustomMessage("结束录制成功");

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtils.show_success_toast(TXBlackDevicePlayActivity.this);
                    }
                });
            }
        });

    }

    // 开始录制定时器
    private void startRecordingTimer() {
        // Takes the start time and schedules the first refresh in 300 ms; refreshes then follow
        // every 300 ms, so the shown seconds lag by at most about that.
        mRecordingStartTime = System.currentTimeMillis();
        mIsRecordingTimerRunning = true;

        // 启动定时任务
        mRecordTimeHandler.postDelayed(mRecordTimeUpdater, 300);
        video_record_info_layout.setVisibility(View.VISIBLE);
    }

    // 更新录制时间显示
    private void updateRecordingTime() {
        // Stops reposting once the flag is cleared, even if this run was already queued.
        if (!mIsRecordingTimerRunning) return;

        // 计算已录制时间
        long elapsedMillis = System.currentTimeMillis() - mRecordingStartTime;

        // 格式化为 HH:mm:ss 或 mm:ss 格式
        final String timeText = formatElapsedTime(elapsedMillis);

        // 更新UI
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (video_record_time_textview != null) {
                    video_record_time_textview.setText(timeText);
                }
            }
        });

        // 继续下一次更新
        mRecordTimeHandler.postDelayed(mRecordTimeUpdater, 300);
    }

    private Runnable mRecordTimeUpdater = new Runnable() {
        @Override
        public void run() {
            updateRecordingTime();
        }
    };

    // 格式化时间显示
    private String formatElapsedTime(long elapsedMillis) {
        // Counts whole seconds, truncated. Example: 3725000 ms is 3725 s, or 1 h 2 min 5 s, shown
        // 01:02:05; 65000 ms shows 01:05.
        long seconds = elapsedMillis / 1000;
        long hours = seconds / 3600;
        long minutes = (seconds % 3600) / 60;
        seconds = seconds % 60;

        if (hours > 0) {
            // 超过1小时使用 HH:mm:ss 格式
            return String.format(Locale.getDefault(), "%02d:%02d:%02d", hours, minutes, seconds);
        } else {
            // 否则使用 mm:ss 格式
            return String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds);
        }
    }

    // 停止录制定时器
    private void stopRecordingTimer() {
        // Can be called repeatedly. It is also called from the recording executor when the encoder
        // fails to start, which is why the view reset goes through runOnUiThread.
        mIsRecordingTimerRunning = false;
        mRecordTimeHandler.removeCallbacks(mRecordTimeUpdater);

        // 重置时间显示
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                video_record_info_layout.setVisibility(View.GONE);
                video_record_time_textview.setText("00:00");
            }
        });
    }

    /// ---------------录制视频逻辑 end

    private void initView() {
        // Lays the content out edge to edge and pads the root by the system bar insets so controls
        // stay clear of them. The camera surface listener is attached here, and the second lock
        // and light icons start hidden for ear-cleaning mode.
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_txblack_device_play);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });
        camera_preview_textureview = (TextureView) findViewById(R.id.camera_preview_textureview);
        camera_preview_textureview.setSurfaceTextureListener(surfaceTextureListener);
        switch_site_imageview = (ImageView) findViewById(R.id.switch_site_imageview);
        video_content_layout = (ConstraintLayout) findViewById(R.id.video_content_layout);
        phone_camera_video_Content_layout = (ConstraintLayout) findViewById(R.id.phone_camera_video_Content_layout);
        top_show_type2_layout = (ConstraintLayout) findViewById(R.id.top_show_type2_layout);
        lock2_imageview = (ImageView) findViewById(R.id.lock2_imageview);
        lock2_imageview.setVisibility(View.INVISIBLE);
        light2_imageview = (ImageView) findViewById(R.id.light2_imageview);
        light2_imageview.setVisibility(View.INVISIBLE);

        circle_mask_view = (CircleMaskView) findViewById(R.id.circle_mask_view);
        circle_mask_view.setShowCircle(true);
        jpegglsurfaceview = (JpegGLSurfaceView) findViewById(R.id.jpegglsurfaceview);
        back_imageview = (ImageView) findViewById(R.id.back_imageview);
        take_photo_imageview = (ImageView) findViewById(R.id.take_photo_imageview);
        lock_imageview = (ImageView) findViewById(R.id.lock_imageview);
        bottom_lineview = (View) findViewById(R.id.bottom_lineview);
        bottom_control_layout = (ConstraintLayout) findViewById(R.id.bottom_control_layout);
        light_imageview = (ImageView) findViewById(R.id.light_imageview);
        battery_imageview = (ImageView) findViewById(R.id.battery_imageview);
        right_ear_imageview = (ImageView) findViewById(R.id.right_ear_imageview);
        rotato_imageview = (ImageView) findViewById(R.id.rotato_imageview);
        record_video_imageview = (ImageView) findViewById(R.id.record_video_imageview);
        photo_libraty_imageview = (ImageView) findViewById(R.id.photo_libraty_imageview);

        type_1_index_1_textview = (TextView) findViewById(R.id.type_1_index_1_textview);
        type_1_index_2_textview = (TextView) findViewById(R.id.type_1_index_2_textview);
        type_1_index_3_textview = (TextView) findViewById(R.id.type_1_index_3_textview);
        type_1_index_4_textview = (TextView) findViewById(R.id.type_1_index_4_textview);
        type_2_index_1_textview = (TextView) findViewById(R.id.type_2_index_1_textview);
        type_2_index_2_textview = (TextView) findViewById(R.id.type_2_index_2_textview);
        type_2_index_3_textview = (TextView) findViewById(R.id.type_2_index_3_textview);
        type_2_index_4_textview = (TextView) findViewById(R.id.type_2_index_4_textview);
        video_show_type_1_layout = (ConstraintLayout) findViewById(R.id.video_show_type_1_layout);
        video_show_type_2_layout = (ConstraintLayout) findViewById(R.id.video_show_type_2_layout);
        video_show_type_1_textview = (TextView) findViewById(R.id.video_show_type_1_textview);
        video_show_type_2_textview = (TextView) findViewById(R.id.video_show_type_2_textview);
        // In the Chinese layout each character of the two four-character names gets its own view,
        // with ear-cleaning mode highlighted; otherwise two single labels are used.
        String text_type_1 = getString(R.string.Ear_Cleaning_Mode);
        String text_type_2 = getString(R.string.Portrait_Mode);

        if(text_type_1.equals("采耳模式") || text_type_1.equals("採耳模式") ){
            video_show_type_1_layout.setVisibility(View.VISIBLE);
            video_show_type_2_layout.setVisibility(View.VISIBLE);
            video_show_type_1_textview.setVisibility(View.INVISIBLE);
            video_show_type_2_textview.setVisibility(View.INVISIBLE);

            type_2_index_1_textview.setTextColor(Color.parseColor("#FFFFFF"));
            type_2_index_2_textview.setTextColor(Color.parseColor("#FFFFFF"));
            type_2_index_3_textview.setTextColor(Color.parseColor("#FFFFFF"));
            type_2_index_4_textview.setTextColor(Color.parseColor("#FFFFFF"));

            type_2_index_1_textview.setText(text_type_2.substring(0,1));
            type_2_index_2_textview.setText(text_type_2.substring(1,2));
            type_2_index_3_textview.setText(text_type_2.substring(2,3));
            type_2_index_4_textview.setText(text_type_2.substring(3,4));

            video_show_type_2_layout.setBackground(null);

            type_1_index_1_textview.setTextColor(Color.parseColor("#000000"));
            type_1_index_1_textview.setText(text_type_1.substring(0,1));
            type_1_index_2_textview.setTextColor(Color.parseColor("#000000"));
            type_1_index_2_textview.setText(text_type_1.substring(1,2));
            type_1_index_3_textview.setTextColor(Color.parseColor("#000000"));
            type_1_index_3_textview.setText(text_type_1.substring(2,3));
            type_1_index_4_textview.setTextColor(Color.parseColor("#000000"));
            type_1_index_4_textview.setText(text_type_1.substring(3,4));
            video_show_type_1_layout.setBackgroundResource(R.mipmap.yellow_4_corner_background);

        }else{
            video_show_type_1_layout.setVisibility(View.INVISIBLE);
            video_show_type_2_layout.setVisibility(View.INVISIBLE);
            video_show_type_1_textview.setVisibility(View.VISIBLE);
            video_show_type_2_textview.setVisibility(View.VISIBLE);

            video_show_type_1_textview.setText(text_type_1);
            video_show_type_2_textview.setText(text_type_2);
            video_show_type_1_textview.setTextColor(Color.parseColor("#000000"));
            video_show_type_2_textview.setTextColor(Color.parseColor("#ffffff"));
            video_show_type_1_textview.setBackgroundResource(R.mipmap.yellow_4_corner_background);
            video_show_type_2_textview.setBackground(null);

            // 使用 Paint 测量文本宽度
            Typeface typeface = Typeface.DEFAULT; // 使用与 TextView 一致的字体
            // Both names are measured at 14 sp in the default typeface and both labels take the
            // wider width plus 10 dp; for example, widths of 180 and 240 px give 240 px plus 10
            // dp.
            float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, getResources().getDisplayMetrics());
            Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            textPaint.setTypeface(typeface);
            textPaint.setTextSize(textSize);

            // 测量 text_type_1 的宽度
            float width1 = textPaint.measureText(text_type_1);
            // 测量 text_type_2 的宽度
            float width2 = textPaint.measureText(text_type_2);
            float maxWidth = Math.max(width1, width2);
            RXHLog.logCustomMessage("maxWidth:" + maxWidth);
            type_text_max_width = maxWidth + RXHUiTool.dpToPx(TXBlackDevicePlayActivity.this, 10);
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) video_show_type_1_textview.getLayoutParams();
            params.width = (int)type_text_max_width; // 设置宽度
            // 应用修改后的参数
            video_show_type_1_textview.setLayoutParams(params);

            ConstraintLayout.LayoutParams params2 = (ConstraintLayout.LayoutParams) video_show_type_2_textview.getLayoutParams();
            params2.width = (int)type_text_max_width; // 设置宽度
            // 应用修改后的参数
            video_show_type_2_textview.setLayoutParams(params2);


        }

        video_record_info_layout = (ConstraintLayout) findViewById(R.id.video_record_info_layout);
        video_record_time_textview = (TextView) findViewById(R.id.video_record_time_textview);
        // The recording info stays hidden until a recording starts.
        video_record_info_layout.setVisibility(View.INVISIBLE);

        // Starts unzoomed, keeping scale and the view in step.
        set_textureview_scale(1.0f);
    }
}
