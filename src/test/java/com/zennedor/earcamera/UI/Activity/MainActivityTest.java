package com.zennedor.earcamera.UI.Activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;
import android.widget.TextView;

import com.zennedor.earcamera.Phone;
import com.zennedor.earcamera.R;
import com.zennedor.earcamera.stubs.FakeEarCamera;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Job 2: the home screen recognises the camera. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private FakeEarCamera camera;
    private ActivityController<MainActivity> controller;

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
        if (camera != null) camera.close();
    }

    @Test
    public void cameraSsidShowsNameAndProduct() throws Exception {
        camera = new FakeEarCamera("TX-BLACK", 1000);
        camera.pointAppHere();
        Phone.joinWifi("AISEE_1234");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        assertEquals("AISEE_1234", ((TextView) activity.findViewById(R.id.name_textview)).getText().toString());
        ImageView icon = activity.findViewById(R.id.device_icon_imageview);
        Phone.idleUntil(() -> "TX-BLACK".equals(activity.getSharedPreferences().getString("AISEE_1234_product", null)), 10000);
        assertEquals(R.mipmap.txblack_icon, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }
}
