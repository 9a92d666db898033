/*
 * Draws in three layers each frame: a filled disc, the ImageView content clipped to that same
 * disc, and a ring on top once showBorder has been called. The circle is centred and its radius is
 * half the shorter side. A non-square view therefore leaves its corners empty.
 */
package com.calldorado.android.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.widget.ImageView;

/** An image cut to a circle, over an optional fill colour and under an optional ring border. */
public class CircleImageView extends ImageView {
    private static final int BORDER_COLOR = 0xFFBDBDBD;
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path clip = new Path();
    /**
     * Once set by showBorder, nothing in this class clears it again.
     */
    private boolean border;

    public CircleImageView(Context context) {
        super(context);
        // CENTER_CROP scales the image to cover the whole view, so the clipped circle has no
        // uncovered gaps.
        setScaleType(ScaleType.CENTER_CROP);
        fillPaint.setColor(Color.TRANSPARENT);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(BORDER_COLOR);
    }

    public final void setFillColor(int color) {
        fillPaint.setColor(color);
        invalidate();
    }

    public final void removeFillColor() {
        setFillColor(Color.TRANSPARENT);
    }

    public final void showBorder() {
        border = true;
        invalidate();
    }

    public final void setBorderWidth(int width) {
        borderPaint.setStrokeWidth(width);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // For a 100 by 60 view, the centre is (50, 30) and the radius 30.
        float cx = getWidth() / 2f, cy = getHeight() / 2f, radius = Math.min(cx, cy);
        canvas.drawCircle(cx, cy, radius, fillPaint);
        // save and restore confine the clip to the image drawing, so it does not carry over to
        // later drawing on this canvas.
        canvas.save();
        clip.rewind();
        clip.addCircle(cx, cy, radius, Path.Direction.CW);
        canvas.clipPath(clip);
        super.onDraw(canvas);
        canvas.restore();
        if (border) {
            // Inset by half the stroke width so the whole ring lies inside the circle; with width
            // 4 and radius 30, the stroke is centred at 28.
            canvas.drawCircle(cx, cy, radius - borderPaint.getStrokeWidth() / 2, borderPaint);
        }
    }
}
