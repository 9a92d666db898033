/*
 * Both getters build a new GradientDrawable on each call and read the colours at that moment, so
 * one caller can change its drawable without touching another's. The only differences are the
 * colour and the corner radius, 4 for the panel and 2 for buttons, each passed through
 * ScreenUtils.toPx.
 */
package app.ads;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

import com.calldorado.android.XMLAttributes;

/** Plain drawables of the debug dialog: a rounded panel and a button, each one solid shape in the theme colours. */
public final class DialogDrawables {
    public static Drawable getDialogBackground(Context context) {
        return rounded(XMLAttributes.getInstance(context).getBackgroundColor(), ScreenUtils.toPx(4, context));
    }

    public static Drawable getButtonBackground(Context context) {
        return rounded(XMLAttributes.getInstance(context).getButtonColor(), ScreenUtils.toPx(2, context));
    }

    private static Drawable rounded(int color, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(radius);
        return drawable;
    }
}
