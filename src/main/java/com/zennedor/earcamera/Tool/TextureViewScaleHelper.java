package com.zennedor.earcamera.Tool;

import android.app.Activity;
import android.graphics.Matrix;
import android.view.Surface;
import android.view.TextureView;

/**
 * TextureView 缩放工具: 按比例把预览缓冲区显示在 TextureView 中
 */
public class TextureViewScaleHelper {

    public enum FillMode {
        CENTER_CROP     // 铺满视图, 超出部分裁掉
    }

    public static void setTextureViewTransform(TextureView textureView, int viewWidth, int viewHeight,
                                               int bufferWidth, int bufferHeight, int rotation, FillMode fillMode) {
        float centerX = viewWidth / 2f;
        float centerY = viewHeight / 2f;
        Matrix matrix = new Matrix();
        // The TextureView stretches the buffer to the view; this undoes the stretch, so the buffer
        // is drawn at its own size around the view centre.
        matrix.setScale((float) bufferWidth / viewWidth, (float) bufferHeight / viewHeight, centerX, centerY);
        matrix.postRotate(rotation, centerX, centerY);
        // After a 90 or 270 degree turn the buffer's width and height trade places.
        boolean swap = rotation % 180 != 0;
        float contentWidth = swap ? bufferHeight : bufferWidth;
        float contentHeight = swap ? bufferWidth : bufferHeight;
        float scale = Math.max(viewWidth / contentWidth, viewHeight / contentHeight);
        matrix.postScale(scale, scale, centerX, centerY);
        textureView.setTransform(matrix);
    }

    // 获取屏幕旋转角度 (0, 90, 180, 270)
    public static int getDisplayRotationDegrees(Activity activity) {
        switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            default:
                return 0;
        }
    }
}
