/*
 * initStars builds five ImageView children, and refresh paints them from the stored rating.
 * Padding is read only when initStars runs, and the drawables only when refresh runs. initStars
 * must therefore come before setRatingValue, or refresh finds no children and shows nothing.
 */
package com.calldorado.android.ui.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.LinearLayout;

/** Five stars in a row: the first round(rating) show the filled drawable, the rest the empty one. */
public class CustomRatingBar extends LinearLayout {
    private static final int STARS = 5;
    private Drawable filled;
    private Drawable empty;
    private int starPadding;
    private float rating;

    public CustomRatingBar(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
    }

    public final void setStarPadding(int padding) {
        starPadding = padding;
    }

    public final void setFilledDrawable(Drawable drawable) {
        filled = drawable;
    }

    public final void setEmptyDrawable(Drawable drawable) {
        empty = drawable;
    }

    public final void initStars() {
        // Clears earlier stars, so calling it again still leaves exactly five.
        removeAllViews();
        for (int i = 0; i < STARS; i++) {
            ImageView star = new ImageView(getContext());
            star.setPadding(starPadding, starPadding, starPadding, starPadding);
            addView(star);
        }
    }

    /** Shows the value only: the stars take no touches. */
    public final void setIndicatorMode() {
        setClickable(false);
        setFocusable(false);
    }

    public final void refresh() {
        for (int i = 0; i < getChildCount(); i++) {
            // Math.round rounds halves up, so 3.5 fills four stars and 3.4 fills three. Each star
            // gets its own copy from the constant state so stars do not share one drawable's
            // state; a drawable without constant state is used as is.
            Drawable d = i < Math.round(rating) ? filled : empty;
            ((ImageView) getChildAt(i)).setImageDrawable(d == null || d.getConstantState() == null ? d : d.getConstantState().newDrawable());
        }
    }

    public final void setRatingValue(float value) {
        rating = value;
        refresh();
    }
}
