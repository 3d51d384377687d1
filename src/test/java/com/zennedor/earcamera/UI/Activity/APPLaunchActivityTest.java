/*
 * Drives the launch screen's privacy consent under Robolectric. Agreeing stores the consent flag,
 * starts MainActivity and finishes; disagreeing finishes with nothing stored or started. Once
 * consent is stored, App.onCreate starts crash reporting, and the launch screen hides its panel
 * and forwards after a short delay. The policy text carries one clickable span that opens
 * WebViewActivity with the policy address in its url extra.
 */
package com.zennedor.earcamera.UI.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.tencent.bugly.crashreport.CrashReport;
import com.zennedor.earcamera.App;
import com.zennedor.earcamera.R;
import com.zennedor.earcamera.Tool.SPUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** Consent at launch. */
@RunWith(RobolectricTestRunner.class)
public class APPLaunchActivityTest {

    /**
     * Reads the same key the screen writes, defaulting to false so an absent preference counts as
     * no consent.
     */
    private boolean storedConsent() {
        return SPUtil.getInstance().getBoolean("rxh_is_agreen_privacy", false);
    }

    @Test
    public void agreeStoresConsentAndOpensHome() {
        APPLaunchActivity activity = Robolectric.setupActivity(APPLaunchActivity.class);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.privacy_layout).getVisibility());
        activity.findViewById(R.id.agree_button).performClick();
        assertTrue(storedConsent());
        // getNextStartedActivity removes the intent it returns, so each started intent is read
        // once.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void disagreeFinishesAndStoresNothing() {
        APPLaunchActivity activity = Robolectric.setupActivity(APPLaunchActivity.class);
        activity.findViewById(R.id.disagree_button).performClick();
        assertTrue(activity.isFinishing());
        assertFalse(storedConsent());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void storedConsentHidesPanelAndForwardsAfterDelay() {
        // App starts crash reporting only once consent is stored.
        App app = (App) RuntimeEnvironment.getApplication();
        // Reset first so the flag reflects only the onCreate calls below; the first call runs with
        // no consent stored.
        CrashReport.started = false;
        app.onCreate();
        assertFalse(CrashReport.started);
        SPUtil.getInstance().put("rxh_is_agreen_privacy", true);
        app.onCreate();
        assertTrue(CrashReport.started);
        // The preference put above is still set, so this launch sees consent already given.
        APPLaunchActivity activity = Robolectric.setupActivity(APPLaunchActivity.class);
        assertEquals(View.GONE, activity.findViewById(R.id.privacy_layout).getVisibility());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        // Nothing starts until the main looper's clock moves; 200 ms is enough for the delayed
        // forward to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void policyLinkOpensWebPage() {
        APPLaunchActivity activity = Robolectric.setupActivity(APPLaunchActivity.class);
        TextView content = activity.findViewById(R.id.content_textview);
        Spanned text = (Spanned) content.getText();
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        // Exactly one span, covering only the policy phrase, so the rest of the text has nothing
        // to tap.
        assertEquals(1, links.length);
        assertEquals("the Privacy Policy.", text.subSequence(text.getSpanStart(links[0]), text.getSpanEnd(links[0])).toString());
        links[0].onClick(content);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("http://docs.example:8080/Files/HTML/PrivacyPolicy.html", next.getStringExtra("url"));
    }
}
