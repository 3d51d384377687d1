/*
 * A Robolectric test that opens the settings screen from the home screen's settings button and
 * checks its single Privacy Policy row. Tapping the row starts the web page activity with the
 * policy address, and the back button finishes the screen. tearDown destroys the settings screen
 * if it was built, then the home screen.
 */
package com.zennedor.earcamera.UI.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zennedor.earcamera.Phone;
import com.zennedor.earcamera.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Settings, from the home screen's settings button. */
@RunWith(RobolectricTestRunner.class)
public class SetActivityTest {
    private ActivityController<MainActivity> home;
    /**
     * Stays null if the test fails before the settings screen is built, hence the null check in
     * tearDown.
     */
    private ActivityController<SetActivity> controller;

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
        home.pause().stop().destroy();
    }

    @Test
    public void privacyRowOpensPolicyPage() {
        // A network name that is not a camera's, so the home screen opens with no device.
        Phone.joinWifi("HomeNet");
        home = Robolectric.buildActivity(MainActivity.class).setup();
        home.get().findViewById(R.id.set_imageview).performClick();
        Intent intent = shadowOf(home.get()).getNextStartedActivity();
        assertEquals(SetActivity.class.getName(), intent.getComponent().getClassName());

        controller = Robolectric.buildActivity(SetActivity.class, intent).setup();
        SetActivity activity = controller.get();
        RecyclerView list = activity.findViewById(R.id.recyclerview);
        assertEquals(1, list.getAdapter().getItemCount());
        // Reading the row by child index relies on setup having already laid the list out.
        TextView row = list.getChildAt(0).findViewById(R.id.title_textview);
        assertEquals("Privacy Policy", row.getText().toString());
        list.getChildAt(0).performClick();
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        // The policy address reaches the web page activity as the "url" extra.
        assertEquals("http://app-download.example:8080/Files/HTML/LifeCamPrivacy.html", page.getStringExtra("url"));

        activity.findViewById(R.id.back_imageview).performClick();
        // The back button finishes the settings screen instead of starting another activity.
        assertTrue(activity.isFinishing());
    }
}
