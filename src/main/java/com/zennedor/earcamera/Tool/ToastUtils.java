/*
 * Shows short toasts through one shared static Toast. Each call cancels and drops any toast still
 * showing, then builds a new one, so quick repeated messages replace each other instead of
 * queuing. One method shows given text; the other shows a centred white panel holding the success
 * image.
 */
package com.zennedor.earcamera.Tool;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.zennedor.earcamera.R;

public class ToastUtils {

    /**
     * Holds the last toast shown by either method so the next call can cancel it. It is set to
     * null between the cancel and the rebuild.
     */
    private static Toast sToast;

    /**
     * 显示内容自定义的Toast
     *
     * @param context
     * @param msg     需要显示的内容
     */
    public static void showToast(Context context, String msg) {
        if (null != sToast) {
            sToast.cancel();
            sToast = null;
        }
        if (null == sToast) {
            sToast = Toast.makeText(context.getApplicationContext(), msg, Toast.LENGTH_SHORT);
        } else {
            sToast.setText(msg);
        }

        sToast.show();
    }

    public static void show_success_toast(Context context) {
        if (null != sToast) {
            sToast.cancel();
            sToast = null;
        }
        if (null == sToast) {
            // As in showToast, the application context keeps the static toast and its views from
            // holding on to the calling screen.
            context = context.getApplicationContext();
            sToast = new Toast(context);
            sToast.setDuration(Toast.LENGTH_SHORT);
            sToast.setGravity(Gravity.CENTER, 0, 0);
            LinearLayout layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.HORIZONTAL);
            layout.setBackgroundColor(Color.parseColor("#FFFFFF"));
            ImageView imageView = new ImageView(context);
            imageView.setImageResource(R.mipmap.success_green);
            // Padding is in pixels: 30 on the left and right of the image, 20 above and below it.
            imageView.setPadding(30, 20, 30, 20);

            layout.addView(imageView);

            sToast.setView(layout);

        }

        sToast.show();
    }

}
