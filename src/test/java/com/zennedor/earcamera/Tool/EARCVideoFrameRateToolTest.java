package com.zennedor.earcamera.Tool;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

/** The frame rate the recorder uses, measured from frame numbers that wrap at 255. */
@RunWith(RobolectricTestRunner.class)
public class EARCVideoFrameRateToolTest {

    private static EARCVideoFrameRateTool tool() {
        EARCVideoFrameRateTool tool = new EARCVideoFrameRateTool(RuntimeEnvironment.getApplication());
        tool.setSsid("AISEE_1234");
        return tool;
    }

    @Test
    public void wrapCountsAsOneFrameAndRateIsNeverZero() {
        EARCVideoFrameRateTool tool = tool();
        // 20 frames a second across the wrap: 250 .. 255, 0 .. 14.
        for (int i = 0; i <= 20; i++) {
            tool.add_new_frame_index((250 + i) & 0xFF);
            tool.add_new_frame_index((250 + i) & 0xFF); // the frame's next packet
            ShadowSystemClock.advanceBy(Duration.ofMillis(50));
        }
        assertEquals(20, (int) tool.frame_rate);
        assertEquals(20, (int) tool().frame_rate); // kept for this camera

        // A second with no new frame (only late packets of older ones) still gives 1.
        tool.add_new_frame_index(5);
        ShadowSystemClock.advanceBy(Duration.ofMillis(1100));
        tool.add_new_frame_index(5);
        tool.add_new_frame_index(3);
        assertEquals(1, (int) tool.frame_rate);
    }
}
