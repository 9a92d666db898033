/*
 * Takes both size and shape from the view's text alone. onMeasure makes the close icon three text
 * sizes wide and every other icon one text size square, plus padding. onDraw paints the matching
 * shape, centred in the padded area, in the current text colour. The glyph itself is never
 * rendered, since onDraw does not call the TextView drawing.
 */
package com.calldorado.android.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.Gravity;
import android.widget.TextView;

/**
 * An icon given by its icon-font code point. No icon font ships with the SDK, so each icon is a
 * plain solid shape in the text colour, as large as the text size: a square for the block icon
 * (\ue904), a pill with the word "Close" for the close button (\ue92b), a five-pointed star for
 * every other (stars).
 */
public class SvgFontView extends TextView {
    private static final String BLOCK = "\ue904";
    private static final String CLOSE = "\ue92b";
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public SvgFontView(Context context, String icon) {
        super(context);
        // The icon code is kept as the view's text, which both onMeasure and onDraw compare
        // against.
        setText(icon);
    }

    public final void applyIconStyle() {
        setGravity(Gravity.CENTER);
        setIncludeFontPadding(false);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Rounded up, so a text size of 40.5 pixels still gets 41 pixels of room.
        int size = (int) Math.ceil(getTextSize());
        // At a 40-pixel text size, the close pill asks for 120 by 40 plus padding; any other icon
        // asks for 40 by 40.
        int width = CLOSE.contentEquals(getText()) ? size * 3 : size;
        setMeasuredDimension(resolveSize(width + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(size + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setColor(getCurrentTextColor());
        float half = getTextSize() / 2;
        // Centre of the content box, so uneven padding shifts the shape instead of squeezing it.
        float cx = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        if (BLOCK.contentEquals(getText())) {
            // Each side is 0.8 of the text size: at 40 pixels, half is 20 and the square spans 32
            // pixels.
            canvas.drawRect(cx - half * 0.8f, cy - half * 0.8f, cx + half * 0.8f, cy + half * 0.8f, paint);
        } else if (CLOSE.contentEquals(getText())) {
            // Three text sizes wide, matching the measured width, and 0.8 tall, with corners of
            // radius half; at 40 pixels that is 120 by 32 with 20-pixel corners.
            canvas.drawRoundRect(cx - half * 3, cy - half * 0.8f, cx + half * 3, cy + half * 0.8f, half, half, paint);
            // The word in black or white, whichever stands out on the pill.
            int c = getCurrentTextColor();
            // A channel sum under 384 means an average channel below 128, which picks white;
            // otherwise black.
            paint.setColor(Color.red(c) + Color.green(c) + Color.blue(c) < 384 ? Color.WHITE : Color.BLACK);
            paint.setTextSize(half * 1.2f);
            paint.setTextAlign(Paint.Align.CENTER);
            // drawText puts the baseline at the given y, so it is lowered below the centre to
            // bring the letters' middle near cy.
            canvas.drawText("Close", cx, cy + half * 0.42f, paint);
        } else {
            Path star = new Path();
            // Ten points alternate between the outer radius and 0.45 of it, 36 degrees apart,
            // starting at minus 90 degrees so the first tip points straight up.
            for (int i = 0; i < 10; i++) {
                double angle = Math.PI * i / 5 - Math.PI / 2;
                float r = i % 2 == 0 ? half : half * 0.45f;
                float x = cx + (float) (r * Math.cos(angle)), y = cy + (float) (r * Math.sin(angle));
                if (i == 0) {
                    star.moveTo(x, y);
                } else {
                    star.lineTo(x, y);
                }
            }
            star.close();
            canvas.drawPath(star, paint);
        }
    }
}
