/*
 * Checks under Robolectric that WebViewActivity loads the URL from its "url" extra into its
 * WebView with JavaScript and DOM storage on, and that clicking the back image finishes the
 * activity.
 */
package com.zennedor.earcamera.UI.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.zennedor.earcamera.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The web page. */
@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    @Test
    public void loadsUrlWithScriptsAndBackCloses() {
        String url = "http://app-download.example:8080/Files/HTML/LifeCamPrivacy.html";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class).putExtra("url", url);
        // setup() runs create, start and resume, so the layout and its views exist before
        // findViewById.
        ActivityController<WebViewActivity> controller = Robolectric.buildActivity(WebViewActivity.class, intent).setup();
        WebViewActivity activity = controller.get();
        WebView web = activity.findViewById(R.id.webview);
        // The shadow records the last URL given to loadUrl.
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertTrue(web.getSettings().getDomStorageEnabled());
        activity.findViewById(R.id.back_imageview).performClick();
        assertTrue(activity.isFinishing());
        // Finishing alone leaves the activity resumed, so the test drives it through to destroy.
        controller.pause().stop().destroy();
    }
}
