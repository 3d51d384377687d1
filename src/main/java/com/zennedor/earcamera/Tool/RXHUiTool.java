/*
 * Builds rounded-rectangle backgrounds whose corner radius is given in dp, converting it to pixels
 * with the screen density through dpToPx.
 */
package com.zennedor.earcamera.Tool;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;

/**
 * UI工具
 */
public class RXHUiTool {

    // 创建圆角背景, radiusDp 为圆角半径(dp)
    public static GradientDrawable createRoundedBackground(Context context, int radiusDp, int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setCornerRadius(dpToPx(context, radiusDp));
        drawable.setColor(color);
        return drawable;
    }

    // dp 转 px, 四舍五入
    public static int dpToPx(Context context, int dp) {
        float density = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds positive values to the nearest pixel: 10 dp at
        // density 2.75 gives 27.5 + 0.5 = 28 px.
        return (int) (dp * density + 0.5f);
    }
}
