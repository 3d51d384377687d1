/*
 * Checks that RXHJpegDataTool.createCircularJpeg turns a landscape frame by the reported 90
 * degrees, giving a 32-pixel-wide result whose top is red and bottom blue.
 */
package com.zennedor.earcamera.Tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.zennedor.earcamera.Tool.Image.RXHJpegDataTool;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;

/** The photo's circle from a camera frame the camera reports as turned. */
@RunWith(RobolectricTestRunner.class)
public class RXHJpegDataToolTest {

    @Test
    public void landscapeFrameTurnedByNinetyDegreesIsRotated() {
        // 64x32: red left half, blue right half. Turned clockwise, red is on top.
        Bitmap frame = Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(frame);
        canvas.drawColor(Color.RED);
        // After the clip, drawColor fills only x 32 to 63, so the left half stays red.
        canvas.clipRect(32, 0, 64, 32);
        canvas.drawColor(Color.BLUE);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        frame.compress(Bitmap.CompressFormat.JPEG, 100, jpeg);

        Bitmap circle = RXHJpegDataTool.createCircularJpeg(jpeg.toByteArray(), 90, 1, true);
        assertEquals(32, circle.getWidth());
        // Both points lie about 12 pixels from (16, 16), inside a radius-16 circle and off its
        // edge; thresholds leave room for JPEG blur.
        int topRight = circle.getPixel(22, 6);
        int bottomLeft = circle.getPixel(10, 26);
        assertTrue(Integer.toHexString(topRight), Color.red(topRight) > 200 && Color.blue(topRight) < 60);
        assertTrue(Integer.toHexString(bottomLeft), Color.blue(bottomLeft) > 200 && Color.red(bottomLeft) < 60);
    }
}
