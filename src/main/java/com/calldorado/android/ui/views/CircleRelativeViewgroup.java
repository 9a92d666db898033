/*
 * Paints one centred circle, with radius half the shorter side, in the colour set last (black
 * until then); the children draw over it.
 */
package com.calldorado.android.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.widget.RelativeLayout;

/** A RelativeLayout that paints a filled circle of its size behind its children. */
public class CircleRelativeViewgroup extends RelativeLayout {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CircleRelativeViewgroup(Context context) {
        super(context);
        // ViewGroups skip onDraw by default; clearing this flag is what lets the circle be
        // painted.
        setWillNotDraw(false);
    }

    public final void setCircleColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, paint);
    }
}
