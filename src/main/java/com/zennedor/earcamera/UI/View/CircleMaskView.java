/*
 * Paints black over everything outside a centred circle while enabled. setShowCircle stores the
 * flag and invalidates, so onDraw repaints; when disabled onDraw adds nothing beyond the view's
 * background.
 */
package com.zennedor.earcamera.UI.View;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * 圆形遮罩: 盖在视频上, 只露出居中的圆(直径为宽高中的较小值), 与录像和拍照裁成的圆一致
 */
public class CircleMaskView extends View {

    /**
     * Anti-aliasing smooths the circle's edge; the Path is reused across draws so onDraw allocates
     * nothing.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private boolean showCircle = false;

    public CircleMaskView(Context context) {
        super(context);
        paint.setColor(Color.BLACK);
    }

    public CircleMaskView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.BLACK);
    }

    // 是否显示圆形遮罩
    public void setShowCircle(boolean showCircle) {
        this.showCircle = showCircle;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!showCircle) {
            return;
        }
        // The view's rectangle plus the circle, filled even-odd, paints everything but the circle.
        path.reset();
        path.setFillType(Path.FillType.EVEN_ODD);
        path.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        // The radius is half the shorter side: a 1080x1920 view gets radius 540 centred at (540,
        // 960), touching the left and right edges.
        path.addCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, Path.Direction.CW);
        canvas.drawPath(path, paint);
    }
}
