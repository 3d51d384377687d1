/*
 * Decodes JPEG bytes, can rotate, scale and mirror the image, crops it back toward its original
 * size, and returns a square bitmap whose inscribed circle shows the centred image while the
 * corners stay black. createCircularJpeg does the decoding, transforming and cropping and then
 * hands the result to createCircularBitmap. Null is returned for empty or undecodable input and
 * after any exception.
 */
package com.zennedor.earcamera.Tool.Image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;

import com.zennedor.earcamera.Tool.RXHLog;

/**
 * Jpeg处理工具
 */
public class RXHJpegDataTool {

    //创建圆形的Jpeg位图
    public static Bitmap createCircularJpeg(byte[] jpegData, double rotationAngle, double scale, boolean is_landscape) {
        if (jpegData == null || jpegData.length == 0) {
            return null;
        }

        try {
            // 1. 解码JPEG数据到普通Bitmap
            Bitmap normalBitmap = BitmapFactory.decodeByteArray(jpegData, 0, jpegData.length);
            if (normalBitmap == null) {
                return null;
            }

            // 2. 处理旋转和缩放
            // Zoom and mirroring apply at angle 0 too; only an unrotated, unzoomed landscape
            // frame is left as it is.
            if (rotationAngle != 0 || scale != 1 || !is_landscape) {
                // A failure inside the transform is only logged; the untransformed decoded bitmap
                // is then made circular, so the result does not show that rotation was skipped.
                try {
                    Matrix matrix = new Matrix();

                    // 旋转
                    matrix.postRotate((float) rotationAngle);

                    // 缩放（非横屏时水平镜像）
                    if (is_landscape){
                        matrix.postScale((float) scale, (float) scale);
                    }else {
                        // Rotation is applied first and scaling second, so a negative x scale
                        // mirrors the already rotated image horizontally.
                        matrix.postScale(-(float) scale, (float) scale);
                    }

                    // 创建旋转后的Bitmap
                    Bitmap rotatedBitmap = Bitmap.createBitmap(
                            normalBitmap,
                            0, 0,
                            normalBitmap.getWidth(), normalBitmap.getHeight(),
                            matrix,
                            true // 使用过滤
                    );

                    // 计算缩放后图片的有效区域
                    // 因为缩放和旋转会改变新图片的尺寸，我们需要获取原始图片尺寸对应的区域
                    int originalWidth = normalBitmap.getWidth();
                    int originalHeight = normalBitmap.getHeight();
                    int scaledWidth = rotatedBitmap.getWidth();
                    int scaledHeight = rotatedBitmap.getHeight();

                    // 计算裁剪区域
                    int cropLeft = (scaledWidth - originalWidth) / 2;
                    // Example: rotating 640×480 by 90° gives 480×640, so cropLeft is -80 (clamped
                    // to 0) and cropTop is 80, and the 480×480 crop starts at y=80; scale 2
                    // without rotation gives 1280×960, cropped at (320,240) to 640×480, a centre
                    // zoom.
                    int cropTop = (scaledHeight - originalHeight) / 2;

                    // 确保裁剪区域不越界
                    cropLeft = Math.max(0, cropLeft);
                    cropTop = Math.max(0, cropTop);

                    // 裁剪计算
                    // A side that the rotation made shorter than the original is kept whole.
                    Bitmap croppedBitmap = Bitmap.createBitmap(
                            rotatedBitmap,
                            cropLeft,
                            cropTop,
                            Math.min(originalWidth, scaledWidth),
                            Math.min(originalHeight, scaledHeight)
                    );

                    // 释放临时资源（裁剪结果可能就是同一个Bitmap）
                    if (croppedBitmap != rotatedBitmap) {
                        rotatedBitmap.recycle();
                    }

                    normalBitmap = croppedBitmap;
                } catch (Exception e) {
                    RXHLog.logCustomMessage("图片旋转失败:"+e.getMessage());
                }
            }

            // 3. 创建圆形Bitmap
            Bitmap circularBitmap = createCircularBitmap(normalBitmap);

            // 4. 释放原始Bitmap内存
            normalBitmap.recycle();

            return circularBitmap;

        } catch (Exception e) {
            RXHLog.logCustomMessage("JPEG处理异常:"+e.getMessage());
            return null;
        }
    }
    /**
     * 创建圆形Bitmap
     */
    private static Bitmap createCircularBitmap(Bitmap source) {
        int width = source.getWidth();
        int height = source.getHeight();
        // Example: for a 640×480 source the diameter is 480, left is (480-640)/2 = -80 and top is
        // 0, so the image is centred and 80 pixels fall outside each side.
        int diameter = Math.min(width, height);

        // 创建目标Bitmap，背景为黑色
        Bitmap output = Bitmap.createBitmap(diameter, diameter, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        // 1. 先填充黑色背景（覆盖整个Bitmap）
        Paint blackPaint = new Paint();
        blackPaint.setColor(Color.BLACK);
        canvas.drawRect(0, 0, diameter, diameter, blackPaint);

        // 2. 创建圆形Path
        Path circlePath = new Path();
        float radius = diameter / 2f;
        circlePath.addCircle(radius, radius, radius, Path.Direction.CCW);

        // 3. 限制绘制区域为圆形
        canvas.clipPath(circlePath);

        // 4. 绘制源图片
        float left = (diameter - width) / 2f;
        float top = (diameter - height) / 2f;
        canvas.drawBitmap(source, left, top, null);

        return output;
    }
}
