/*
 * Draws text over a filled oval or rectangle that covers the bounds, using settings gathered on a
 * Builder that the drawable keeps. The text colour and the shape colour are fixed in the
 * constructor. Roundness, font size and intrinsic size are read from the builder later, so
 * changing the builder after build() also changes drawables already built from it.
 */
package core;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Initials on a plain shape (an oval after round(), else a rectangle), text centred. The shape is
 * light under dark text and dark under light text so the letters stay readable.
 * Built as LetterDrawable.builder().beginConfig().width(w)...endConfig().round().build("AB").
 */
public final class LetterDrawable extends Drawable {
    private final Paint shapePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Builder config;
    private final String text;

    private LetterDrawable(Builder config, String text) {
        this.config = config;
        this.text = text;
        textPaint.setColor(config.textColor);
        textPaint.setFakeBoldText(true);
        textPaint.setTextAlign(Paint.Align.CENTER);
        // Sums the three channels against 384, about half of the maximum 765. White text sums to
        // 765 and gets the dark shape; black text sums to 0 and gets the light one.
        boolean darkText = Color.red(config.textColor) + Color.green(config.textColor) + Color.blue(config.textColor) < 384;
        shapePaint.setColor(darkText ? 0xFFE0E0E0 : 0xFF607D8B);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        /**
         * An unset -1 is returned as the intrinsic size, which Drawable users take as having no
         * intrinsic size.
         */
        private int width = -1;
        private int height = -1;
        private int textColor = Color.WHITE;
        /**
         * Values of 0 or below mean draw derives the text size from the bounds.
         */
        private int fontSize = -1;
        private boolean round;

        /**
         * beginConfig and endConfig return the builder unchanged and only frame the call chain.
         */
        public final Builder beginConfig() {
            return this;
        }

        public final Builder width(int width) {
            this.width = width;
            return this;
        }

        public final Builder height(int height) {
            this.height = height;
            return this;
        }

        public final Builder textColor(int color) {
            this.textColor = color;
            return this;
        }

        public final Builder fontSize(int size) {
            this.fontSize = size;
            return this;
        }

        public final Builder endConfig() {
            return this;
        }

        public final Builder round() {
            this.round = true;
            return this;
        }

        public final LetterDrawable build(String text) {
            return new LetterDrawable(this, text);
        }
    }

    @Override
    public final void draw(Canvas canvas) {
        Rect r = getBounds();
        if (config.round) {
            canvas.drawOval(r.left, r.top, r.right, r.bottom, shapePaint);
        } else {
            canvas.drawRect(r, shapePaint);
        }
        // Without a set font size, the text is half the shorter side: bounds of 140 by 100 give
        // 50.
        textPaint.setTextSize(config.fontSize > 0 ? config.fontSize : Math.min(r.width(), r.height()) / 2f);
        // ascent is negative, so subtracting half of (descent + ascent) lowers the baseline to
        // centre the glyphs. With ascent -40 and descent 10, the baseline sits 15 below the
        // centre.
        canvas.drawText(text, r.exactCenterX(), r.exactCenterY() - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
    }

    @Override
    public final int getIntrinsicWidth() {
        return config.width;
    }

    @Override
    public final int getIntrinsicHeight() {
        return config.height;
    }

    @Override
    public final void setAlpha(int alpha) {
        textPaint.setAlpha(alpha);
        shapePaint.setAlpha(alpha);
    }

    @Override
    public final void setColorFilter(ColorFilter colorFilter) {
        textPaint.setColorFilter(colorFilter);
        shapePaint.setColorFilter(colorFilter);
    }

    @Override
    public final int getOpacity() {
        // Translucent because the corners outside the oval stay clear and setAlpha can lower the
        // alpha.
        return PixelFormat.TRANSLUCENT;
    }
}
