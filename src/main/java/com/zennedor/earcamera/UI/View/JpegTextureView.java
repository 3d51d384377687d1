/*
 * Shows a stream of JPEG frames on a TextureView. Callers push frames into a bounded queue through
 * displayJpegFrame. Once the surface is available, a loop on the JpegRender thread polls that
 * queue, checks and decodes each frame, and rotates it by the frame's direction plus
 * base_rotation. It then posts the bitmap to the JpegDraw thread, which fits, centers and draws it
 * under renderLock. Surface destruction or release clears is_rendering under the same lock, stops
 * both threads and empties the queue.
 */
package com.zennedor.earcamera.UI.View;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.AttributeSet;
import android.view.TextureView;

import com.zennedor.earcamera.Tool.RXHLog;
import com.zennedor.earcamera.UI.Model.DeviceJpegDataModel;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class JpegTextureView extends TextureView implements TextureView.SurfaceTextureListener, JpegGLSurfaceView {
    /**
     * Held around the is_rendering change and around each lockCanvas/unlockCanvasAndPost pair, so
     * stopRendering cannot run in the middle of a draw.
     */
    private Lock renderLock;
    private Handler renderHandler;
    private HandlerThread renderThread;

    /**
     * The last total rotation logged, so the success message appears only when the angle changes.
     */
    private double last_direction = 0;

    private Paint paint;
    private Handler draw_handler;
    private HandlerThread draw_Thread;
    private Canvas canvas;
    /**
     * Holds at most five frames; displayJpegFrame evicts the oldest to make room for a new one.
     */
    private BlockingQueue<DeviceJpegDataModel> frameQueue = new LinkedBlockingQueue<>(5);
    /**
     * Set true in init and false in stopRendering; the draw task reads it under renderLock and
     * draws nothing once it is false.
     */
    private boolean is_rendering = false;

    private boolean need_Mirror = false;
    // Zoom applied to the drawn frame, and degrees added to each frame's own image direction.
    private volatile float zoom_scale = 1f;
    private volatile float base_rotation = 0f;

    public JpegTextureView(Context context) {
        super(context);
        init();
    }

    public JpegTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Mirroring flips the whole view through scaleX; the bitmaps themselves are never flipped.
     */
    public void setNeed_Mirror(boolean need_Mirror) {
        this.need_Mirror = need_Mirror;
        if (this.need_Mirror) {
            setScaleX(-1f);
        } else {
            setScaleX(1f);
        }
    }

    /**
     * Multiplies the fitted size in the draw task. A value above 1 makes the frame larger than the
     * view, and it stays centered, so its edges fall outside.
     */
    public void setScale(float scale) {
        this.zoom_scale = scale;
    }

    public void set_base_rotation(float base_rotation) {
        this.base_rotation = base_rotation;
    }

    /**
     * Both threads start at construction, but frames are only taken from the queue after
     * onSurfaceTextureAvailable starts the loop.
     */
    private void init() {
        setSurfaceTextureListener(this);

        this.paint = new Paint();
        this.paint.setAntiAlias(true);
        this.paint.setFilterBitmap(true);
        this.renderLock = new ReentrantLock();

        this.is_rendering = true;
        renderThread = new HandlerThread("JpegRender");
        renderThread.start();
        renderHandler = new Handler(renderThread.getLooper());

        draw_Thread = new HandlerThread("JpegDraw");
        draw_Thread.start();
        draw_handler = new Handler(draw_Thread.getLooper());
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        RXHLog.logCustomMessage("Surface准备就绪: " + width + "x" + height);
        startRenderingLoop();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        RXHLog.logCustomMessage("Surface尺寸变化: " + width + "x" + height);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        RXHLog.logCustomMessage("Surface销毁");
        stopRendering();
        // Returning true lets the framework release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    /**
     * With five frames queued, a sixth call polls out the first, so the newest frames are the ones
     * kept.
     */
    public void displayJpegFrame(DeviceJpegDataModel jpeg_model) {
        if (frameQueue.remainingCapacity() == 0) {
            frameQueue.poll();
            RXHLog.logCustomMessage("丢弃最旧帧");
        }

        frameQueue.offer(jpeg_model);
    }

    private void startRenderingLoop() {
        renderHandler.post(this::renderingLoop);
    }

    private void renderingLoop() {
        while (!Thread.interrupted()) {
            try {
                // The 33 ms timeout keeps the loop waking about thirty times a second when idle,
                // so an interrupt is noticed even with no frames.
                DeviceJpegDataModel jpeg_model = frameQueue.poll(33, TimeUnit.MILLISECONDS);

                // A frame polled while there is no SurfaceTexture is dropped rather than requeued.
                if (jpeg_model != null && getSurfaceTexture() != null) {
                    renderJpegToTexture(jpeg_model);
                }
            } catch (InterruptedException e) {
                break;
            }
        }
    }

    // A JPEG starts with FF D8 (SOI); a missing FF D9 (EOI) tail is only logged
    private boolean isValidJpegData(byte[] jpeg_data) {
        if (jpeg_data == null || jpeg_data.length < 2) {
            RXHLog.logCustomMessage("JPEG数据为空或过短");
            return false;
        }

        // Rejects data whose first two bytes are not FF D8.
        if ((jpeg_data[0] & 0xFF) != 0xFF || (jpeg_data[1] & 0xFF) != 0xD8) {
            RXHLog.logCustomMessage("无效的JPEG文件头: " + String.format("%02X %02X", jpeg_data[0] & 0xFF, jpeg_data[1] & 0xFF));
            return false;
        }

        int data_length = jpeg_data.length;
        // A proper FF D9 tail returns true at once. Any other tail is only logged and also returns
        // true, so truncated data still reaches the decoder, which may then yield null.
        if (data_length >= 2 && (jpeg_data[data_length - 2] & 0xFF) == 0xFF && (jpeg_data[data_length - 1] & 0xFF) == 0xD9) {
            return true;
        }

        // The last 8 bytes are logged only when the data holds that many.
        if (data_length >= 8) {
            RXHLog.logCustomMessage("无效的JPEG文件尾: " + String.format("%02X %02X %02X %02X %02X %02X %02X %02X",
                    jpeg_data[data_length - 8] & 0xFF,
                    jpeg_data[data_length - 7] & 0xFF, jpeg_data[data_length - 6] & 0xFF,
                    jpeg_data[data_length - 5] & 0xFF, jpeg_data[data_length - 4] & 0xFF,
                    jpeg_data[data_length - 3] & 0xFF, jpeg_data[data_length - 2] & 0xFF,
                    jpeg_data[data_length - 1] & 0xFF));
        }
        return true;
    }

    private void renderJpegToTexture(DeviceJpegDataModel jpeg_model) {
        byte[] jpeg_data = jpeg_model.video_jpeg_data;
        double rotationDegrees = jpeg_model.image_direction;
        if (!isValidJpegData(jpeg_data))  {
            RXHLog.logCustomMessage("无效的JPEG数据，跳过渲染");
            return;
        }

        try {
            Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg_data, 0, jpeg_data.length);
            if (bitmap == null) {
                RXHLog.logCustomMessage("JPEG解码失败");
                return;
            }

            // The angles add, so a frame direction of 90 with base_rotation 180 rotates by 270.
            // Only an exact total of 0 skips rotation; 360 is still rotated and cropped.
            Bitmap rotatedBitmap = rotateBitmapIfNeeded(bitmap, rotationDegrees + base_rotation);
            // A different bitmap means a rotated copy was made, so the decoded source is no longer
            // needed.
            if (rotatedBitmap != bitmap) {
                bitmap.recycle();
                bitmap = rotatedBitmap;
            }

            // An effectively final reference is needed for the lambda. The draw task owns this
            // bitmap from here on.
            Bitmap frame = bitmap;

            // Decoding happens on the render thread and drawing on the draw thread, so the next
            // frame can decode while this one is drawn.
            draw_handler.post(() -> {
                renderLock.lock();
                try {
                    if (!is_rendering) {
                        return;
                    }

                    canvas = lockCanvas();
                    if (canvas != null) {
                        canvas.drawColor(Color.BLACK);

                        // Fit-inside scale. A 1080x1920 view and a 480x640 frame give 2.25 and
                        // 3.0, so 2.25 is used: the frame is drawn at 1080x1440 with top 240.
                        float scale = calculateScale(frame.getWidth(), frame.getHeight());

                        float scaledWidth = frame.getWidth() * scale * zoom_scale;
                        float scaledHeight = frame.getHeight() * scale * zoom_scale;
                        float left = (getWidth() - scaledWidth) / 2;
                        float top = (getHeight() - scaledHeight) / 2;
                        RectF destRect = new RectF(left, top, left + scaledWidth, top + scaledHeight);

                        canvas.drawBitmap(frame, null, destRect, paint);
                        unlockCanvasAndPost(canvas);
                    }

                    // Reached whether or not a canvas was obtained, so the frame is recycled in
                    // both cases.
                    frame.recycle();
                }  catch (Exception e) {
                    RXHLog.logCustomMessage("JPEG渲染异常:" + e.getMessage());
                } finally {
                    renderLock.unlock();
                }
            });
        } catch (Exception e) {
            RXHLog.logCustomMessage("JPEG解码异常:" + e.getMessage());
        }
    }

    private Bitmap rotateBitmapIfNeeded(Bitmap bitmap, double rotationDegrees) {
        if (bitmap == null) return null;

        // Compares exactly with zero, so the no-rotation log line appears on every unrotated
        // frame.
        if (rotationDegrees == 0) {
            RXHLog.logCustomMessage("无旋转");
            return bitmap;
        }

        try {
            Matrix matrix = new Matrix();
            matrix.postRotate((float)rotationDegrees);

            Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

            int targetWidth = Math.min(bitmap.getWidth(), rotatedBitmap.getWidth());
            int targetHeight = Math.min(bitmap.getHeight(), rotatedBitmap.getHeight());
            // Rotating by anything other than a multiple of 90 grows the bounding box, so the
            // center is cut back to the source size. For example, 100x100 rotated 45 degrees
            // becomes about 141x141, giving startX and startY of 20. A non-square frame turned by
            // 90 degrees has its sides swapped, so the cut keeps the shorter side of each: 640x480
            // becomes 480x640 and is cut to 480x480.
            int startX = Math.max(0, (rotatedBitmap.getWidth() - targetWidth) / 2);
            int startY = Math.max(0, (rotatedBitmap.getHeight() - targetHeight) / 2);

            Bitmap croppedBitmap = Bitmap.createBitmap(rotatedBitmap, startX, startY, targetWidth, targetHeight);
            rotatedBitmap.recycle();

            // Logs only when the total angle differs from the last one logged.
            if (last_direction != rotationDegrees) {
                RXHLog.logCustomMessage("图片旋转截取成功:" + rotationDegrees);
                last_direction = rotationDegrees;
            }
            return croppedBitmap;
        } catch (Exception e) {
            RXHLog.logCustomMessage("图片旋转失败:" + e.getMessage());
            // On failure the unrotated source is returned, and the caller keeps it.
            return bitmap;
        }
    }

    private float calculateScale(int bitmapWidth, int bitmapHeight) {
        // Before layout the view size is zero, so the frame keeps its natural size and is centered
        // around the origin.
        if (getWidth() == 0 || getHeight() == 0) return 1.0f;

        float widthScale = (float) getWidth() / bitmapWidth;
        float heightScale = (float) getHeight() / bitmapHeight;

        return Math.min(widthScale, heightScale);
    }

    private void stopRendering() {
        RXHLog.logCustomMessage("停止渲染");
        renderLock.lock();
        is_rendering = false;
        renderLock.unlock();

        // quitSafely still runs messages already due, but it cannot end the looping task on its
        // own.
        renderThread.quitSafely();
        // The render loop only ends on interruption; quitting the looper alone leaves it polling.
        renderThread.interrupt();
        // Drops frames still waiting so none survive into a later start.
        frameQueue.clear();
        // Draw tasks already posted still run; because is_rendering is false, they return without
        // touching the canvas.
        draw_Thread.quitSafely();
    }

    public void release() {
        stopRendering();
    }
}
