/*
 * Drives the app's first launch on Robolectric. The camera, media store, encoder and Wi-Fi are set
 * up before any activity exists; agreeing on the launch screen yields the intent that builds
 * MainActivity. Each screen is captured only once its state is settled, and the camera closes
 * after both activities are destroyed.
 */
package com.zennedor.earcamera;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zennedor.earcamera.UI.Activity.APPLaunchActivity;
import com.zennedor.earcamera.UI.Activity.MainActivity;
import com.zennedor.earcamera.stubs.FakeEarCamera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The start: Robolectric is the Android host. Starts the camera stand-in and joins its Wi-Fi,
 * registers the media store stand-in and the video encoder,
 * launches APPLaunchActivity as the launcher does, agrees to the privacy policy as a first-time
 * user, and shows each screen: its texts here and a PNG under target/.
 * Run: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        try (FakeEarCamera camera = new FakeEarCamera("EARCAMERA", 1000)) {
            camera.pointAppHere();
            Phone.installMediaStore();
            Phone.installVideoEncoder(FakeEarCamera.FRAME_SIZE, FakeEarCamera.FRAME_SIZE);
            Phone.joinWifi("AISEE_1234");
            ActivityController<APPLaunchActivity> launch = Robolectric.buildActivity(APPLaunchActivity.class,
                    new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
            show(launch.get(), "start-consent");
            launch.get().findViewById(R.id.agree_button).performClick();
            // Robolectric records the intent passed to startActivity after the tap instead of
            // starting it, so MainActivity is built here from that intent.
            Intent next = shadowOf(launch.get()).getNextStartedActivity();
            ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class, next).setup();
            MainActivity main = home.get();
            // idleUntil runs the main looper in 10 ms steps with real sleeps until a product
            // string is stored, failing after 10 seconds; only then is the home screen captured.
            Phone.idleUntil(() -> main.getProductFromPreferences().length() > 0, 10000);
            show(main, "start-home");
            // Activities go down in reverse order of creation, before the try block closes the
            // camera.
            home.pause().stop().destroy();
            launch.pause().stop().destroy();
        }
    }

    private static void show(Activity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getSimpleName() + " ==");
        printTexts(root);
        // The bitmap takes the decor view's laid-out size; a zero width or height would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target", name + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + png.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // A hidden or gone view is skipped with its whole subtree, so only texts a user could see
        // are printed; empty TextViews print nothing either.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
